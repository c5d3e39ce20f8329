/*
 * Drives the app's launch and a scripted series of user steps under Robolectric, keeping its own
 * back stack of activity controllers. Each step is a tap, a typed value or an app URL, and it
 * changes the top window. settle then runs queued work, opens the screens that were started,
 * answers permission requests, and closes finished screens with their results. It recurses until a
 * pass changes nothing, and only then does show print the top window's texts and save its picture.
 * The screens and requestCodes stacks are pushed and popped together, so each screen keeps the
 * request code it was opened with.
 */
package com.quanolix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: Robolectric creates the Application (onCreate runs),
 * then the manifest's launcher activity is launched as Android launches it. Every screen that shows is
 * printed (title and visible texts) and drawn to target/screens/NN-Name.png.
 * Further screens are opened the way a user opens them: -Dscreens="step;step…", where a step is the text
 * of a visible control, list row or menu item, or the description of an icon, to tap; "label=text" to type
 * text into the field nearest a visible label, or to pick that item from the drop list nearest it; or an app
 * URL (mda://…) handed to the launcher activity.
 * Run: mvn -q test -Dtest=Start [-Dscreens="Accept;OK"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")    // a common phone: GridPoint fits its table's rows to the screen height
public class Start {
	/**
	 * The top is the screen the user sees; settle pops only while more than one remains, so it
	 * never closes the first screen.
	 */
	private final Stack<ActivityController<? extends Activity>> screens = new Stack<ActivityController<? extends Activity>>();
	/**
	 * Runs parallel to screens and holds the request code each screen was opened with, -1 for a
	 * plain start.
	 */
	private final Stack<Integer> requestCodes = new Stack<Integer>();
	/**
	 * Counts the pictures saved so far and gives each file its two-digit prefix, so the files sort
	 * in the order shown.
	 */
	private int shown = 0;

	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The other apps on the device: Reflex Connect, with the records of -Dreflexconnect.records=FILE.
		Robolectric.setupContentProvider(au.com.imdex.reflexconnect.RecordsProvider.class, au.com.imdex.reflexconnect.RecordsProvider.AUTHORITY);
		// Starts the launcher activity as the home screen would; settle inside launch shows it and
		// saves it as picture 01.
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Steps are split on ';', so a step's text cannot hold a semicolon; an unset property
		// gives one empty step, which is skipped.
		for (String step : System.getProperty("screens", "").split(";")) {
			if (step.trim().isEmpty())
				continue;
			System.out.println("> " + step.trim());
			// The first matching kind wins, so a step holding :// is a URL even if it also holds
			// '='. type gets everything after the first '=' untrimmed, so "Name= Ann" types " Ann"
			// with its space.
			if (step.contains("://"))
				launch(new Intent(Intent.ACTION_VIEW, Uri.parse(step.trim())).setPackage(app.getPackageName()));
			else if (step.contains("="))
				type(step.substring(0, step.indexOf('=')).trim(), step.substring(step.indexOf('=') + 1));
			else
				tap(step.trim());
		}
	}

	private void launch(Intent intent) throws Exception {
		// -1 marks a screen that returns no result; settle then shows the new screen.
		open(intent, -1);
		settle();
	}

	private void open(Intent intent, int requestCode) throws Exception {
		Intent resolved = new Intent(intent);
		if (resolved.getComponent() == null) {
			// An implicit intent, such as a URL step, is matched against the manifest's filters;
			// the class name is set explicitly because buildActivity needs a class.
			android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				System.out.println("   (no screen of this app handles " + intent + ")");
				return;
			}
			resolved.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name);
		}
		// The screen underneath is paused and stopped before the new one is set up, the order a
		// device follows when one activity covers another.
		if (!screens.isEmpty())
			screens.peek().pause().stop();
		screens.push(Robolectric.buildActivity(Class.forName(resolved.getComponent().getClassName()).asSubclass(Activity.class), resolved).setup());
		requestCodes.push(requestCode);
	}

	/** The system's permission dialog: the user allows what the app asks for. */
	private void allow(ActivityController<? extends Activity> caller, Intent request, int requestCode) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// requestedPermissions holds the manifest's uses-permission names; a requested name not in
		// it is denied, and only granted names reach the shadow application.
		List<String> declared = java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// As on a device, only what the manifest declares can be granted.
			results[i] = declared.contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			if (results[i] == PackageManager.PERMISSION_GRANTED)
				shadowOf(app).grantPermissions(names[i]);
		}
		System.out.println("   (the system asks for permissions; the user allows them)");
		// The result is delivered inside a pause and resume only when the caller is the top
		// screen; a screen lower down stays stopped.
		boolean top = caller == screens.peek();
		if (top)
			caller.pause();
		caller.get().onRequestPermissionsResult(requestCode, names, results);
		if (top)
			caller.resume();
	}

	/** Runs what the main thread has queued and waits for background work (AsyncTask), as on a device, where the user is slower than the app. */
	public static void idle() throws InterruptedException {
		// The shared AsyncTask pool is a ThreadPoolExecutor, which exposes its running count and
		// its queue.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Loops because background tasks post back to the main thread and main-thread work can
		// start new tasks. It ends only when, after a 20 ms sleep, the pool has nothing running or
		// queued and the main looper has nothing due.
		do {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(android.os.Looper.getMainLooper()).isIdle());
	}

	/** Runs what is queued, opens the screens that were started and closes the ones that finished. */
	private void settle() throws Exception {
		idle();
		// Robolectric hands started screens back newest first; Android stacks them in the order started.
		ActivityController<? extends Activity> caller = screens.peek();
		List<Intent> started = new ArrayList<Intent>();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			started.add(0, next);
		List<ShadowActivity.IntentForResult> forResult = new ArrayList<ShadowActivity.IntentForResult>();
		// Keeps the caller's startActivityForResult calls in the order returned; each holds an
		// intent and its request code.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(caller.get()).getNextStartedActivityForResult()) != null; )
			forResult.add(next);
		// Each started intent takes the request code of the first request whose intent is equal by
		// filterEquals, which ignores extras. That request is then removed, so two identical
		// requests pair with two starts, and an unmatched start gets -1.
		for (Intent next : started) {
			int requestCode = -1;
			for (ShadowActivity.IntentForResult request : forResult)
				if (request.intent.filterEquals(next)) {
					requestCode = request.requestCode;
					forResult.remove(request);
					break;
				}
			// The permission request never becomes a screen; allow answers it in place.
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
				allow(caller, next, requestCode);
			else
				open(next, requestCode);
		}
		// A screen opened here may start or finish others during setup, so settle recurses until a
		// pass starts nothing.
		if (!started.isEmpty()) {
			settle();
			return;
		}
		// Only the top screen is checked for finishing.
		if (screens.size() > 1 && screens.peek().get().isFinishing()) {
			// The order follows a device: the finished screen is paused, stopped and destroyed,
			// then the one below is restarted, handed the result and resumed.
			Activity done = screens.pop().pause().stop().destroy().get();
			int requestCode = requestCodes.pop();
			screens.peek().restart();
			// A result is handed back only when the screen was opened for one, request code 0 or
			// more.
			if (requestCode >= 0)
				shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			screens.peek().resume();
			// Closing may reveal another finishing screen or let the one below start something, so
			// settle runs again.
			settle();
			return;
		}
		// Reached only in a pass that neither starts nor closes a screen, so each step shows one
		// final screen.
		show();
	}

	private void tap(String text) throws Exception {
		// The search covers only the showing dialog when there is one, else the top screen's
		// window.
		View root = topWindow();
		View view = find(root, text);
		// The menu is consulted only when no visible view matches, so a button and a menu item
		// with the same text resolve to the button.
		Menu menu = shadowOf(screens.peek().get()).getOptionsMenu();
		for (int i = 0; view == null && menu != null && i < menu.size(); i++)
			if (text.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
				// An item of the screen's menu, picked as the user picks it from the overflow.
				shadowOf(screens.peek().get()).clickMenuItem(menu.getItem(i).getItemId());
				settle();
				return;
			}
		if (view == null)
			throw new IllegalArgumentException("No visible control reads \"" + text + "\"");
		scrollIntoSight(view);
		// Runs only when the matched view is not clickable, and walks its ancestors to the first
		// one whose parent is an AdapterView. That row is clicked as the list's item at its
		// position, as a finger on a row is.
		for (View child = view; !view.isClickable() && child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		// Otherwise the nearest clickable ancestor gets the click, such as a clickable layout
		// around a text; with none, the topmost ancestor view is clicked.
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		settle();
	}

	/**
	 * Types the text into the text field nearest the visible control that reads the label, or picks the item that reads
	 * the text from the drop list nearest it.
	 */
	private void type(String label, String text) throws Exception {
		View view = find(topWindow(), label);
		if (view == null)
			throw new IllegalArgumentException("No visible control reads \"" + label + "\"");
		// Of the fields in the closest group that holds any, the one laid out nearest the label.
		List<View> fields = new ArrayList<View>();
		// Needs some ancestor of the label to hold a field, since fields.get(0) below takes the
		// first one found.
		for (View group = view; fields.isEmpty() && group.getParent() instanceof View; ) {
			group = (View) group.getParent();
			fields(group, fields);
		}
		View field = fields.get(0);
		// Only a strictly smaller distance replaces the choice, so ties keep the earlier field.
		// For a label at (40,100) with fields at (40,160) and (200,100), the distances are 60 and
		// 160, so the first field is chosen.
		for (View other : fields)
			if (distance(view, other) < distance(view, field))
				field = other;
		scrollIntoSight(field);
		// A drop list is opened with a click; settle shows it, and tap finds the item by its text
		// in the top window.
		if (field instanceof EditText) {
			((EditText) field).setText(text);
			settle();
		} else {
			field.performClick();
			settle();
			tap(text);
		}
	}

	/** As the user scrolls a control into sight before using it. */
	private static void scrollIntoSight(View view) {
		// The rectangle is in the view's own coordinates; true asks for an immediate scroll rather
		// than a smooth one.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
	}

	private static void fields(View view, List<View> out) {
		// Collects depth first in child order and, unlike find, ignores visibility.
		if (view instanceof EditText || view instanceof Spinner)
			out.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			fields(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * Manhattan distance between the two views' top-left corners, in screen pixels.
	 */
	private static int distance(View one, View other) {
		int[] a = new int[2], b = new int[2];
		one.getLocationOnScreen(a);
		other.getLocationOnScreen(b);
		return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
	}

	private View topWindow() {
		// A dialog counts only while it is showing, so a dismissed one leaves the screen's window
		// in front.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			return dialog.getWindow().getDecorView();
		return screens.peek().get().getWindow().getDecorView();
	}

	private static View find(View view, String text) {
		// Returning early skips the whole subtree of a hidden view.
		if (!view.isShown())
			return null;
		// A TextView is matched on its text and any other view on its content description, which
		// is how icons are found. Line breaks become spaces and the ends are trimmed before the
		// case-insensitive compare.
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (shown != null && text.equalsIgnoreCase(shown.toString().replace('\n', ' ').trim()))
			return view;
		// Depth first in child order, so the first match in that order wins.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void texts(View view, List<String> out) {
		if (!view.isShown())
			return;
		// Collects only non-empty texts of shown TextViews, in the same order find searches.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * Robolectric runs a view's slide on its clock while the main thread idles, as a device does in 250 ms, but a window
	 * drawn straight to a bitmap is drawn at time 0, where each slide began: clear the ended slides and drop the views
	 * that slid out, as a device's next frame does.
	 */
	private static void endSlides(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				endSlides(((ViewGroup) view).getChildAt(i));
		}
	}

	private void show() throws Exception {
		Activity activity = screens.peek().get();
		View root = topWindow();
		// Slides are ended before both listing and drawing, so neither sees views on their way
		// out.
		endSlides(root);
		List<String> texts = new ArrayList<String>();
		texts(root, texts);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		for (String text : texts)
			System.out.println("   " + text.replace('\n', ' '));

		// The bitmap is at least 1×1 because createBitmap rejects a zero size, which a window not
		// yet laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// For example, the twelfth picture, of a SessionActivity, becomes 12-SessionActivity.png;
		// past 99 the number grows to three digits.
		File file = new File("target/screens", String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file.getAbsolutePath());
	}
}
