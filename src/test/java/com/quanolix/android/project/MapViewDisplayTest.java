/*
 * Opens MapViewDisplay on the demo project's stored sessions and reads back the markers it places,
 * checking that each session with a SiteGPS value becomes one marker titled by its GUID. Sessions
 * are stored straight into the project's database first, then markers builds the same OPEN_PROJECT
 * intent the project list would send, with filter, KML path and type extras, and collects each
 * marker's title and position. A separate test checks that a KML copy which fails part way leaves
 * no file behind.
 */
package com.quanolix.android.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.garlaria.client.extensions.InputStreamExtensions;
import com.google.android.gms.maps.model.Marker;
import com.quanolix.android.Database;
import com.quanolix.android.Session;
import com.quanolix.android.Value;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.garronor.iomobile.mda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The demo project (map.point = SiteGPS) shown as a map, opened the way ProjectListActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewDisplayTest {

	@Test
	public void putsTheSessionsGpsPointsOnTheMap() throws Exception {
		Project project = DemoSession.load();
		Map<String, String> locations = new HashMap<String, String>();
		// Two sessions in different places; each GUID is recorded with its location so the whole
		// marker map can be compared at once.
		for (String location : new String[] { "-31.95,115.86", "-33.87,151.21" }) {
			Session session = new Session(project, "unit");
			session.put("SiteGPS", Value.String(location));
			project.getDatabase(RuntimeEnvironment.getApplication()).store(session, 0);
			locations.put(session.guid.toString(), location);
		}
		assertEquals(locations, markers(project));
	}

	@Test
	public void aKmlCopyThatFailsPartWayLeavesNoFileForTheMap() throws Exception {
		File kml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sites.kml");
		// The stream returns five '<' characters, then throws on the sixth read, so the copy fails
		// after some bytes were already written.
		InputStreamExtensions.writeInputStreamToFile(kml.getPath(), new InputStream() {
			private int left = 5;

			@Override
			public int read() throws IOException {
				if (left-- <= 0)
					throw new IOException("Read error");
				return '<';
			}
		});
		assertFalse(kml.exists());
	}

	@Test
	public void leavesASessionWithoutAFixOffTheMap() throws Exception {
		Project project = DemoSession.load();
		// The session with an empty SiteGPS value must produce no marker, so only the other
		// location remains.
		for (String location : new String[] { "", "-31.95,115.86" }) {
			Session session = new Session(project, "unit");
			session.put("SiteGPS", Value.String(location));
			project.getDatabase(RuntimeEnvironment.getApplication()).store(session, 0);
		}
		assertEquals(Collections.singletonList("-31.95,115.86"), new ArrayList<String>(markers(project).values()));
	}

	/** The markers of the project's map, opened the way ProjectListActivity opens it: title to "lat,lng". */
	private static Map<String, String> markers(Project project) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".OPEN_PROJECT",
				Uri.fromParts("project", project.path, null));
		// Only sessions with ACTIVE status are requested, passed as the status's numeric value in
		// string form.
		intent.putExtra("filterStatus", String.valueOf(Database.SessionStatus.ACTIVE.getVal()));
		intent.putExtra("kmlPath", project.kmlPath());
		intent.putExtra("type", "GPSPoints");
		intent.setClass(RuntimeEnvironment.getApplication(), MapViewDisplay.class);
		MapViewDisplay display = Robolectric.buildActivity(MapViewDisplay.class, intent).setup().get();

		// The map fragment's view is the container's first child, and its map holds the placed
		// markers.
		FragmentMapView mapView = (FragmentMapView) ((ViewGroup) display.findViewById(R.id.mapViewDisplayContainer)).getChildAt(0);
		Map<String, String> shown = new HashMap<String, String>();
		for (Marker marker : mapView.map.getMarkers()) {
			// Each position is written back as "lat,lng" so it can be compared with the stored
			// SiteGPS text, for example -31.95,115.86.
			shown.put(marker.getTitle(), marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		return shown;
	}
}
