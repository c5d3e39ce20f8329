/*
 * A fullscreen map activity that serves three uses, picked by the "type" extra. It can show the
 * project's sessions with search and status filter, a map point's data source, or a GPS tracker's
 * track. onCreate reads the extras, loads and references the project, resolves the point name for
 * MapManager, and embeds a FragmentMapView. reloadView rebuilds the map from the current fields.
 * The update methods change those fields or collect the user's choices in one result intent
 * returned to the caller.
 */
package com.quanolix.android.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garlaria.client.GPSTrackerPoint;
import com.garlaria.client.Template.TemplatePoint;
import com.garlaria.client.singletons.MapManager;
import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Language;
import com.quanolix.android.ProjectCache;
import com.quanolix.android.SessionListBaseActivity;
import com.quanolix.android.SessionListMapViewBaseActivity;

import net.garronor.iomobile.mda.R;

import org.json.JSONArray;

/**
 * Fullscreen map of the project's sessions (type "GPSPoints"), of a MapPoint's source or of a GPS
 * tracker's track. What the user chooses on the map goes back to the MapPoint in the result intent.
 */
public class MapViewDisplay extends SessionListMapViewBaseActivity {

	/**
	 * Type value that selects the session-list mode, with its search bar, status control and
	 * view-mode menu.
	 */
	private static final String TYPE_SESSIONS = "GPSPoints";

	private FragmentMapView mapView;
	private String type;
	private String kmlPath;
	private JSONArray annotations;
	private String existingGpsCoordinates;
	private PolylineOptions polylineOptions;
	private Polyline polyline;
	private String pointName;
	private String sessionGuid;
	/**
	 * One intent collects every choice made on the map; each update sets it again as the result,
	 * so the caller receives all extras added before the screen closes.
	 */
	private final Intent result = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view_display);
		Language.sharedInstance().localiseSubviews(findViewById(android.R.id.content));

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		kmlPath = intent.getStringExtra("kmlPath");
		searchString = intent.getStringExtra("searchString");
		existingGpsCoordinates = intent.getStringExtra("LatLng");
		polylineOptions = intent.getParcelableExtra("polylineOptions");
		// Sessions default to active; filterStatus, when given, is a decimal string of the status
		// number.
		sessionStatusFilter = Database.SessionStatus.ACTIVE;
		if (intent.getStringExtra("filterStatus") != null) {
			sessionStatusFilter = Database.SessionStatus.statusFromInt(Integer.parseInt(intent.getStringExtra("filterStatus")));
		}

		try {
			// Annotations travel under the source point's class name, which is also the type.
			String annotationsJson = intent.getStringExtra(UltraDropPoint.class.getSimpleName());
			// An UltraDrop entry takes precedence over a Template entry when both are present.
			if (annotationsJson == null) {
				annotationsJson = intent.getStringExtra(TemplatePoint.class.getSimpleName());
			}
			if (annotationsJson != null) {
				annotations = new JSONArray(annotationsJson);
			}

			// The project path is the data URI's scheme-specific part; a URI built as
			// Uri.fromParts("project", path, null) yields that path.
			project = ProjectCache.load(this, intent.getData().getSchemeSpecificPart());
			database = project.getDatabase(this);
			project.ref(this);
		} catch (Exception e) {
			Toast.makeText(this, Language.getWithFormat("Project.FailedToOpen", e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String caption = intent.getStringExtra("mapPointCaption");
		setTitle(caption != null ? caption : project.getTitle());
		resolvePointName(intent.getStringExtra("pointName"));
		sessionGuid = intent.getStringExtra("sessionGuid");
		// Without a sessionGuid extra the project's current session is used, if there is one.
		if (sessionGuid == null && project.session != null) {
			sessionGuid = project.session.guid.toString();
		}

		if (TYPE_SESSIONS.equals(type)) {
			prepareSessionListSearchBar();
		} else {
			// The session search and filter controls apply only to the session map.
			findViewById(R.id.mapViewDisplaySessionControls).setVisibility(View.GONE);
		}

		mapView = new FragmentMapView(this, Application.generateViewId(),
				TYPE_SESSIONS.equals(type) ? FragmentMapView.MapViewMode.SessionList : FragmentMapView.MapViewMode.Fullscreen);
		((ViewGroup) findViewById(R.id.mapViewDisplayContainer)).addView(mapView);
		reloadView();
	}

	/**
	 * The intent names the point by its caption, while MapManager keys views by point name.
	 */
	private void resolvePointName(String caption) {
		// The first MapPoint or GPSTrackerPoint whose caption matches wins. With no match
		// pointName stays null, and the screen is never registered with MapManager.
		for (Page page : project.pages) {
			for (Point point : page.points) {
				if ((point instanceof MapPoint || point instanceof GPSTrackerPoint) && point.caption != null && point.caption.equals(caption)) {
					pointName = point.name;
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pointName != null) {
			// The map is registered with MapManager under the same name and session while resumed,
			// and removed again in onPause.
			MapManager.getInstance().setMapView(this, pointName, sessionGuid);
		}
	}

	@Override
	protected void onPause() {
		if (pointName != null) {
			MapManager.getInstance().removeMapView(this, pointName, sessionGuid);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (project != null) {
			// Balances the ref taken in onCreate.
			project.unref(this);
		}
		super.onDestroy();
	}

	@Override
	public void reloadView() {
		if (TYPE_SESSIONS.equals(type)) {
			prepareSessionListSegmentedControl();
		}
		// The map is prepared from the current fields on every reload, so changed filters,
		// coordinates, annotations or search text take effect here.
		mapView.prepareMapView(this, type, kmlPath, sessionStatusFilter, searchString, project, annotations,
				existingGpsCoordinates, project.getVisibleSessionListIdentifiers());
		// Reloading and adding the track happen only once the fragment's map exists.
		if (mapView.map != null) {
			mapView.reloadMapView();
			addSubViewsToMapViewFragment();
		}
	}

	/**
	 * A tracker's track is the one overlay that FragmentMapView leaves to this screen.
	 */
	public void addSubViewsToMapViewFragment() {
		if (polyline != null) {
			// The previous track is removed first so repeated reloads do not stack polylines.
			polyline.remove();
		}
		polyline = (polylineOptions != null) ? mapView.map.addPolyline(polylineOptions) : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (TYPE_SESSIONS.equals(type))
			SessionListBaseActivity.addViewModeItems(this, menu, project);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// View-mode items are handled first; anything else falls through to the base class.
		return SessionListBaseActivity.changeViewForItem(this, item) || super.onOptionsItemSelected(item);
	}

	public void updateFromGpsPointMapView(double latitude, double longitude) {
		// For example, 51.5 and -0.12 give "51.5,-0.12".
		existingGpsCoordinates = String.valueOf(latitude) + "," + String.valueOf(longitude);
		result.putExtra("GPS", existingGpsCoordinates);
		// The result is set, but the screen stays open for further changes.
		setResult(RESULT_OK, result);
	}

	public void updateFromUltradropPointMapView(JSONArray jsonArray) {
		annotations = jsonArray;
		result.putExtra("UltraDrop", jsonArray.toString());
		setResult(RESULT_OK, result);
	}

	public void closeFullscreenMapAndOpenActivityEntry(int index) {
		result.putExtra("openActivityEntry", index);
		setResult(RESULT_OK, result);
		// Unlike the other updates, opening an entry closes the map at once.
		finish();
	}

	public void reloadViewUsingMapPoint(MapPoint mapPoint) {
		if (mapPoint.dataPoint instanceof GPSPoint) {
			// The coordinates are whatever String.valueOf makes of the data point's value.
			existingGpsCoordinates = String.valueOf(mapPoint.dataPoint.value());
		} else if (mapPoint.dataPoint instanceof UltraDropPoint) {
			annotations = new JSONArray(mapPoint.annotationsList);
		} else if (mapPoint.dataPoint instanceof TemplatePoint) {
			annotations = new JSONArray(mapPoint.templatePointPlacemarks);
		} else if (mapPoint.dataPoint instanceof GPSTrackerPoint) {
			polylineOptions = mapPoint.polylineOptions;
		}
		reloadView();
	}

	public void reloadViewUsingGPSTrackerPoint(GPSTrackerPoint trackerPoint) {
		polylineOptions = trackerPoint.getPolylineOptionsFromCoordinates();
		reloadView();
	}
}
