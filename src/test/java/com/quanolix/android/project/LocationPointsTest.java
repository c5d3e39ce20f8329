/*
 * Exercises the GPS and map points of the Location page. It covers a location delivered through
 * the shadow LocationManager, a place long-pressed on the full-screen map, and the text format a
 * location is stored in. Every test opens the page through openLocationPage, which turns the GPS
 * provider on first, and finds the map thumbnail by walking the map point's view.
 */
package com.quanolix.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The demo's Location page: SiteGPS takes a fix in its dialog, SiteMap shows it; a place picked on the full map comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPointsTest {

	@Test
	public void fixFromTheDialogIsShownOnTheMapAndStored() {
		ActivityController<SessionActivity> controller = openLocationPage();
		Project project = ProjectCache.get();
		GPSPoint gps = (GPSPoint) project.findPoint("SiteGPS");

		// Tap the GPS icon beside the field
		ViewGroup stack = (ViewGroup) gps.view.getChildAt(gps.view.getChildCount() - 1);
		((ViewGroup) stack.getChildAt(0)).getChildAt(1).performClick();
		// The dialog's Save stays disabled until a location has arrived.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(dialog.findViewById(R.id.save).isEnabled());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8688);
		fix.setLongitude(151.2093);
		fix.setTime(System.currentTimeMillis());
		// The simulated location goes to listeners on the GPS provider; draining the looper
		// delivers it and enables Save.
		shadowOf((LocationManager) Application.instance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.findViewById(R.id.save).performClick();

		// A dialog location is written with six decimals per coordinate, latitude first, and the
		// thumbnail's first marker moves to it.
		assertEquals("-33.868800,151.209300", gps.value.toString());
		assertEquals(new LatLng(-33.8688, 151.2093), thumbnail(project).map.getMarkers().get(0).getPosition());

		// Name is set on the point directly, as the other tests do before finishing.
		project.findPoint("Name").setValue(Value.String("Ann"));
		controller.get().findViewById(R.id.finish).performClick();
		Database database = project.getDatabase(Application.instance());
		// The value is reloaded from the database by the session's guid.
		assertEquals("-33.868800,151.209300", database.load(project.session.guid, true, false).get("SiteGPS").toString());
		assertEquals("Ann", DemoSession.listed(project, "Name"));
	}

	@Test
	public void locationPickedOnTheFullMapFillsTheSitePoint() {
		ActivityController<SessionActivity> controller = openLocationPage();
		Project project = ProjectCache.get();

		// Tap the expand button over the thumbnail
		ViewGroup overlay = (ViewGroup) ((ViewGroup) thumbnail(project).getParent()).getChildAt(1);
		((ViewGroup) overlay.getChildAt(0)).getChildAt(0).performClick();
		ShadowActivity session = shadowOf(controller.get());
		// The expand button starts MapViewDisplay for a result, marked with the single-point type
		// GPSPoint.
		Intent expand = session.getNextStartedActivityForResult().intent;
		assertEquals("GPSPoint", expand.getStringExtra("type"));

		MapViewDisplay display = Robolectric.buildActivity(MapViewDisplay.class, expand).setup().get();
		FragmentMapView full = (FragmentMapView) ((ViewGroup) display.findViewById(R.id.mapViewDisplayContainer)).getChildAt(0);
		// A long press on the full map picks the place. Finishing returns it as the activity
		// result, which is handed back to the session by hand.
		full.map.getOnMapLongClickListener().onMapLongClick(new LatLng(-33.9, 151.3));
		display.finish();
		session.receiveResult(expand, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());

		// Unlike a dialog location, the picked place is expected as plain decimals without
		// padding.
		assertEquals("-33.9,151.3", project.findPoint("SiteGPS").value.toString());
		assertEquals(new LatLng(-33.9, 151.3), thumbnail(project).map.getMarkers().get(0).getPosition());
	}

	@Test
	public void southernFixGivesDegreesMinutesAndAlbersCoordinates() throws Exception {
		openLocationPage();
		GPSPoint gps = (GPSPoint) ProjectCache.get().findPoint("SiteGPS");
		// format and setLocation are private, so reflection sets the pattern and feeds the
		// location straight in, without the dialog.
		Field format = GPSPoint.class.getDeclaredField("format");
		format.setAccessible(true);
		format.set(gps, "%lat-raw%,%alb-y%");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-35.25);
		fix.setLongitude(149.125);
		Method setLocation = GPSPoint.class.getDeclaredMethod("setLocation", Location.class);
		setLocation.setAccessible(true);
		setLocation.invoke(gps, fix);
		// -35.25 degrees splits into 35 whole degrees and 0.25 × 60 = 15 minutes, written
		// -3515.0000 with the sign kept; the second part is the Albers y for the same location.
		assertEquals("-3515.0000,-3970432", gps.value.toString());
	}

	private static ActivityController<SessionActivity> openLocationPage() {
		// The provider is enabled before the page opens, so the points find it on when they start.
		shadowOf((LocationManager) Application.instance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return DemoSession.open("Location");
	}

	private static FragmentMapView thumbnail(Project project) {
		MapPoint map = (MapPoint) project.findPoint("SiteMap");
		// The last child of the map point's view is a group whose first child is the map view;
		// that group's sibling at index 1 is the overlay holding the expand button.
		return (FragmentMapView) ((ViewGroup) map.view.getChildAt(map.view.getChildCount() - 1)).getChildAt(0);
	}
}
