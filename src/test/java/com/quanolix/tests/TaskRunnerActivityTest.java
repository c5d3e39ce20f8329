/*
 * Robolectric tests that drive TaskRunnerActivity only through its screen. run types a task name,
 * clicks the button and returns the status label. The runner field must be set before run or
 * status is called. Seeding tests then read the one-to-many project databases back through
 * ProjectNoLoad with the same Application.
 */
package com.quanolix.tests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Session;
import com.quanolix.android.Value;
import com.quanolix.android.project.ProjectNoLoad;

import net.garronor.iomobile.mda.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerActivityTest {

	/**
	 * Shared by run and status, and null until a test builds the activity, so calling either of
	 * them first throws NullPointerException.
	 */
	private TaskRunnerActivity runner;

	@Test
	public void seedingTasksPassOnTheOneToManyProjects() throws Exception {
		Application app = seedingRunner();
		for (String task : new String[] { "MDA_CreateOneToManyParentSession", "MDA_CreateOneToManyParentSessionWithValuesTwoHome",
				"MDA_CreateModifiedParentWithOneChild", "MDA_CreateModifiedParentWithTwoChildren",
				"MDA_CreateModifiedParentWithTwoChildrenAndGrandchild", "MDA_CreateOneToManyChildSession" }) {
			// Every seeding task runs right after MDA_ResetDatabase, which must pass too, so each
			// task starts from the state the reset leaves.
			assertEquals("Passed", run("MDA_ResetDatabase"));
			// The task name is the failure message, so a failing task is named in the report.
			assertEquals(task, "Passed", run(task));
		}
		// The last task seeded a parent at "Home" with one child; the app reads both back.
		Session parent = new ProjectNoLoad(app, "one_to_many_parent.ppc").getDatabase(app).loadLastCreatedSession();
		assertEquals(Value.String("Home"), parent.get("Location"));
		assertEquals(1, new ProjectNoLoad(app, "one_to_many_child.ppc").getDatabase(app)
				.getSubProjectListCount(Database.SessionStatus.ACTIVE, parent.guid.toString()));
	}

	@Test
	public void seededChildrenAreSessionsOfTheirOwn() throws Exception {
		Application app = seedingRunner();
		assertEquals("Passed", run("MDA_CreateModifiedParentWithTwoChildren"));
		Database children = new ProjectNoLoad(app, "one_to_many_child.ppc").getDatabase(app);
		// Two distinct guids in the child project's session table mean each of the two children
		// got a session of its own.
		assertEquals(2, DatabaseUtils.longForQuery(children.getReadableDatabase(), "SELECT COUNT(DISTINCT guid) FROM session", null));
	}

	@Test
	public void simulatedTasksReportAfterTheDelayAndUnknownNamesFail() {
		runner = Robolectric.buildActivity(TaskRunnerActivity.class).setup().get();
		for (String task : new String[] { "MDA_SimulatePass", "MDA_SimulateFail" }) {
			assertEquals("Running", run(task));
			// A second click while the first run is pending starts nothing new: the label stays
			// Running and a toast says so.
			assertEquals("Running", run(task));
			assertEquals("Task already in progress", ShadowToast.getTextOfLatestToast());
			// The result is posted to the main looper. Advancing its clock by SIMULATION_DELAY
			// lets it run; until then the label reads Running.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TaskRunnerActivity.SIMULATION_DELAY));
			assertEquals(task.endsWith("Pass") ? "Passed" : "Failed", status());
		}
		// Names are matched with case, so the lowercase form is unknown: the status is Failed at
		// once and the toast says Unknown.
		assertEquals("Failed", run("mda_simulatepass"));
		assertEquals("Unknown", ShadowToast.getTextOfLatestToast());
		assertEquals("Not running", run(""));
	}

	private Application seedingRunner() throws Exception {
		Application app = Application.instance();
		// The project list makes each project's tables when it counts its sessions; the seeder writes into them.
		for (String name : new String[] { "one_to_many_parent.ppc", "one_to_many_child.ppc", "one_to_many_grandchild.ppc" })
			new ProjectNoLoad(app, name).getDatabase(app).close();
		runner = Robolectric.buildActivity(TaskRunnerActivity.class).setup().get();
		return app;
	}

	/**
	 * Reads the label right after the click, so a task that finishes later shows Running here and
	 * its final text comes from status.
	 */
	private String run(String task) {
		((TextView) runner.findViewById(R.id.taskRunnerInput)).setText(task);
		runner.findViewById(R.id.taskRunnerButton).performClick();
		return status();
	}

	private String status() {
		return ((TextView) runner.findViewById(R.id.taskRunnerStatusLabel)).getText().toString();
	}
}
