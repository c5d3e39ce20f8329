package net.garronor.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import au.com.imdex.reflexconnect.RecordsProvider;

import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ButtonReflexConnectTimeActivityPointsTest {
	private ActivityController<SessionActivity> controller;
	private Project project;

	private void openAdvancedPage() {
		controller = DemoSession.open("Advanced");
		project = ProjectCache.get();
	}

	/**
	 * Pauses the activity, then reloads the current session from the database by its guid and
	 * returns one point's value. The activity stays paused, so call this last in a test.
	 */
	private Value stored(String point) {
		controller.pause();
		return project.getDatabase(controller.get()).load(project.session.guid, true, false).get(point);
	}

	@Test
	public void buttonJumpsToItsPage() {
		openAdvancedPage();
		ButtonPoint button = (ButtonPoint) project.findPoint("BackToBasics");
		assertNull(project.findPoint("Name").view);
		((ViewGroup) button.view.getChildAt(1)).getChildAt(0).performClick();
		assertNotNull(project.findPoint("Name").view);                  // the Basics page is shown
	}

	@Test
	public void reflexConnectImportsTheChosenToolRecordsAsAFile() throws Exception {
		System.setProperty("reflexconnect.records", "src/test/resources/reflexconnect-records.json");
		Robolectric.setupContentProvider(RecordsProvider.class, RecordsProvider.AUTHORITY);
		openAdvancedPage();
		ReflexConnectPoint survey = (ReflexConnectPoint) project.findPoint("SurveyData");
		ViewGroup buttons = (ViewGroup) ((ViewGroup) survey.view.getChildAt(1)).getChildAt(0);
		assertEquals("Get survey data", ((Button) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(0).performClick();
		AlertDialog records = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, records.getListView().getAdapter().getCount());  // one entry per tool
		shadowOf(records.getListView()).performItemClick(0);

		assertEquals("TRAC-042.ACTIII", survey.value.getFileName());
		assertEquals("depth,dip\n10,-60\n\n20,-61\n\n", new String(IOUtils.toByteArray(survey.value.getFileData())));
		// Reading the same name back after the pause shows the import was saved, not only shown.
		assertEquals("TRAC-042.ACTIII", stored("SurveyData").getFileName());
	}

	@Test
	public void reflexConnectAttachesAPickedFile() throws Exception {
		openAdvancedPage();
		ReflexConnectPoint survey = (ReflexConnectPoint) project.findPoint("SurveyData");
		// The temp file's name is generated, so the stored name is compared with getName, the last
		// path segment.
		File picked = File.createTempFile("hole7", ".csv");
		FileUtils.writeStringToFile(picked, "depth,dip");
		survey.setFileValue(picked.getPath());
		assertEquals(picked.getName(), stored("SurveyData").getFileName());
	}

	@Test
	public void timeActivityStepsThroughTheShiftActivities() {
		openAdvancedPage();
		TimeActivityPoint plan = (TimeActivityPoint) project.findPoint("ShiftPlan");
		// A new session starts the plan at step 1.
		assertEquals(1, plan.value.getInt());
		project.findPoint("TaskA").setValue(Value.String("Drive"));
		project.findPoint("TaskAHours").setValue(Value.String("2"));
		View next = plan.view.findViewWithTag("Next");
		// Next is expected to be enabled once step 1's task and hours are filled.
		assertTrue(next.isEnabled());
		next.performClick();
		project.findPoint("TaskB").setValue(Value.String("Drill"));
		project.findPoint("TaskBHours").setValue(Value.String("3"));

		assertNotNull(plan.view.findViewWithTag("Drive"));
		assertNotNull(plan.view.findViewWithTag("Drill"));
		assertTrue(plan.view.findViewWithTag("Previous").isEnabled());
		// The saved step is 2 after one press of Next.
		assertEquals(2, stored("ShiftPlan").getInt());
	}
}
