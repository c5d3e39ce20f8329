/*
 * Declares the view operations a session list screen must offer: switching project view mode,
 * preparing its segmented control and search bar, reloading, clearing selected sessions and
 * handling segment clicks.
 */
package com.quanolix.android;

import android.view.View;

import com.quanolix.android.project.Project;

public interface ISessionListBaseActivity {
	void changeView(Project.PROJECT_VIEW_MODES newViewMode);

	void prepareSessionListSegmentedControl();

	void prepareSessionListSearchBar();

	void reloadView();

	void clearSelectedSessions();

	void clickedSessionsSegmentControl(View view);
}
