/*
 * Exercises the demo's Track point with simulated GPS positions fed to the shadow LocationManager.
 * The first test starts tracking and checks the service intent and the ongoing notification it
 * leads to. It then finishes the session, checks that the stop intent removes the notification,
 * and checks that the track is saved. The second test records two start/stop runs, shows them on
 * the map and clears them through the confirmation dialog.
 */
package com.garlaria.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.garlaria.client.services.BackgroundLocationService;
import com.google.android.gms.maps.model.LatLng;
import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Language;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.project.DemoSession;
import com.quanolix.android.project.FragmentMapView;
import com.quanolix.android.project.MapViewDisplay;
import com.quanolix.android.project.Project;

import java.time.Duration;
import java.util.Arrays;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The demo's Track point (manual start, a position every 10 s, clear button) on the Location page.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerPointTest {

	@Test
	public void trackingKeepsItsNotificationUntilTheSessionIsFinished() {
		ActivityController<SessionActivity> controller = openLocationPage();
		Project project = ProjectCache.get();
		GPSTrackerPoint track = (GPSTrackerPoint) project.findPoint("Track");
		Application app = Application.instance();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The position must exist before the button is pressed, since the value read next holds
		// it, written with six decimals: -27.4698 becomes -27.469800.
		simulateFix(-27.4698, 153.0251);
		track.startStopButton.performClick();
		assertEquals("-27.469800,153.025100", track.value.toString());

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(1, start.getIntExtra("numberOfActivePoints", 0));
		// Robolectric does not run started services, so the service is built from the captured
		// intent and its command is run by hand, with startId 1 here and 2 below.
		Robolectric.buildService(BackgroundLocationService.class, start).create().startCommand(0, 1);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(Language.get("BackgroundLocationService.NotificationMessageSingular"), shadowOf(shown).getContentText());
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(ResumeFromNotificationActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// Name gets a value so that the finished session can be found by it in the list at the
		// end.
		project.findPoint("Name").setValue(Value.String("Ann"));
		controller.get().findViewById(R.id.finish).performClick();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundLocationService.STOPFOREGROUND_ACTION, stop.getAction());
		Robolectric.buildService(BackgroundLocationService.class, stop).create().startCommand(0, 2);
		assertEquals(0, shadowOf(notifications).size());

		Database database = project.getDatabase(app);
		// The stored copy is loaded by the session guid, so the track must have been written when
		// the session finished.
		assertEquals("-27.469800,153.025100", database.load(project.session.guid, true, false).get("Track").toString());
		assertEquals("Ann", DemoSession.listed(project, "Name"));
	}

	@Test
	public void restartedTrackIsShownOnTheMapAndCleared() {
		ActivityController<SessionActivity> controller = openLocationPage();
		GPSTrackerPoint track = (GPSTrackerPoint) ProjectCache.get().findPoint("Track");

		simulateFix(-27.4698, 153.0251);
		// Each start/stop pair records the current position. The second pair appends after a
		// semicolon instead of replacing, as the two-coordinate value below shows.
		track.startStopButton.performClick();
		track.startStopButton.performClick();
		simulateFix(-27.48, 153.03);
		track.startStopButton.performClick();
		track.startStopButton.performClick();
		assertEquals("-27.469800,153.025100;-27.480000,153.030000", track.value.toString());
		// After an even number of presses the button shows its start label again.
		assertEquals(Language.get("GPSTrackerPoint.ButtonStart"), track.startStopButton.getText().toString());

		track.listButton.performClick();
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		MapViewDisplay display = Robolectric.buildActivity(MapViewDisplay.class, view).setup().get();
		// Advancing the main looper 500 ms runs the work posted while the display was set up,
		// delayed tasks included, before the map's polyline is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		FragmentMapView map = (FragmentMapView) ((ViewGroup) display.findViewById(R.id.mapViewDisplayContainer)).getChildAt(0);
		assertEquals(Arrays.asList(new LatLng(-27.4698, 153.0251), new LatLng(-27.48, 153.03)),
				map.map.getPolylines().get(0).getPoints());

		track.clearButton.performClick();
		// Clearing waits for confirmation, and the looper is idled after the positive button so
		// the cleared value is in place before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(track.value.isEmpty());
	}

	private static ActivityController<SessionActivity> openLocationPage() {
		// The provider is enabled before DemoSession.open, so it is already on when the Location
		// page's points are created.
		shadowOf((LocationManager) Application.instance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return DemoSession.open("Location");
	}

	private static void simulateFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) Application.instance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}
}
