/*
 * Checks the JavaScript and HTML point types on the demo project's "Advanced" page. The WebView
 * runs no script, so the tests pull JavascriptManager's private webView by reflection and finish
 * its page load by hand. They then act as the page: each queued evaluation is read with getString,
 * answered with setResponse and released with triggerCallback, and the main looper is idled so the
 * manager's callbacks run. A script that answers with a JSON object of point names and values has
 * those values applied to the points. Pausing the activity stores them, so the database can
 * confirm them.
 */
package com.melsavo.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.Project;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric's WebView runs no JavaScript: the test stands in for the page of JavascriptManager's hidden
 * WebView, answering through the "mds" bridge what the script library would answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptAndHtmlPointsTest {
	/**
	 * Set by openAdvancedPage; each test calls it first, since both fields stay null until then.
	 */
	private ActivityController<SessionActivity> controller;
	private Project project;

	/**
	 * Opens the demo session on its "Advanced" page and takes the project that the session put in
	 * ProjectCache.
	 */
	private void openAdvancedPage() {
		controller = DemoSession.open("Advanced");
		project = ProjectCache.get();
	}

	@Test
	public void javascriptButtonAsksThePointScriptAndItsAnswerChangesPoints() throws Exception {
		openAdvancedPage();
		JavascriptPoint script = (JavascriptPoint) project.findPoint("Script");
		assertEquals(View.GONE, script.view.findViewWithTag("caption_Script").getVisibility());
		Button button = (Button) script.view.getChildAt(script.view.getChildCount() - 1);
		assertEquals("Run script", button.getText().toString());
		button.performClick();

		// The webView field is private, so reflection reads it from the singleton; renaming the
		// field breaks these tests.
		Field field = JavascriptManager.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView web = (WebView) field.get(JavascriptManager.getInstance());
		// Calling onPageFinished by hand tells the manager its page is ready; only after that call
		// and an idle does the first evaluation go out, seen here as the trigger call.
		shadowOf(web).getWebViewClient().onPageFinished(web, "data:text/html,");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:mds.triggerCallback();", shadowOf(web).getLastEvaluatedJavascript());

		// Queued in order: the library, the session, the point's own code, then the button press
		JavascriptManager.CustomJavascriptInterface mds =
				(JavascriptManager.CustomJavascriptInterface) shadowOf(web).getJavascriptInterface("mds");
		boolean loadedCode = false;
		String evaluation;
		// Every evaluation before the button press is answered with "true" so the queue moves on;
		// the loop stops on the first one that invokes onButtonPress for Script, which stays
		// unanswered until the next step.
		while (!(evaluation = mds.getString()).contains("invokeOnButtonPress('Script')")) {
			loadedCode |= evaluation.contains("setJavascript('Script', function onButtonClick() { return true; })");
			mds.setResponse("true");
			mds.triggerCallback();
		}
		assertTrue(loadedCode);
		// The answer to the button press maps a point name to its new value, and the manager
		// writes that value into the Name point.
		mds.setResponse("{\"Name\":\"Set by script\"}");
		mds.triggerCallback();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Set by script", project.findPoint("Name").value.toString());

		controller.pause();
		assertEquals("Set by script", project.getDatabase(controller.get()).load(project.session.guid, true, false).get("Name").toString());
	}

	@Test
	public void aScriptThatChangesTheWatchedPointIsNotRunAgainByItsOwnChange() throws Exception {
		openAdvancedPage();
		Field field = JavascriptManager.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView web = (WebView) field.get(JavascriptManager.getInstance());
		shadowOf(web).getWebViewClient().onPageFinished(web, "data:text/html,");
		shadowOf(Looper.getMainLooper()).idle();
		JavascriptManager.CustomJavascriptInterface mds =
				(JavascriptManager.CustomJavascriptInterface) shadowOf(web).getJavascriptInterface("mds");

		// The point's script has onPointValueChanged, which sets Name; a user then types into Name
		int runs = 0;
		// Two passes: the first drains what the page start queues, and the second drains what
		// typing into Name queues. The cap of five runs keeps a script that reruns itself from
		// looping without end.
		for (int step = 0; step < 2; step++) {
			if (step == 1)
				project.findPoint("Name").setValue("Typed");
			String evaluation;
			while (runs < 5 && (evaluation = mds.getString()).length() > 0) {
				// getCallbacks is answered as if the script defines only onPointValueChanged. A
				// change callback that concerns 'name' returns a new Name numbered by the run
				// count; any other change gets an empty array, which sets nothing.
				if (evaluation.contains("getCallbacks('Script')"))
					mds.setResponse("{\"onSessionStart\":\"\",\"onSessionFinish\":\"\",\"onButtonPress\":\"\",\"onPointValueChanged\":\"function\"}");
				else if (evaluation.contains("invokeOnPointValueChanged('Script'"))
					mds.setResponse(evaluation.contains("'name'") ? "{\"Name\":\"Set by script " + ++runs + "\"}" : "[]");
				else
					mds.setResponse("true");
				mds.triggerCallback();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Exactly one run: the typed value starts the script once, and the script's own write to
		// Name does not start it again, which would have pushed runs to two or more.
		assertEquals(1, runs);
		assertEquals("Set by script 1", project.findPoint("Name").value.toString());
	}

	@Test
	public void htmlPointShowsItsValueInAWebView() {
		openAdvancedPage();
		HTMLPoint info = (HTMLPoint) project.findPoint("Info");
		WebView web = (WebView) info.view.findViewWithTag("web view");
		// The first HTML goes through loadData encoded in Base64, so it is decoded before the
		// comparison.
		String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
		assertEquals("<h3>Demo project</h3><p>This page shows the <b>advanced</b> point types.</p>", html);

		// A later value goes through loadDataWithBaseURL instead, as plain text, so that call is
		// the one checked.
		info.setValue(Value.String("<p>Updated</p>"));
		assertEquals("<p>Updated</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		controller.pause();
		assertEquals("<p>Updated</p>", project.getDatabase(controller.get()).load(project.session.guid, true, false).get("Info").toString());
	}
}
