/*
 * Runs one data-entry session of a project as a series of pages, one page shown at a time.
 * onCreate loads the project named by the intent's data URI and begins a new, duplicated or
 * existing session, then builds the first page. gotoPage and createPage check the current page
 * with verifyPage, save with updateSessionAndSave, and slide the new page's ScrollView in while
 * AnimationOver removes the old one. A grid or timeline point can open a template page in place of
 * the normal page; closing it reports back to that delegate point. Saves happen on pause, finish
 * and destroy, and an auto-save Handler runs while the activity is resumed.
 */
package com.quanolix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garlaria.client.Grid.GridPoint;
import com.garlaria.client.TimeLine.TimeLinePoint;
import com.quanolix.android.notifications.CloseIntentObserverActivity;
import com.quanolix.android.project.NumpadPoint;
import com.quanolix.android.project.Page;
import com.quanolix.android.project.Point;
import com.quanolix.android.project.Point.VerifyProblem;
import com.quanolix.android.project.Project;
import com.melsavo.mds.JavascriptManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import net.garronor.iomobile.mda.R;

/**
 * Page state lives in pageNumber, currentView and previousView. ignoreProblems and problemPage
 * link the verification dialog back to the navigation call that raised it.
 */
public class SessionActivity extends CloseIntentObserverActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live session screen.
	 */
	public static SessionActivity instance = null;
	public static Value copyVal = null;
	/**
	 * Base for the ids of page ScrollViews. createPage adds the page index, so page 2 gets 771760.
	 * openTemplatePage also adds the template group index.
	 */
	public static int ScrollViewResourceId = 771758;
	/**
	 * Request code passed to the Play Services error dialog in onCreate.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Button listener for the verification dialog. result is true for Yes (continue past a soft
	 * problem) and false for No or OK.
	 */
	private class VerifyAnswer implements DialogInterface.OnClickListener {
		/**
		 * Defaults to true, so an answer built with the two-argument constructor may end the
		 * session when no page change is pending.
		 */
		private boolean shouldFinishSession=true;
		private Point delegatePoint=null;
		/**
		 * Only the five-argument constructor sets this, and only the Yes button uses that
		 * constructor. When it is null the template recheck branch is skipped.
		 */
		private SessionActivity sessionActivity = null;

		private final VerifyProblem problem;


		// True if they are happy to continue anyway; false otherwise.
		private final boolean result;

		public VerifyAnswer(VerifyProblem problem, boolean result) {
			this.problem = problem;
			this.result = result;
		}
		public VerifyAnswer(VerifyProblem problem, boolean result,boolean shouldFinishSession,Point delegatePoint){
			this.problem = problem;
			this.result = result;
			this.shouldFinishSession=shouldFinishSession;
			this.delegatePoint = delegatePoint;
		}
		public VerifyAnswer(VerifyProblem problem, boolean result,boolean shouldFinishSession,Point delegatePoint,SessionActivity sessionActivity){
			this.problem = problem;
			this.result = result;
			this.shouldFinishSession=shouldFinishSession;
			this.delegatePoint = delegatePoint;
			this.sessionActivity = sessionActivity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed first, so any new dialog raised by the recheck below can
			// show on its own.
			dialog.dismiss();

			if(result) {
				// Record that we don't care about this ...
				ignoreProblems.add(problem);

				// Recheck the page ...
				if(sessionActivity != null && sessionActivity.isTemplatePage) {
					// ignoreProblems now holds this problem, so the recheck skips it and may show
					// the next one. The same sender is passed again. If nothing remains, the
					// template page is saved and closed with that action.
					if(verifyPageWithSender(sessionActivity.verificationSender)) {
						sessionActivity.saveAndCloseTemplatePage(sessionActivity.verificationSender);
					}
				} else {
					// Presumably this succeeds, so we must have a page that
					// jumps to problems when finished.
					if(problemPage >= 0) {
						// problemPage is the target of a gotoPage that verification blocked.
						// Retrying it verifies again with the problem now ignored.
						gotoPage(problemPage);
					} else if(shouldFinishSession) {
						// No page change was pending, so a Yes here means the blocked action was
						// finishing the session.
						finishSession();
					}
				}
			} else {
				// We're not going to continue anyway.  Throw away any that we were
				// ignoring for later pages, and focus the offending point.
				ignoreProblems.clear();
				// Declining drops every earlier "continue anyway" choice, so the next verification
				// asks about them again.
				problem.point.focus();
			}
			
			// The delegate point gets the answer after this activity has acted on it.
			if(delegatePoint != null) {
				delegatePoint.handleDialogResponse(result);
			}
		}

	}

	/**
	 * Runs when the outgoing page's slide animation ends. Posting itself to the handler moves the
	 * view removal to a later turn of the message loop, outside the animation callback.
	 */
	private class AnimationOver implements Animation.AnimationListener, Runnable {
		private final PageView view;

		public AnimationOver(PageView view) {
			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			handler.post(this);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void run() {
			// If another transition started in the meantime, createPage has already destroyed and
			// removed this view and previousView points elsewhere, so there is nothing left to do.
			if(view != previousView) {
				return;
			}

			try {
				// Removes the ScrollView that wraps the page, not the PageView itself. A failure
				// here is ignored so the view is still destroyed.
				root.removeView((View)view.getParent());
			} catch(Exception e) {
			}
			view.destroy();
			
			// Clearing this re-enables the navigation buttons; onClick ignores taps while
			// previousView is set.
			previousView = null;
		}
	}

	/**
	 * Maps request codes to listeners held by weak reference. resultCodes is the next code to hand
	 * out and starts at 1.
	 */
	private class Dispatcher {
		public Map<Integer, WeakReference<ActivityResultListener>> resultListeners =
				new HashMap<Integer, WeakReference<ActivityResultListener>>();
		public int resultCodes = 1;
	}


	/**
	 * Created when the activity is constructed, so posts to it run on the main thread.
	 * AnimationOver uses it.
	 */
	private final Handler handler = new Handler();
	private final Dispatcher dispatcher = new Dispatcher();

	private FrameLayout root = null;
	public Button btnPrevious = null, btnNext = null;
	private Button btnFinish = null;
	public Button btnDelete = null;
	private Project project = null;
	/**
	 * Index into project.pages of the page being shown.
	 */
	private int pageNumber = 0;
	public PageView currentView = null;
	/**
	 * The page sliding out during a transition. It is non-null only until AnimationOver runs.
	 */
	private PageView previousView = null;
	/**
	 * Becomes true only at the end of a successful onCreate. While it is false, onResume and every
	 * save path do nothing except set a cancelled result.
	 */
	private boolean working = false;
	/**
	 * Page caption from the "page" extra. createPage or openTemplatePage consumes it once and then
	 * sets it to null.
	 */
	private String selectedPage = null; // for returning user to a specific page

	// Problems the user has chosen to continue past.
	private List<Point.VerifyProblem> ignoreProblems = new ArrayList<Point.VerifyProblem>();
	/**
	 * Target page of a navigation that verification blocked, or -1 for none. VerifyAnswer retries
	 * this page when the user chooses to continue.
	 */
	private int problemPage = -1;
	
	/**
	 * Stays empty unless the intent supplies one. When present it prefixes the title.
	 */
	private String parentTitle = "";
	
	/**
	 * True when the session was opened with a parentUUID. onPrepareOptionsMenu then hides the
	 * connect and disconnect items.
	 */
	private boolean noMenu = false;

	public boolean isPaused = false;
	
	/**
	 * Sender of the last verification that showed a dialog. VerifyAnswer passes it back when it
	 * rechecks a template page.
	 */
	private String verificationSender = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Tracking is set up with the simple class name before any loading.
		super.onCreate(savedInstanceState);
		super.setupTracking(this.getClass().getSimpleName());
		
		instance = this;

		// A missing or outdated Play Services shows its error dialog, but onCreate carries on
		// either way.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if(resultCode != ConnectionResult.SUCCESS)
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST).show();

		this.setContentView(R.layout.session);
		Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));

		this.root = (FrameLayout) this.findViewById(R.id.root);
		this.btnPrevious = (Button) this.findViewById(R.id.previous);
		this.btnNext = (Button) this.findViewById(R.id.next);
		this.btnFinish = (Button) this.findViewById(R.id.finish);
		this.btnDelete = (Button) this.findViewById(R.id.delete);
		
		this.btnPrevious.setOnClickListener(this);
		this.btnNext.setOnClickListener(this);
		this.btnFinish.setOnClickListener(this);
		this.btnDelete.setOnClickListener(this);

		// The project path is the URI's scheme-specific part. Any failure here closes the
		// activity: missing data, a load error, or a database error.
		try {
			this.project = ProjectCache.load(this, this.getIntent().getData().getSchemeSpecificPart());
			this.project.getDatabase(this);
			this.project.ref(this);
		} catch(Exception e) {
			this.finish();
			return;
		}
		
		final String action = this.getIntent().getAction();
		
		String parentUUID = this.getIntent().getStringExtra("parentUUID");
		
		if(this.getIntent().getStringExtra("parentTitle") != null){
			parentTitle = this.getIntent().getStringExtra("parentTitle");
		}
		String title = project.getTitle();
		// For example, parentTitle "Site" and title "Visit" give "Site > Visit".
		this.setTitle(parentTitle.length() > 0 ? parentTitle + " > "+title : title);
		
		this.selectedPage = this.getIntent().getStringExtra("page");
		
		// A parent UUID marks a child session. Without one the parent UUID is set to a single
		// space.
		if(parentUUID != null){
			noMenu = true;
			project.setParentUUID(parentUUID);
		}else
			project.setParentUUID(" ");
		
		String sessionValues = this.getIntent().getStringExtra("sessionValues");
		
		// Retained values are loaded before any session begins, so they are in place when
		// beginNewSession or beginExistingSession runs.
		this.project.retainedValues = this.project.database.getProjectRetainedValues(this.project.path);

		// Action names are prefixed with the application's package name. Any other action opens
		// the session named in the URI fragment.
		if(action.equals(Application.instance().getPackageName() + ".NEW_SESSION")) {
			this.project.beginNewSession(sessionValues);
		} else {
			
			// Without a fragment the method returns before working is set. Later lifecycle saves
			// and onResume then do nothing.
			final String sessionUUID = this.getIntent().getData().getFragment();
			if( sessionUUID == null || sessionUUID.length() <= 0
					) {
				Debug.log("SessionActivity::onCreate() session uuid is empty.");
				return;
			}
			
			final UUID uuid = UUID.fromString(sessionUUID);
			
			
			Session session;

			try {
				session = this.project.getDatabase(this).load(uuid, true, false);
				// Both a missing session and any load error show the same dialog. Its only button
				// finishes the activity.
				if(session == null) {
					displayErrorForUUIDNotFound(sessionUUID);
					return;
				}
				
				// A duplicate begins as a copy of the loaded session, passing the loaded UUID and
				// status. Otherwise the loaded session itself is resumed.
				final boolean isDuplicate = action.equals(Application.instance().getPackageName() + ".DUPLICATE_SESSION");
				
				if(isDuplicate) {
					Session duplicateSession = new Session(session);
					this.project.beginSessionCommon(duplicateSession, uuid,sessionValues, session.getStatus());
				}
				else {
					this.project.beginExistingSession(session);
				}
				
			} catch (Exception e) {
				displayErrorForUUIDNotFound(sessionUUID);
				return;
			}
		}
		
		// onResume calls this again, but startAutoSaveTimer does nothing while a runnable is
		// already scheduled, so only one timer runs.
		startAutoSaveTimer();

		// currentView is still null, so the first page appears without a slide animation.
		this.createPage(true);
		this.working = true;
		
		// Both observers are removed in onDestroy.
		LocalNotifications.addObserver("RemoveProjectNotification", projectDeletedObserver);
		LocalNotifications.addObserver("Session.ApplyChangesToOpenSession", applyChangesToOpenSessionObserver);

		updateCrashlyticsWithSessionInformation(this.project.session.guid.toString());
	}

	@Override
	public void onResume() {
		// Set before super.onResume so code run during the resume already sees the activity as
		// active.
		isPaused = false;

		super.onResume();

		// No session was begun (its error dialog is showing), so there are no points to resume.
		if(!this.working)
			return;

		// If the shared project cache now holds a different project (compared by file name), this
		// session's project is put back. A null cache is left as it is.
		final Project project = ProjectCache.get();
		
		if (project != null && !project.getFilename().equals(this.project.getFilename())) {
			ProjectCache.set(this.project);
		}
		
		// Every point on every page is resumed, not only those on the visible page.
		for (Page page : this.project.pages) {
			for (Point point : page.points) {
				point.resumePoint();
			}
		}

		JavascriptManager.getInstance().setContext(this);
		
		// Restarts the timer that onPause stopped.
		startAutoSaveTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stores the project's current session without calling project.finishSession and without
		// setting a result. The page is finished by force, so no dialog can appear.
		saveSessionWithCurrentValues(false,false,this.project != null ? this.project.session : null);

		if(this.previousView != null) {
			this.previousView.destroy();
			this.previousView = null;
		}

		if(this.currentView != null) {
			this.currentView.destroy();
			this.currentView = null;
		}

		if(this.project != null) {
			// Balances the ref taken in onCreate.
			this.project.unref(this);
		}

		SessionActivity.instance = null;

		LocalNotifications.removeObserver("RemoveProjectNotification", projectDeletedObserver);
		LocalNotifications.removeObserver("Session.ApplyChangesToOpenSession", applyChangesToOpenSessionObserver);
	}

	@Override
	public void onPause() {
		isPaused = true;

		// Hides the page without verification, finishes and stores the session, and sets the
		// activity result.
		updateSessionAndSave(true,true); // save updated values
		// Auto-save stays off until onResume restarts it.
		stopAutoSaveTimer();
		super.onPause();
	}

	@Override
	public void finish() {
		// Unlike onPause, this passes false as the isFinish flag to project.finishSession.
		updateSessionAndSave(true,false);
		stopAutoSaveTimer();
		clearCrashlyticsWithSessionInformation();
		super.finish();
	}

	/**
	 * When saveSession is true the activity result is also set. If onCreate never began a session,
	 * that result is only RESULT_CANCELED.
	 */
	private void updateSessionAndSave(boolean saveSession, boolean isFinish){
		if(!this.working) {
			if(saveSession)
				this.setResult(Activity.RESULT_CANCELED);
			return;
		}

		// Forced, so the page is hidden without verification and no dialog can block the save.
		this.finishPage(true);
		final Session session = this.project.finishSession(isFinish);
		final long startTime = System.currentTimeMillis();
		saveSession(saveSession, session);
		
		// For example, 1234 ms gives "1.234000 seconds".
		final String duration = String.format("%f seconds", (double)(System.currentTimeMillis() - startTime) / 1000);
		
		Debug.log(duration);
		this.trackEvent(this.project.path, "Saved", duration, session.guid.toString());
	}

	/**
	 * Same guard as updateSessionAndSave, but it stores the given session directly and does not
	 * call project.finishSession.
	 */
	private void saveSessionWithCurrentValues(boolean saveSession, boolean isFinish, Session session){
		if(!this.working) {
			if(saveSession)
				this.setResult(Activity.RESULT_CANCELED);
			return;
		}

		this.finishPage(true);

		saveSession(saveSession, session);
	}

	private void saveSession(boolean saveSession, final Session session) {
		
		// Neither a null session nor a read-only project is stored. Only the cancelled result is
		// set, and only when asked for.
		if( session == null ) {
			if(saveSession)
				this.setResult(Activity.RESULT_CANCELED);
			return;
		}
		
		if(this.project.readOnly) {
			if(saveSession)
				this.setResult(Activity.RESULT_CANCELED);
			return;
		}
		
		// Flag 2 marks the session for sending.
		int flags = 0;
		final SharedPreferences prefs = Application.instance().getSharedPreferences();
		
		// send_new marks every store. send_old marks a session only if it was stored before, which
		// is checked by reading saved before the next line overwrites it. For example, a first
		// store with only send_old set is not marked; the second store is.
		if(prefs.getBoolean("send_new", false)) {
			flags |= 2;
		}
		if(prefs.getBoolean("send_old", false)) {
			if( session.saved != null ) {
				flags |= 2;
			}
		}
		
		session.saved = Calendar.getInstance();
		this.project.getDatabase(this).store(session, flags);
		
		// A session marked for sending returns result 1, which differs from RESULT_OK (-1) and
		// RESULT_CANCELED (0).
		if(saveSession) {
			if((flags & 2) != 0)
				this.setResult(1);
			else
				this.setResult(Activity.RESULT_OK);
		}
	}
	
	/**
	 * Returns false when verification blocks the move. The dialog shown then retries through
	 * problemPage.
	 */
	public boolean gotoPage(int page) {
		// Staying on the same page skips verification and saving.
		if( this.pageNumber == page ) {
			return true; // magically already on that page ...
		}
		
		if(!this.finishPage(false)) {
			// Remembered so VerifyAnswer can repeat this move if the user continues past the
			// problem.
			this.problemPage = page;
			return false;
		}
		
		// The current page is stored before the next one is built.
		this.updateSessionAndSave(true,true);
		
		// The direction only chooses which way the pages slide.
		final boolean forwards = page > this.pageNumber;
		this.pageNumber = page;
		this.createPage(forwards);
		
		return true;
	}

	/**
	 * These template-page settings are saved here so goToPreviousTemplatePage and
	 * goToNextTemplatePage can reopen the page with the same options.
	 */
	private boolean hideDelete;
	private boolean isReadOnly;
	
	/**
	 * project.readOnly as it was before a read-only template forced it true. closeTemplatePage
	 * restores it.
	 */
	private boolean preservedProjectReadOnly;
	private boolean isTemplatePage;
	/**
	 * Together with templateGroupIndex this forms the point-name prefix "prefix.index.", for
	 * example "Visits.2.".
	 */
	private String templatePrefix;
	public Point delegate;
	public int templateGroupIndex;
	private Page currentPage;

	private Page templateContentPage;
	
	private boolean showNavigation;
	private boolean showCreateButton;
	/**
	 * Non-null while an auto-save is scheduled. startAutoSaveTimer uses it to avoid scheduling
	 * twice.
	 */
	private Runnable autoSaveRunnable;
	
	/**
	 * Shows one instance (group) of a template page in place of the normal page. The current page
	 * is finished by force first, without verification.
	 */
	public boolean openTemplatePage(Point delegate, Page page, String instanceName, int instance,boolean hideDelete, boolean readonly, boolean showNavigation, boolean showCreateButton) {
		if(!this.finishPage(true))
			return false;
		
		
		this.isReadOnly = readonly;
		this.preservedProjectReadOnly = project.readOnly;
		
		// A read-only template makes the whole project read-only and labels the finish button
		// Close. Otherwise it is labelled Back. onClick chooses its action from this label.
		if(readonly){
			project.readOnly = true;
			btnFinish.setText(Language.get("System.Close"));
		}else{
			btnFinish.setText(Language.get("System.Back"));
		}
		
		this.currentPage = page;
		this.delegate = delegate;
		this.isTemplatePage = true;
		this.templateContentPage =page;
		this.templatePrefix = instanceName;
		this.templateGroupIndex = instance;
		this.hideDelete = hideDelete;
		this.showNavigation = showNavigation;
		this.showCreateButton= showCreateButton;
		
		// Template pages hide the normal page navigation.
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);
		
		final ScrollView scrollView = new SmartScrollView(this);

		try {
			// Consumes any pending caption the same way createPage does. This only changes
			// pageNumber, which feeds the id and the button states below.
			if(this.selectedPage != null && this.selectedPage.length() > 0) {
				int i = 0;
				for(final Page p : this.project.pages) {
					if(p.caption.equalsIgnoreCase(this.selectedPage)) {
						this.pageNumber = i;
					}
					++i;
				}
				
				this.selectedPage = null;
			}
		} catch(Exception e) {
			Debug.log("SessionActivity::CreatePage() Exception occurred while processing selectedPage");
			// Default to first page now ...
			this.pageNumber = 0;
		}
		
		// For example, page 1 and group index 3 give 771762.
		final int scroll_view_id = SessionActivity.ScrollViewResourceId + this.pageNumber + this.templateGroupIndex;
		
		PageView view;
		if(this.isTemplatePage) {
			// The prefix and group index make the PageView show this one instance. Delete is
			// hidden on request or whenever the project is read-only, which includes a read-only
			// template.
			view = new PageView(this, this.currentPage, scroll_view_id, this.templatePrefix, this.templateGroupIndex, hideDelete || this.project.readOnly, showNavigation, showCreateButton);
		} else {
			view = new PageView(this, this.currentPage, scroll_view_id);
		}
		
		scrollView.setId(scroll_view_id);
		scrollView.setBackgroundColor(this.project.backgroundColour);
		scrollView.addView(view);
		this.root.addView(scrollView);
		
		if(this.currentView != null) {
			// If an earlier transition is still running, its outgoing page is destroyed and
			// removed now. Its AnimationOver later finds previousView changed and does nothing.
			if(this.previousView != null) {
				final View cast = (View) this.previousView.getParent();
				this.previousView.destroy();
				this.previousView = null;
				cast.clearAnimation();
				this.root.removeView(cast);
			}
			
			this.previousView = this.currentView;

			((View) this.previousView.getParent()).clearAnimation();

			// The outgoing page moves from 0 to -1 parent widths while the incoming page moves
			// from +1 to 0. Both take 250 ms and stay at their end positions.
			final TranslateAnimation trans1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			final TranslateAnimation trans2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
			trans1.setInterpolator(interpolator);
			trans2.setInterpolator(interpolator);
			trans1.setDuration(250);
			trans2.setDuration(250);
			trans1.setFillAfter(true);
			trans2.setFillAfter(true);
			// Only the outgoing animation has a listener, which destroys that page once it has
			// moved out.
			trans1.setAnimationListener(new AnimationOver(this.previousView));
			((View) this.previousView.getParent()).setAnimation(trans1);

			scrollView.setAnimation(trans2);

			trans1.start();
			trans2.start();
			this.root.invalidate();
		}

		this.currentView = view;

		// The buttons were made invisible above, but their enabled state is still updated from the
		// visible pages on either side of pageNumber.
		boolean hasAPreviousPage = false;
		// Cycle through pages before current page to see if there are any visible ones
		for(int i = pageNumber - 1; i >= 0; i--) {
			if(project.pages.get(i).visible) {
				hasAPreviousPage = true;
			}
		}
		btnPrevious.setEnabled(hasAPreviousPage);
		
		boolean hasANextPage = false;
		// Cycle through pages after current page to see if there are any visible ones
		for(int i = pageNumber + 1; i < project.pages.size(); i++) {
			if(project.pages.get(i).visible) {
				hasANextPage = true;
			}
		}
		btnNext.setEnabled(hasANextPage);

		return true;
	}
	
	/**
	 * Returns false and leaves the activity open when verification shows a dialog.
	 */
	public boolean finishSession() {
		if(!this.finishPage(false)) {
			// With no page change pending, a "continue" answer in the dialog finishes the session
			// instead of moving to a page.
			this.problemPage = -1; // Reset
			return false;
		}

		this.finish();
		return true;
	}

	/**
	 * Builds the page at pageNumber and slides it in. forwards chooses the slide direction.
	 */
	private void createPage(boolean forwards) {
		final ScrollView scrollView = new SmartScrollView(this);

		try {
			// The caption match ignores case and does not stop at the first hit, so the last match
			// wins. For example, captions [Intro, Site, site] with "SITE" give page 2. Any
			// exception resets to page 0.
			if(this.selectedPage != null && this.selectedPage.length() > 0) {
				int i = 0;
				for(final Page p : this.project.pages) {
					if(p.caption.equalsIgnoreCase(this.selectedPage)) {
						this.pageNumber = i;
					}
					++i;
				}
				
				this.selectedPage = null;
			}
		} catch(Exception e) {
			Debug.log("SessionActivity::CreatePage() Exception occurred while processing selectedPage");
			// Default to first page now ...
			this.pageNumber = 0;
		}

		// pageNumber must be a valid index into project.pages at this point.
		this.currentPage = project.pages.get(pageNumber);
		
		// The delete button is hidden on normal pages.
		this.btnDelete.setVisibility(View.GONE);
		
		if(currentPage.hideNextPreviousButtons){
			this.btnNext.setVisibility(View.INVISIBLE);
			this.btnPrevious.setVisibility(View.INVISIBLE);
		}else{
			this.btnNext.setVisibility(View.VISIBLE);
			this.btnPrevious.setVisibility(View.VISIBLE);
		}
		
		// Example: page 3 gets id 771761.
		final int scroll_view_id = SessionActivity.ScrollViewResourceId + this.pageNumber;
		
		PageView view;
		if(this.isTemplatePage) {
			view = new PageView(this, this.currentPage, scroll_view_id, this.templatePrefix, this.templateGroupIndex, hideDelete || this.project.readOnly, showNavigation, showCreateButton);
		} else {
			view = new PageView(this, this.currentPage, scroll_view_id);
		}
		
		scrollView.setId(scroll_view_id);
		scrollView.setBackgroundColor(this.project.backgroundColour);
		scrollView.addView(view);
		this.root.addView(scrollView);

		if(this.currentView != null) {
			if(this.previousView != null) {
				final View cast = (View) this.previousView.getParent();
				this.previousView.destroy();
				this.previousView = null;
				cast.clearAnimation();
				this.root.removeView(cast);
			}
			
			this.previousView = this.currentView;

			((View) this.previousView.getParent()).clearAnimation();

			// Going forwards, the old page leaves to the left and the new one enters from the
			// right. Going backwards the directions are mirrored: from page 3 to page 1, the old
			// page slides right and the new one enters from the left.
			final TranslateAnimation trans1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, forwards?-1.0f:1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			final TranslateAnimation trans2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, forwards?1.0f:-1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
			trans1.setInterpolator(interpolator);
			trans2.setInterpolator(interpolator);
			trans1.setDuration(250);
			trans2.setDuration(250);
			trans1.setFillAfter(true);
			trans2.setFillAfter(true);
			trans1.setAnimationListener(new AnimationOver(this.previousView));
			((View) this.previousView.getParent()).setAnimation(trans1);

			scrollView.setAnimation(trans2);

			trans1.start();
			trans2.start();
			this.root.invalidate();
		}

		this.currentView = view;

		// Previous and Next are enabled only if some visible page exists on that side. Hidden
		// pages are skipped.
		boolean hasAPreviousPage = false;
		// Cycle through pages before current page to see if there are any visible ones
		for(int i = pageNumber - 1; i >= 0; i--) {
			if(project.pages.get(i).visible) {
				hasAPreviousPage = true;
			}
		}
		btnPrevious.setEnabled(hasAPreviousPage);
		
		boolean hasANextPage = false;
		// Cycle through pages after current page to see if there are any visible ones
		for(int i = pageNumber + 1; i < project.pages.size(); i++) {
			if(project.pages.get(i).visible) {
				hasANextPage = true;
			}
		}
		btnNext.setEnabled(hasANextPage);
	}

	/**
	 * Returns false only when an unforced verification finds a problem and shows its dialog.
	 */
	private boolean finishPage(boolean force) {

		// Nothing is shown yet, as when the first page is being built.
		if(this.currentView == null)
			return true;

		// A read-only project is never verified, and its page is neither hidden nor cleared here.
		if(this.project.readOnly)
			return true;

		if(!force) {
			if(!this.verifyPage())
				return false;
		}

		this.currentView.hide();
		// Problems the user chose to ignore apply only to the page they were raised on.
		this.ignoreProblems.clear();

		return true;
	}
	
	/**
	 * Defaults: finish the session after a "continue" answer, no delegate point, no sender.
	 */
	public boolean verifyPage(){
		return verifyPage(true, null);
	}

	public boolean verifyPage(boolean shouldFinishSession, Point delegatePoint) {
		return verifyPage(shouldFinishSession, delegatePoint, null);
	}
	public boolean verifyPageWithSender(String sender) {
		return verifyPage(true, null, sender);
	}

	/**
	 * Returns true when the page has no problem left to report. Otherwise it shows one
	 * non-cancelable dialog, focuses the point and returns false; the dialog's answer drives what
	 * happens next.
	 */
	public boolean verifyPage(boolean shouldFinishSession, Point delegatePoint, String sender) {
		if(this.currentView == null)
			return false;

		// Problems the user has already chosen to ignore are skipped below.
		final List<VerifyProblem> problems = this.currentView.verify();

		// This is a little complicated!
		VerifyProblem first = null; // First problem
		VerifyProblem hard = null; // First hard problem after a soft first problem
		for(final VerifyProblem problem : problems) {
			if(this.ignoreProblems.contains(problem)) {
				continue;
			}
			
			if(first == null) {
				first = problem;
				continue;
			}
			
			// A hard problem after a soft first one takes priority. For example, [soft A, soft B,
			// hard C] shows C, while [hard X, soft Y] shows X.
			if(!first.point.hard && problem.point.hard) {
				hard = problem;
				break; // No point looking any more.  We have our firsts.

			}
		}

		final VerifyProblem problem = hard != null ? hard : first;

		if(problem == null) {
			// All good.  Moving on!
			return true;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final StringBuilder message = new StringBuilder();
		
		// Point.Required3 also shows the problem's own message.
		if(problem.message == null) {
			message.append(Language.getWithFormat("Point.Required1", problem.point.runCaption));
		} else {
			message.append(Language.getWithFormat("Point.Required3", problem.point.runCaption, problem.message));
		}
		
		message.append("\n\n");

		// A numpad point that already holds a value cannot be skipped.
		final boolean filledNumpad = problem.point instanceof NumpadPoint && !problem.point.value.isEmpty();

		// Only a soft problem offers Yes and No. A hard one, or a filled numpad, offers only OK,
		// which answers as false.
		if(!problem.point.hard && !filledNumpad) {
			message.append(Language.get("Point.ContinueSoft"));
			// Only the Yes answer carries this activity, which it needs to recheck a template
			// page.
			builder.setPositiveButton(Language.get("System.Yes"), new VerifyAnswer(problem, true,shouldFinishSession,delegatePoint,this));
			builder.setNegativeButton(Language.get("System.No"), new VerifyAnswer(problem, false,shouldFinishSession,delegatePoint));
		} else {
			message.append(Language.get("Point.ContinueHard"));
			builder.setNegativeButton(Language.get("System.OK"), new VerifyAnswer(problem, false,shouldFinishSession,delegatePoint));
		}

		// Stored for VerifyAnswer, which reads it from this activity when rechecking.
		this.verificationSender  = sender;
		builder.setTitle(Language.get("Point.ProblemAlertTitle"));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message.toString());
		// The dialog can only be dismissed through its buttons, so every dialog produces a
		// VerifyAnswer.
		builder.setCancelable(false);
		builder.show();

		problem.point.focus();

		return false;
	}

	@Override
	public void onClick(View view) {
		// Taps are ignored while a page transition is running.
		if(this.previousView != null)
			return;

		// Moves to the nearest visible page before the current one. If no such page exists,
		// nothing happens.
		if(view == this.btnPrevious) {
			
			// Find the first visible page before the current page and goto it
			for (int i = pageNumber - 1; i >= 0; i--) {
				if(project.pages.get(i).visible) {
					if(this.gotoPage(i)) {
						break;
					} else {
						// Verification blocked the move and showed a dialog, so the search stops.
						return;
					}
				}
			}
			
			return;
		}

		// Same as Previous, but searching forward for the nearest visible page.
		if(view == this.btnNext) {
			
			// Find the first visible page after the current page and goto it
			for (int i = pageNumber + 1; i < project.pages.size(); i++) {
				if(project.pages.get(i).visible) {
					if(this.gotoPage(i)) {
						break;
					} else {
						return;
					}
				}
			}
			
			return;
		}

		if(view == this.btnFinish) {

			// The action depends on the localized label set by openTemplatePage and reset by the
			// close methods. Back saves the template, Close leaves it without verifying, and any
			// other label tries to finish the session.
			if(btnFinish.getText().equals(Language.get("System.Back"))){

				saveAndCloseTemplatePage(Language.get("System.Back"));

			}else if(btnFinish.getText().equals(Language.get("System.Close"))){

				closeTemplatePage();

			}else
				tryFinish();
		}
	}

	/**
	 * The custom action is used as the verification sender. If a dialog appears, choosing Yes
	 * rechecks with the same sender and calls this method again.
	 */
	public void saveAndCloseTemplatePage(String customAction) {
		if(!this.finishTemplatePage(false, customAction))
			return;
		
		// Saves, sets the result, and passes true as the isFinish flag.
		this.updateSessionAndSave(true,true);
	
		this.isTemplatePage = false;
		// Leaves template mode before rebuilding, so createPage shows the normal page at
		// pageNumber, sliding backwards.
		this.createPage(false);
		btnFinish.setText(Language.get("Buttons.Finish"));
		
		// Only TimeLinePoint and GridPoint delegates are told the saved group index and the
		// action. Other delegate types are not notified.
		if(this.delegate != null) {
			if(this.delegate instanceof TimeLinePoint) {
				final TimeLinePoint timeLineDelegate = ((TimeLinePoint)this.delegate);
				timeLineDelegate.savedGroupNumber(this.templateGroupIndex);
				timeLineDelegate.finishWithCustomAction(customAction);
			} else if(this.delegate instanceof GridPoint) {
				final GridPoint gridDelegate = ((GridPoint)this.delegate);
				gridDelegate.savedGroupNumber(this.templateGroupIndex);
				gridDelegate.finishWithCustomAction(customAction);
			}
		}
	}

	/**
	 * Forced, so the page closes without verification or a save. A read-only project setting
	 * forced by a read-only template is restored.
	 */
	public void closeTemplatePage() {
		if(!this.finishTemplatePage(true))
			return;
		this.isTemplatePage = false;
		project.readOnly = preservedProjectReadOnly;
		this.createPage(false);
		btnFinish.setText(Language.get("Buttons.Finish"));
	}

	private boolean finishTemplatePage(boolean force) {
		return finishTemplatePage(force, null);
	}
	/**
	 * Returns false only when an unforced verification shows a dialog.
	 */
	private boolean finishTemplatePage(boolean force, String verificationSender) {

		if(this.currentView == null)
			return true;

		if(!force) {
			if(!this.verifyPageWithSender(verificationSender))
				return false;
		}

		// The trailing dot keeps instance 2 from matching instance 20. For example, "Visits.2."
		// matches "Visits.2.date" but not "Visits.20.date".
		final String instancePrefix = String.format("%s.%d.", this.templatePrefix, this.templateGroupIndex);

		for(final Point point : this.currentView.page.points) {
			// Every point has its normal-content visibility reset. Only the points of this
			// instance are then hidden.
			point.resetVisibilityForNormalContent();
			if(!point.name.startsWith(instancePrefix)) {
				continue;
			}
			point.hide();
		}

		this.currentView.hide();
		this.ignoreProblems.clear();

		return true;
	}
	
	/**
	 * The delegate deletes the current group. The template page then closes without verification.
	 */
	public void confirmedDeleteEntry()
	{
		if(this.delegate != null) {
			this.delegate.confirmedDeleteEntry(this.templateGroupIndex);

		}
		closeTemplatePage();
	}

	/**
	 * Asks the delegate point first, so a non-null delegate is required. Saving with the
	 * PreviousButton action lets the delegate receive that action through finishWithCustomAction.
	 */
	public void onTappedPreviousButton() {
		if(this.delegate.canGoToPreviousEntry(templateGroupIndex)) {
			saveAndCloseTemplatePage(Language.get("Template.PreviousButton"));
		}
	}

	/**
	 * Hides the current instance's points the same way finishTemplatePage does, without verifying
	 * or saving. It then reopens the same page one group lower with the saved options.
	 */
	public void goToPreviousTemplatePage() {
		
		final String instancePrefix = String.format("%s.%d.", this.templatePrefix, this.templateGroupIndex);

		for(final Point point : this.currentView.page.points) {
			point.resetVisibilityForNormalContent();
			if(!point.name.startsWith(instancePrefix)) {
				continue;
			}
			point.hide();
		}
		
		final int previousIndex = this.templateGroupIndex - 1;	
		openTemplatePage(delegate, currentPage, templatePrefix, previousIndex, hideDelete, isReadOnly, showNavigation, showCreateButton);
	}

	public void onTappedNextButton() {
		if(this.delegate.canGoToNextEntry(templateGroupIndex)) {
			saveAndCloseTemplatePage(Language.get("Template.NextButton"));
		}
	}

	/**
	 * Same as goToPreviousTemplatePage, one group higher.
	 */
	public void goToNextTemplatePage() {
		
		final String instancePrefix = String.format("%s.%d.", this.templatePrefix, this.templateGroupIndex);

		for(final Point point : this.currentView.page.points) {
			point.resetVisibilityForNormalContent();
			if(!point.name.startsWith(instancePrefix)) {
				continue;
			}
			point.hide();
		}
		
		final int nextIndex = this.templateGroupIndex + 1;
		openTemplatePage(delegate, currentPage, templatePrefix, nextIndex, hideDelete, isReadOnly, showNavigation, showCreateButton);
	}
	
	/**
	 * Saves and closes, passing the CreateButton action to the delegate.
	 */
	public void onTappedCreateButton() {
		saveAndCloseTemplatePage(Language.get("Template.CreateButton"));
	}
	
	/**
	 * Either finish the session if we can, or let the project prepare for finishing.
	 */
	public void tryFinish() {
		if(this.project.canFinish()) {
			this.finishSession();
		} else {
			this.project.prepareToFinish();
		}
	}

	@Override
	public void onBackPressed() {
		// Matches the finish-button labels without reading them. A read-only template closes, an
		// editable template saves with the Back action, and otherwise the session tries to finish.
		// super is never called, so Back does not close the activity directly.
		if(isTemplatePage && isReadOnly){
			closeTemplatePage();
		} else if(isTemplatePage){
			saveAndCloseTemplatePage(Language.get("System.Back"));
		} else {
			tryFinish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.session, menu);
		Language.sharedInstance().localiseMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the connect item follows the current server state.
		final Server server = Server.instance(this);
		
		if(this.noMenu){
			menu.findItem(R.id.connect).setVisible(false);
			menu.findItem(R.id.disconnect).setVisible(false);
		}else{
			// Connect is enabled only when the server is neither connecting nor connected.
			// Disconnect is left as the menu defines it.
			menu.findItem(R.id.connect).setEnabled(!(server.isConnecting() || server.isConnected()));
		}
	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.connect:{
				try{
					// Any exception from connecting is shown in a dialog with the exception's
					// message.
					Server.instance(this).connectWithErrorMessages();
				} catch (Exception e) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle(Language.get("Network.ErrorTitle"));
					builder.setMessage(e.getMessage());

					builder.show();
				}
				return true;
			}
			
			case R.id.disconnect:{
				Server.instance(this).disconnect();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the request code just registered, so the result reaches that listener.
	 */
	public void startActivityWithResultListener(Intent intent, ActivityResultListener listener) throws ActivityNotFoundException {
		this.startActivityForResult(intent, this.registerActivityResultListener(listener));
	}

	public int registerActivityResultListener(ActivityResultListener listener) {
		// The listener is held weakly, so it must be kept alive elsewhere or its result is
		// dropped. The post-increment returns the stored code: first 1, then 2.
		this.dispatcher.resultListeners.put(new Integer(this.dispatcher.resultCodes), new WeakReference<ActivityResultListener>(listener));
		return this.dispatcher.resultCodes++;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes without a registered listener are ignored.
		final WeakReference<ActivityResultListener> reference = this.dispatcher.resultListeners.get(new Integer(requestCode));

		if(reference != null) {
			final ActivityResultListener listener = reference.get();
			if(listener != null) {
				listener.onActivityResult(resultCode, data);
			}

			// Each entry is used once and removed, even when its listener has already been
			// collected.
			this.dispatcher.resultListeners.remove(new Integer(requestCode));
		}
	}

	private void displayErrorForUUIDNotFound(String uuidString) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(Language.get("System.Error"));
		builder.setMessage(Language.getWithFormat("SessionActivity.Error.MessageUUIDNotFound", uuidString));
		// The dialog cannot be dismissed without its Back button, which closes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(Language.get("System.Back"), new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialogInterface, int i) {
	               dialogInterface.dismiss();
	               // After the dialog is dismissed, finish the SessionActivity.
	               SessionActivity.this.finish();
	           }
	       });
		

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The project which is currently open has been deleted.
	 * Fix the problem by closing the project.
	 */
	private Observer projectDeletedObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The activity finishes only when the removed project's unique value matches this
			// project's.
			final ProjectListActivity.RemoveProjectNotification m =(ProjectListActivity.RemoveProjectNotification) data;
			if(SessionActivity.this.project.getUnique() == m.unique) {
				SessionActivity.this.finish();
			}
		}
	};



	/**
	 * Applies changed point values to the open session.
	 */
	private Observer applyChangesToOpenSessionObserver = new Observer() {
		@Override
		public void update(Observable o, Object data) {
			final Session.ApplyChangesToOpenSessionNotification m = (Session.ApplyChangesToOpenSessionNotification) data;
			 // Changes apply only when the project path matches (case ignored) and the session
			 // GUID matches the open session.
			 if(SessionActivity.this.project.path.equalsIgnoreCase(m.projectPath) && SessionActivity.this.project.session.guid.equals(m.sessionUuid)) {
				 for(final Map.Entry<String,Object> entry : m.sessionChanges.entrySet()) {
					
					final String pointName = entry.getKey();
					final Object pointChange = entry.getValue();
					 
					final Point point = SessionActivity.this.project.findPoint(pointName);
					 
					 Value value = null;
					 // Only String and Integer changes are applied. Other types and names with no
					 // matching point are skipped.
					 if(pointChange instanceof String) {
						 value = Value.String((String) pointChange);
					 }
					 else if(pointChange instanceof Integer) {
						 value = Value.Int((Integer) pointChange);
					 }
	
					 if(value != null && point != null) {
						 // Integers are passed on as the text of their Value.
						 point.setValue(value.toString());
					 }
				 }
			 }
		}
	};
	
	private void autoSaveSession() {
		Debug.log("Auto saving...");

		final long startTime = System.currentTimeMillis();
		// Writes a temporary save of the project, then logs the elapsed time.
		this.project.temporarySave();
		Debug.log(String.format("Auto saved. Took %s seconds", System.currentTimeMillis() - startTime));

	}

	private void startAutoSaveTimer () {
		// Nothing is scheduled for a read-only project or while a runnable already exists.
		if (!this.project.readOnly && this.autoSaveRunnable == null) {
			final SharedPreferences preferences = Application.instance().getSharedPreferences();
			// The setting is in seconds and defaults to 5, giving 5000 ms. A setting of 30 gives
			// 30000 ms. Zero or a negative value turns auto-save off.
			final int autoSaveIntervalInMilliseconds = preferences.getInt("auto_save_seconds", 5) * 1000;

			if (autoSaveIntervalInMilliseconds > 0) {
				this.autoSaveRunnable = new Runnable() {
					@Override
					public void run() {
						autoSaveSession();
						
						// The runnable posts itself again after each save, so it repeats until
						// stopAutoSaveTimer removes it.
						autoSaveTimer.postDelayed(this, autoSaveIntervalInMilliseconds);
					}
				};
				
				autoSaveTimer.postDelayed(this.autoSaveRunnable, autoSaveIntervalInMilliseconds);
				
				Debug.log(String.format("Auto-save schedule for %s", autoSaveIntervalInMilliseconds));
			}
		}
	}
	
	private void stopAutoSaveTimer () {
		Debug.log("Stopping auto-save feature.");
		// Clearing the field lets startAutoSaveTimer schedule again in onResume.
		autoSaveTimer.removeCallbacks(this.autoSaveRunnable);
		this.autoSaveRunnable = null;
	}
	
	/**
	 * Created with the activity, so auto-saves run on the main thread.
	 */
	private Handler autoSaveTimer = new Handler();


	private void updateCrashlyticsWithSessionInformation(String sessionGuid) {
		try {
			Log.i("mds", String.format("Updating crashlytics with session info: %s", sessionGuid));
			// Tags crash reports with the open session's GUID. A failure is logged, not thrown.
			Crashlytics.setString("SessionGuid", sessionGuid);
		} catch (final Exception e) {
			Log.e("mds", String.format("Failed to update crashlytics with session information due to exception: %s", e.getMessage()));
		}
	}
	
	private void clearCrashlyticsWithSessionInformation() {
		try {
			Log.i("mds", "Clearing crashlytics of session info");
			// Setting the key to null clears the tag when the session closes.
			Crashlytics.setString("SessionGuid", null);
		} catch (final Exception e) {
			Log.e("mds", String.format("Failed to update crashlytics with session information due to exception: %s", e.getMessage()));
		}
	}
}
