/*
 * Hosts a Google Maps fragment inside a LinearLayout and draws whichever kind of point data the
 * caller set up: one draggable GPS coordinate, a marker per saved session, selectable UltraDrop
 * annotations, template placemarks or a tracker polyline, plus any KML or KMZ overlay. A caller
 * first picks the mode through a prepareMapView overload. The overloads only store fields, and
 * onMapReady later reads them, registers listeners, calls reloadMapView, adds the current-location
 * marker and fits the camera. reloadMapView clears and redraws the markers held in hashOfMarkers,
 * whose insertion order also serves as the placemark index. Taps, long presses and drags send
 * changes back to a MapPoint or a MapViewDisplay context and then redraw. Camera state lives in
 * static fields, so it carries over between instances.
 */
package com.quanolix.android.project;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.kml.KmlLayer;
import com.garlaria.client.GPSTrackerPoint;
import com.garlaria.client.Map.MapPointPlacemarkDetails;
import com.garlaria.client.Template.TemplatePoint;
import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Debug;
import com.quanolix.android.Environment;
import com.quanolix.android.Language;
import com.quanolix.android.SendSessions;
import com.quanolix.android.Session;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.SessionCalendarActivity;
import com.quanolix.android.SmartScrollView;
import com.quanolix.android.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as its own listener for marker clicks, long presses, drags and camera moves, and as the
 * async map callback; onMapReady registers the listeners only when the project is not read-only.
 */
public class FragmentMapView extends LinearLayout implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

	/**
	 * Marker source strings for the current mode, rebuilt by setGpsPoints; the UltraDrop click
	 * handler reads and rewrites this same list, so entries must keep the comma-separated form
	 * their mode uses.
	 */
	public ArrayList<String> locations;
	public GoogleMap map;
	public ScrollableSupportMapFragment mapFragment;
	
	private int resourceId;
	private Context context;
	private MapViewMode mapViewMode;
	
	/**
	 * Static camera state, written by onCameraChange and restored by loadLastLocation, so a new
	 * instance opens where the last map was left; zoom starts at 10 until a camera change is seen.
	 */
	private static float zoomLevel = 10;
	private static float rotation;
	private static float tilt;
	private boolean hasMapFinishedInitialLoad = false;
	/**
	 * Stays null until some instance sees a camera change, and until then loadLastLocation does
	 * nothing.
	 */
	private static LatLng lastLocation;
	/**
	 * Every marker this view draws, keyed by the map's marker id; LinkedHashMap keeps insertion
	 * order, which clickedTemplatePointMarkerOnMapPointView turns into a placemark index, and
	 * clearGpsMarkers empties it on each reload.
	 */
	private LinkedHashMap<String, Marker> hashOfMarkers = new LinkedHashMap<String, Marker>();
	private MapViewDisplay mapViewDisplay;
	private MapPoint mapPoint;
	/**
	 * Annotation entries for UltraDrop or template modes; each element's string form becomes one
	 * entry in locations.
	 */
	private JSONArray annotationsListAsJson;
	/**
	 * Scratch list reused by the UltraDrop toggle and cleared at the start of each confirmation.
	 */
	private ArrayList<String> updatedList = new ArrayList<String>();
	private Project project;
	/**
	 * Set after the first KML attempt whether it worked, failed or had no path, so reloads never
	 * add the overlay twice.
	 */
	private boolean hasProcessedKML = false;
	/**
	 * Mode string tested by the isMapFor checks, e.g. "GPSPoint", "GPSPoints", "UltraDropList" or
	 * a data point's simple class name; "None" matches none of them.
	 */
	private String type = "";
	/**
	 * The single coordinate as "latitude,longitude" when no MapPoint is set; null or empty means
	 * no point has been placed, the only case in which a long press adds one.
	 */
	private String existingGpsPointCoordinates;
	/**
	 * Path to a .kml file or to an archive; processKML replaces it with the path of the extracted
	 * .kml.
	 */
	private String kmlArchivePath = null;
	private String kmlFilePath = null;
	private Database.SessionStatus sessionStatusFilter;
	private String sessionListSearchString;
	private ArrayList<String> invalidLocations;
	/**
	 * Static, so customTitle sees whatever the last prepareMapView call or session marker click
	 * stored; entries are annotation names or the special _DATE and _TIME columns.
	 */
	private static String[] visibleSessionListColumns;
	private String sessionView;
	private ArrayList<String> trackerCoordinatesList; 
	

	/**
	 * Ordinals 0 to 3 are the positions of the comma-separated parts of an UltraDrop entry, e.g.
	 * "A,51.5,-0.1,1" gives title A, latitude 51.5, longitude -0.1 and a selected flag.
	 */
	private enum AnnotationInformationIndex {
		Title, Latitude, Longitude, IsSelected;
	}

	/**
	 * The constant's name becomes the title of the single GPS marker.
	 */
	public enum GpsPointQuantity {
		GPSPoint, GPSPoints;

	}

	/**
	 * Minimised gives the view half the screen height; SessionList also lets
	 * processInvalidLocations warn when no session has a coordinate.
	 */
	public enum MapViewMode {
		Minimised, Fullscreen, SessionList;
	}

	/**
	 * Filled by getGPSPointsLocationsFromDatabase: entries with a coordinate and entries without,
	 * each followed by the session UUID.
	 */
	public static class LocationLists {
		ArrayList<String> ValidLocations;
		ArrayList<String> InvalidLocations;
		LocationLists () {
			ValidLocations = new ArrayList<String>();
			InvalidLocations = new ArrayList<String>();
		}
	}

	/**
	 * The context must be a FragmentActivity, as the cast below requires; the map fragment goes
	 * into the container whose id is resourceId, which this view first takes as its own id.
	 */
	public FragmentMapView(Context context, int resourceId, MapViewMode mapViewMode) {
		super(context);
		setId(resourceId);
		this.context = context;
		this.resourceId = resourceId;
		this.mapViewMode = mapViewMode;

		// Minimised maps fill the width and take half the display height; other modes set no
		// layout params here.
		if(mapViewMode == MapViewMode.Minimised) {
			int screenHeight = Application.getDisplayMetrics().heightPixels;
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 2));
		}

		FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		mapFragment = ScrollableSupportMapFragment.newInstance();
		// onMapReady arrives asynchronously and reads project, type and the other fields that
		// prepareMapView stores, so a prepareMapView overload has to be called before the map
		// becomes ready.
		mapFragment.getMapAsync(this);
		fragmentTransaction.add(resourceId, mapFragment);
		fragmentTransaction.commit();
		
		try {
			// Initialises the Maps SDK so BitmapDescriptorFactory can be used; a failure is only
			// printed.
			MapsInitializer.initialize(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the mode from the data point's simple class name and, for UltraDrop or template
	 * points, wraps their annotation or placemark list in a JSONArray; with no data point the mode
	 * stays "None" and nothing is drawn. The search string is passed on as null.
	 */
	public void prepareMapView(MapPoint mapPoint, Database.SessionStatus filterStatus, Project project) {
		
		type = "None";

		this.mapPoint = mapPoint;
		this.kmlArchivePath = mapPoint.kmlPath;
		this.project = project;

		if (this.mapPoint.dataPoint != null) {
			type = this.mapPoint.dataPoint.getClass().getSimpleName();
			if (type.equals(UltraDropPoint.class.getSimpleName())) {
				annotationsListAsJson = new JSONArray(this.mapPoint.annotationsList);
			}
			else if (type.equals(TemplatePoint.class.getSimpleName())) {
				annotationsListAsJson = new JSONArray(this.mapPoint.templatePointPlacemarks);
			}
		}
		
		prepareMapView(type, kmlArchivePath, filterStatus, null);
	}

	/**
	 * Used by a MapViewDisplay: keeps the display and the supplied annotations, coordinate and
	 * column list, then funnels into the four-argument overload.
	 */
	public void prepareMapView(MapViewDisplay mapViewDisplay,
			String type, String kmlArchivePath, Database.SessionStatus filterStatus,
			String searchString, Project project, JSONArray mAnnotationsListAsJson, 
			String _existingGpsPointCoordinates, String[] _visibleSessionListColumns) {

		this.mapViewDisplay = mapViewDisplay;
		this.type = type;
		this.kmlArchivePath = kmlArchivePath;
		this.project = project;
		visibleSessionListColumns = _visibleSessionListColumns;
		
		annotationsListAsJson = mAnnotationsListAsJson;
		existingGpsPointCoordinates = _existingGpsPointCoordinates;
	
		prepareMapView(this.type , kmlArchivePath, filterStatus, searchString);
	   
	}

	/**
	 * Every overload ends here; it only records the mode and filters, and drawing waits for
	 * onMapReady or reloadMapView.
	 */
	public void prepareMapView(String type, String kmlArchivePath,Database.SessionStatus filterStatus,final String searchString) {
		

		this.type = type;
		this.kmlArchivePath = kmlArchivePath;
		this.sessionStatusFilter = filterStatus;
		this.sessionListSearchString = searchString;
		
		sessionView = type;
	}
	

	/**
	 * Runs once the fragment's map exists. Order matters: reloadMapView clears all tracked
	 * markers, so the current-location marker is added after it to survive; the sub views come
	 * next, and resetMapZoomRegion runs last so it fits every marker just drawn and overrides the
	 * camera loadLastLocation restored.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		if (map != null) {

			// Read-only projects get a view-only map with no click, long-press, drag or camera
			// listeners and no my-location layer, so their camera state is not saved either.
			if (project.readOnly == false) {
				map.setOnMarkerClickListener(this);
				map.setOnMapLongClickListener(this);
				map.setOnMarkerDragListener(this);
				map.setOnCameraChangeListener(this);
				map.setMyLocationEnabled(true);
			}

			reloadMapView();

			markCurrentLocation();

			if (mapViewDisplay != null) {
				mapViewDisplay.addSubViewsToMapViewFragment();
			} else if (mapPoint != null) {
				mapPoint.addSubViewsToMapViewFragment();
			}

			resetMapZoomRegion();
		}

		// Inside a SessionActivity the map sits in a scroll view; each touch on the fragment stops
		// that scroll view from taking the gesture, so dragging pans the map instead of the page.
		// Elsewhere a no-op listener is set.
		if (context instanceof SessionActivity) {
			final SessionActivity sessionActivity = (SessionActivity) context;
			final SmartScrollView scrollView = (SmartScrollView) sessionActivity.findViewById(sessionActivity.currentView.scrollViewResourceId);
			mapFragment.setListener(new ScrollableSupportMapFragment.OnTouchListener() {
				@Override
				public void onTouch() {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
			});
		} else {
			mapFragment.setListener(new ScrollableSupportMapFragment.OnTouchListener() {
				@Override
				public void onTouch() {
				}
			});
		}

		hasMapFinishedInitialLoad  = true;
	}

	/**
	 * In single GPS mode a long press places the point only when none exists yet, and an existing
	 * point is moved by dragging instead. In template mode the press goes to the MapPoint; all
	 * other modes ignore it.
	 */
	@Override
	public void onMapLongClick(LatLng point) {

		//if there is an existing coordinate and you're trying to change it, just return
		if (isMapForGPSPoint()) {

			String existingCoordinate = existingGpsPointCoordinates; 

			if (mapPoint != null) {

				// With a MapPoint, the data point's value is used instead of the cached string.
				existingCoordinate = mapPoint.dataPoint.value.toString();
			}

			if (existingCoordinate != null && existingCoordinate.length() != 0){
				return;
			}

			double latitude = point.latitude;
			double longitude = point.longitude;

			//update singular gps point
			//use gpspoint method (updateFromGpsPointMapView)
			if (mapPoint != null) {
				// The MapPoint keeps its own value, while the MapViewDisplay branch also caches
				// "lat,lon", e.g. "51.5,-0.12", so the reload below can draw it.
				mapPoint.updateFromGpsPointMapView(latitude, longitude);
			} else if (context instanceof MapViewDisplay) {
				((MapViewDisplay) context).updateFromGpsPointMapView(latitude, longitude);
				existingGpsPointCoordinates = String.valueOf(latitude) + "," +  String.valueOf(longitude);
			}

			// Redraws from the new coordinate; this also removes the current-location marker,
			// though not its accuracy circle.
			reloadMapView();	
		} else if (isMapForTemplatePoint()) {
			if (mapPoint != null) {
				mapPoint.handleLongPress(point);
			}
		}
	}

	/**
	 * Returning false for the current-location marker lets the map run its default click handling;
	 * every other click returns true, consuming it, after dispatching by mode. Exceptions from the
	 * handlers are logged instead of thrown back into the map.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.getTitle() != null && marker.getTitle().equals("Your Current Location")) {
			return false;
		}
			try{
				if (isMapForMultipleGPSPoints()) {
					clickedMarkerOnSessionListView(marker);
				} else if (isMapForUltradropPoint()) {
					clickedMarkerOnMapPointView(marker);
				} else if (isMapForTemplatePoint()) {
					clickedTemplatePointMarkerOnMapPointView(marker);
				}
			} catch(Exception e){
					Debug.log(e.getMessage());
			}
		return true;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	/**
	 * Only the single GPS marker is draggable. On release its position is stored through the
	 * MapPoint or the MapViewDisplay, and the redraw recreates the marker from the stored value.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		
		if (isMapForGPSPoint() == true) {

			double latitude = marker.getPosition().latitude;
			double longitude = marker.getPosition().longitude;

			clearGpsMarkers();

			//update singular gps point
			//use gpspoint method (updateFromGpsPointMapView)
			if (mapPoint != null) {
				mapPoint.updateFromGpsPointMapView(latitude, longitude);
			} else if (context instanceof MapViewDisplay) {
				((MapViewDisplay) context).updateFromGpsPointMapView(latitude, longitude);
				existingGpsPointCoordinates = String.valueOf(latitude) + "," +  String.valueOf(longitude);
			}

			reloadMapView();
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	/**
	 * Fires on each camera move once listeners are registered, saving target, zoom, bearing and
	 * tilt into the static fields.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
			zoomLevel = position.zoom;
			rotation = position.bearing;
			tilt = position.tilt;
			lastLocation = position.target;
	}

	/**
	 * Markers come first so locations and invalidLocations are current for the alerts, then the
	 * saved camera, then the one-time KML overlay.
	 */
	public void reloadMapView() {
		//method called for both  sessionsListView (single and multiple) 
		//and mapPoint view for all types (templatePoint, ultradrop and gpsPoint)
		setGpsPoints();
		processInvalidLocations();
		loadLastLocation();
		attemptToProcessKML();
	}

	/**
	 * Sets the zoom region that zooms to show the extents of the added markers
	 */
	public void resetMapZoomRegion() {

		// With no markers, the camera stays where loadLastLocation put it.
		if (hashOfMarkers == null || hashOfMarkers.size() <= 0) {
			return;
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// For example, with the current-location marker and two session markers the bounds cover
		// only the two sessions; with the current-location marker alone the camera frames just
		// that one point.
		for (Marker marker : hashOfMarkers.values()) {

			//exclude user location marker if other markers exist
			if (marker.getTitle().equalsIgnoreCase("Your Current Location")){
				//include user location marker if there are no other gps point markers
				if (hashOfMarkers.size() == 1) {
					builder.include(marker.getPosition());
				}
			} else {
				builder.include(marker.getPosition());
			}
		}

		final LatLngBounds bounds = builder.build();
		 
		try {
			// Padding is 40 pixels on each side. A bounds update throws while the map has not been
			// laid out yet, so a failure is retried once, 100 ms later, on a new Handler.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
		} catch (Exception e) {
			
			//retry after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
				}
			}, 100);
		}

	}
	
	/*
	 * sets the gps points for either mapPoint/mapViewDisplay or sessionListView
	 */
	private void setGpsPoints(){

		// Clearing first makes each reload start from an empty marker set, the current-location
		// marker included.
		clearGpsMarkers();
		
		if (isMapForGPSPoint()) {
			String existingCoordinate = existingGpsPointCoordinates;

			if (mapPoint != null) {
				//map point
				existingCoordinate = mapPoint.dataPoint.value.toString();
			}

			// An empty value leaves the map with no GPS marker, which is what lets the next long
			// press place one.
			if (existingCoordinate != null && existingCoordinate.length() > 0) {
				//use gpspoint method (setLocationGPS)
				setLocationGPS(existingCoordinate, GpsPointQuantity.GPSPoint);
			}

		} else if (isMapForMultipleGPSPoints()) {
			// Sessions with no coordinate go to invalidLocations for processInvalidLocations;
			// valid entries look like "51.5,-0.12,<session uuid>".
			LocationLists list  = getGPSPointsLocationsFromDatabase();
			locations = list.ValidLocations;
			invalidLocations = list.InvalidLocations;
			if (locations.size() > 0) {
				//use gpspoint method (setLocationsGPS)
				setLocationsGPS(locations);
			}
		} else if (isMapForUltradropPoint()) {
			// Each JSON element's string form becomes one entry; a failure part-way keeps the
			// entries read so far.
			locations = new ArrayList<String>(); 
			
			try {
				for (int i = 0; i < annotationsListAsJson.length(); i++) {
					locations.add(annotationsListAsJson.get(i).toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(locations.size()> 0){
				//use ultradrop point method
				setLocation(locations);
			}
		} else if (isMapForGPSTrackerPoint()) {

			// The tracker path is not added to hashOfMarkers, so clearGpsMarkers does not remove
			// it and resetMapZoomRegion does not fit it.
			if (mapPoint != null && mapPoint.polylineOptions != null) {
				map.addPolyline(mapPoint.polylineOptions);
			}
			
		 } else if (isMapForTemplatePoint()) {
			 // Template placemarks follow the UltraDrop path; setLocation picks the parsing by
			 // type.
			 locations = new ArrayList<String>(); 
			 
			 try {
				 for (int i = 0; i < annotationsListAsJson.length(); i++) {
						locations.add(annotationsListAsJson.get(i).toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			 
			 if(locations.size() > 0){
				 //use ultradropPoint Method
				 setLocation(locations);
			 }
			}
	}
	
	/*
	 * processes any invalid locations that cannot be applied to google map markers
	 * as they were not in valid coordinate format when searching the database
	 * 
	 * shown on the session list map view.
	 */
	private void processInvalidLocations(){
		// The invalid-sessions alert takes precedence; the no-sessions alert appears only in
		// SessionList mode and only when no entry had a coordinate.
		if ((invalidLocations != null) && (invalidLocations.size() > 0)){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Language.get("SessionList.SendInvalidSessionsTitle"));
			builder.setMessage(Language.get("SessionList.InvalidSessionsMessage"));
			builder.setPositiveButton(Language.get("Buttons.Close"), null);
			builder.show();
		} else {
			if (((locations == null) || (locations.size() == 0)) && (mapViewMode == MapViewMode.SessionList)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(Language.get("SessionList.ViewAsMapNoSessionsTitle"));
				builder.setMessage(Language.get("SessionList.ViewAsMapNoSessionsMessage"));
				builder.setPositiveButton(Language.get("Buttons.Close"), null);
				builder.show();
			}

		}
	}
	
	/**
	 * Restores the static camera; in onMapReady resetMapZoomRegion overrides it whenever markers
	 * exist.
	 */
	private void loadLastLocation(){
		if (lastLocation != null){
			CameraPosition cameraPosition = new CameraPosition.Builder().target(lastLocation).zoom(zoomLevel).bearing(rotation).tilt(tilt).build();
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Clears the Markers and empties the hashOfMarkers dictionary
	 */
	private void clearGpsMarkers() {
		// Removes each marker from the map before emptying the dictionary so the two stay in step;
		// circles, polylines and KML layers are not tracked and stay.
		for (String key : hashOfMarkers.keySet()) {
			hashOfMarkers.get(key).remove();
		}
		hashOfMarkers.clear();
	}

	/**
	 * Places a marker at the last known location, if any; no location updates are requested, so it
	 * is a one-off snapshot.
	 */
	private void markCurrentLocation() {

		Location location = null;
		// Getting LocationManager object from System Service LOCATION_SERVICE
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Coarse accuracy is enough, and passing false to getBestProvider lets it pick a provider
		// even if disabled; getLastKnownLocation may then return null, and nothing is drawn.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// Getting the name of the best provider
		String provider = locationManager.getBestProvider(criteria, false);

		// Getting the last known location from that provider
		location = locationManager.getLastKnownLocation(provider);
		if (location != null) { 
			LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());

			// Hue 60 (yellow) sets it apart from the green and red data markers; its title is the
			// string that onMarkerClick and resetMapZoomRegion test for.
			Marker marker = map.addMarker(new MarkerOptions().position(myLocation).title("Your Current Location").icon(BitmapDescriptorFactory.defaultMarker(60)));
			hashOfMarkers.put(marker.getId(), marker);
			// The circle radius is the fix accuracy in metres, drawn in partly transparent ARGB
			// colours; unlike the marker it is not tracked, so reloads leave it in place.
			map.addCircle(new CircleOptions().center(myLocation).radius(location.getAccuracy()).strokeColor(Color.parseColor("#75999999")).strokeWidth(2).fillColor(Color.parseColor("#7535A4E8")));

			CameraPosition cameraPosition = new CameraPosition.Builder().target(myLocation).zoom(zoomLevel).bearing(rotation).tilt(tilt).build();

		}

	}
	
	private void setLocationGPS(String locationGPS) {
		this.setLocationGPS(locationGPS, null);
	}
	
	/**
	 * Expects "latitude,longitude"; parts after the second are ignored, and fewer than two parts
	 * or non-numeric text throw. For "51.5,-0.12" the marker sits at (51.5, -0.12), titled
	 * GPSPoint when setGpsPoints calls it.
	 */
	private void setLocationGPS(String locationGPS, GpsPointQuantity gpsPointIdentifier) {
		String markerTitle = gpsPointIdentifier != null ? gpsPointIdentifier.toString() : null;
		locationGPS = locationGPS.replace("\u00ef\u00bf\u00bd", "");
		String[] locationCoordinates = locationGPS.split(",");
		LatLng location = new LatLng(Double.valueOf(locationCoordinates[0]),Double.valueOf(locationCoordinates[1]));

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(location);

		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		// Draggable so onMarkerDragEnd can move it; no other marker this view creates is
		// draggable.
		markerOptions.draggable(true);
		if (markerTitle != null) {
			markerOptions.title(markerTitle.toString());
		}
		Marker marker = map.addMarker(markerOptions);

		hashOfMarkers.put(marker.getId(), marker);
	}

	/**
	 * Places markers on the map where a gps location is present on the annotation list
	 * 
	 * @param locations
	 */
	private void setLocationsGPS(ArrayList<String> locations) {
		// Entries come from getGPSPointsLocationsFromDatabase as "lat,lon,uuid"; the UUID becomes
		// the title, which clickedMarkerOnSessionListView reads back as the session id. Entries
		// with an empty latitude or longitude are skipped.
		if (locations.size() > 0){
			for (String location : locations) {

				String[] coordinates = location.split(",");
				String latitude = coordinates[0];
				String longitude = coordinates[1];
				String title = coordinates[2];

				if (latitude.length() > 0 && longitude.length() > 0){

					LatLng gpsCoordinate = new LatLng(Double.valueOf(latitude),Double.valueOf(longitude));

					Marker marker = map.addMarker(new MarkerOptions().position(gpsCoordinate).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)).draggable(false).title(title));

					hashOfMarkers.put(marker.getId(), marker);

				}
			}
		}
	}

	/**
	 * Places markers on the map where a gps location is present on the annotation list
	 * 
	 * @param points
	 */
	public void setLocation(ArrayList<String> points) {
		// UltraDrop entries are parsed by the AnnotationInformationIndex positions; a malformed
		// entry, such as one with only three parts, throws inside the try and is skipped without a
		// marker.
		for (String point : points) {
			if (type.equals(UltraDropPoint.class.getSimpleName())){
				String[] coordinates = point.split(",");
				double latitude, longitude;
				String title = null;
				boolean isSelected = false;
				try {
					title = coordinates[AnnotationInformationIndex.Title.ordinal()];
					latitude = Double.valueOf(coordinates[AnnotationInformationIndex.Latitude.ordinal()]);
					longitude = Double.valueOf(coordinates[AnnotationInformationIndex.Longitude.ordinal()]);
					// Only "1" marks a selection; "0" or any other text is drawn unselected.
					isSelected = coordinates[AnnotationInformationIndex.IsSelected.ordinal()].equals("1");

					LatLng gpsCoordinate = new LatLng(latitude, longitude);
					MarkerOptions markerOptions = getMarkerOptions(title, gpsCoordinate, isSelected);
					Marker marker = map.addMarker(markerOptions);
					hashOfMarkers.put(marker.getId(), marker);
				} catch (Exception e) {
					continue;
				}

			} else if (type.equals(TemplatePoint.class.getSimpleName())) {
				// Template entries are parsed by MapPointPlacemarkDetails and always drawn
				// unselected; the order they are added here is the index passed back when a
				// placemark is opened.
				MapPointPlacemarkDetails mapPointPlacemarkDetails = new MapPointPlacemarkDetails(point);
				String title = mapPointPlacemarkDetails.title;
				double latitude = mapPointPlacemarkDetails.latitude;
				double longitude = mapPointPlacemarkDetails.longitude;
				
				LatLng gpsCoordinate = new LatLng(latitude, longitude);
				MarkerOptions markerOptions = getMarkerOptions(title, gpsCoordinate, false);
				Marker marker = map.addMarker(markerOptions);
				hashOfMarkers.put(marker.getId(), marker);
			}
		}
	}	

	/**
	 * Selected markers use hue 0 (red), others hue 120 (green), the same icons the UltraDrop
	 * toggle sets.
	 */
	private MarkerOptions getMarkerOptions(String title, LatLng gpsCoordinate, boolean isSelected) {
		BitmapDescriptor bitmapDescriptor = isSelected ? BitmapDescriptorFactory.defaultMarker(0) : BitmapDescriptorFactory.defaultMarker(120);
		return new MarkerOptions().position(gpsCoordinate).title(title).icon(bitmapDescriptor);
	}

	/**
	 * Returns the GPS Point locations from the Database
	 * 
	 * @return
	 */
	private LocationLists getGPSPointsLocationsFromDatabase() {
		LocationLists locationLists = new LocationLists();
		// The project property map.point names the session field holding the coordinate; without
		// it both lists stay empty and no session is drawn.
		Value mapPointValue = project.getProperty("map.point");
		if (mapPointValue == null) {
			return locationLists;
		}
		String mapPointName = mapPointValue.getString();

		// Filtered by the status and search string stored by prepareMapView; column 1 holds the
		// session UUID.
		Cursor cursor = project.getDatabase(context).enumerateBySessionStatusWithSearchString(sessionStatusFilter, sessionListSearchString);

		while (cursor.moveToNext()) {
			
			String sessionUUID = cursor.getString(1);
			UUID uuid = UUID.fromString(sessionUUID);
			Session view = project.getDatabase(context).load(uuid, true, false);
	
			String gpsString;
			
			gpsString = view.get(mapPointName).getString();
			
			// A null or empty gpsString (no fix) goes to the invalid list, which is not put on the map.
			String gpsWithSessionUUID = gpsString  +"," + sessionUUID;
			
			if (gpsString == null || gpsString.length() == 0) {
				locationLists.InvalidLocations.add(gpsWithSessionUUID);
			} else {
				locationLists.ValidLocations.add(gpsWithSessionUUID);
			}
		}
		cursor.close();
		return locationLists;
	}

	/**
	 * Method to call when you click on a specific gps point cluster
	 * 
	 * @param marker
	 *            click on point
	 */
	private void clickedMarkerOnSessionListView(final Marker marker) throws Exception {
		
		// The marker title is the session UUID set by setLocationsGPS. A dialog headed by
		// customTitle offers Send, Open/Edit, Duplicate, Delete and Cancel, handled by positions 0
		// to 4.
		final String guid = marker.getTitle();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		
		Database database = project.getDatabase(context);
		final Cursor cursor = database.enumerateCursorByUUID(sessionStatusFilter, guid);
	
		// Refreshes the static column list from the project before customTitle reads it.
		visibleSessionListColumns = project.getVisibleSessionListIdentifiers();
		
		// set alert dialog title to display custom title details
		final TextView titleTextView = new TextView(context);
		titleTextView.setText(customTitle(cursor));
		builder.setCustomTitle(titleTextView);

		final String[] options = { "Send", "Open/Edit", "Duplicate", "Delete", "Cancel" };

		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // Send

					final ArrayList<UUID> sessionUUIDs = new ArrayList<UUID>();
					sessionUUIDs.add(UUID.fromString(guid));
					try {

						// Sends only this one session; failures are logged.
						new SendSessions(null, context, null, sessionStatusFilter).doSendSessions(sessionUUIDs, project, null);
					} catch (Exception e) {
						Debug.log("Exception occurred when sending sessions: " + e.getLocalizedMessage());
					}
					break;

				case 1: // Open/Edit
					// Open and Duplicate start SessionActivity with an action built from the
					// package name and a project: URI carrying the project path and UUID, plus the
					// status filter as a string extra.
					Intent openIntent = new Intent(Application.instance().getPackageName() + ".OPEN_SESSION", Uri.fromParts("project", project.path, guid));
					openIntent.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
					openIntent.setClass(context, SessionActivity.class);
					context.startActivity(openIntent);
					break;

				case 2: // Duplicate
					Intent duplicateIntent = new Intent(Application.instance().getPackageName() + ".DUPLICATE_SESSION", Uri.fromParts("project", project.path, guid));
					duplicateIntent.putExtra("filterStatus", String.valueOf(sessionStatusFilter.getVal()));
					duplicateIntent.setClass(context, SessionActivity.class);
					context.startActivity(duplicateIntent);
					break;

				case 3: // Delete

					// Removal takes both the numeric session id and the UUID, passed as parallel
					// collections from a one-entry map; then the marker is removed and the
					// context, which must be a MapViewDisplay here, reloads.
					long sessionId = project.database.getSessionId(UUID.fromString(guid));

					LinkedHashMap<Long, UUID> sessions = new LinkedHashMap<Long, UUID>();
					sessions.put(sessionId, UUID.fromString(guid));

				    SessionRemover.Remove(project, context, sessionStatusFilter, sessions.keySet(), sessions.values(), null);

					marker.remove();
					
					MapViewDisplay mapView = ((MapViewDisplay) context);
					mapView.reloadView();

					break;

				case 4: // Cancel
				default:
					break;
				}
			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds a multi-line dialog title from the cursor's first row, one "Column: value" line per
	 * visible column. With columns _DATE and Depth and annotations containing <(<Depth>>=<<5>)>,
	 * the result is a Date line followed by "Depth: 5".
	 */
	public String customTitle(Cursor c)
	{
		String title = "";
		Date currDate = null;
		Date startDate = null;

		// GregorianCalendar months start at 0, so 2 - 1 gives February and the cutoff is 1
		// February 1900.
		currDate = new GregorianCalendar(1900, 2 - 1, 1).getTime();

		c.moveToFirst();

		// use the date in column 4, or the one in column 3 if it lies before 1900
		try {
			startDate = Database.timeFormat.parse(c.getString(4));

			if (startDate.compareTo(currDate) < 0)
			{
				startDate = Database.timeFormat.parse(c.getString(3));
			}

		} catch (ParseException e) {

			// An unparsable date falls back to the current time.
			startDate = new Date();
		}

		// loaded from column 5 the first time it is needed
		String annotations = null; 

		for (int i = 0; i < visibleSessionListColumns.length; i++) {

			String fieldValue = visibleSessionListColumns[i];

			String visibleSessionListColumn = visibleSessionListColumns[i];

			fieldValue = "";

			// _DATE and _TIME are formatted from the session date and relabelled Date and Time;
			// any other name is looked up in the annotations string.
			if ("_DATE".equals(visibleSessionListColumn)) {

				// formats the session date
				fieldValue = SessionCalendarActivity.dateFormat.format(startDate);

				visibleSessionListColumn = "Date";

			} else if ("_TIME".equals(visibleSessionListColumn)) {

				// formats the session time
				fieldValue = SessionCalendarActivity.timeFormat.format(startDate);

				visibleSessionListColumn = "Time";

			} else {

				// insures that data is not reloaded when set to annotations
				if (annotations == null) {
					annotations = c.getString(5);
				}

				// searches for annotation column that matches block visibleSessionListColumns
				String startString = "<(<" + visibleSessionListColumn + ">>=<<";
				int i0 = annotations.indexOf(startString);

				if (i0 >= 0) {

					// start of the field value
					int start = i0 + startString.length();

					// endString contains begin of next field
					String endString = ">)>";
					int j = annotations.indexOf(endString, start);

					if (j >= start) {
						// sets fieldValue to start and ending value ( inbetween )
						fieldValue = annotations.substring(start, j);
					}
				}
				if (fieldValue.length() == 0) {
					fieldValue = "";
				}
			}
			// appends a line with the column name and its value
			title = title + visibleSessionListColumn + ": " + fieldValue + "\n";
		}

		return title;

	}

	/**
	 * Lets the user toggle the selection of an UltraDrop marker
	 * 
	 * @param marker
	 *            click on point
	 */
	private void clickedMarkerOnMapPointView(final Marker marker) {
		// Offers to flip the selection flag of the UltraDrop entries whose trimmed title matches
		// the marker's. The button reads Select when the flag is "0" and Unselect otherwise;
		// nothing changes until it is pressed.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(marker.getTitle());

		final String selectedMessage = "Select";
		final String unselectedMessage = "Unselect";

		final AlertDialog alert = builder.create();

		String buttonText = selectedMessage;
		// This pass edits only the split copies, so it picks the button text and leaves locations
		// unchanged.
		for (String annotation : locations) {

			String[] split = annotation.split(",");

			if (marker.getTitle().trim().equals(split[0].trim()))
			{
				if (split[3].equals("0")) {
					split[3] = "1";
					builder.setMessage(selectedMessage);
					buttonText = selectedMessage;
				} else {
					split[3] = "0";
					builder.setMessage(unselectedMessage);
					buttonText = unselectedMessage;
				}
			}
		}

		alert.setButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updatedList.clear();
				// On confirm every entry is rebuilt and the matching ones toggled, e.g.
				// "A,51.5,-0.1,0" becomes "A,51.5,-0.1,1" with a red icon; every entry sharing
				// that title flips, not just the first.
				for (String annotation : locations) {

					String[] split = annotation.split(",");

					if (marker.getTitle().trim().equals(split[0].trim())) {
						if (split[3].equals("0")) {
							split[3] = "1";
							marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						} else {
							split[3] = "0";
							marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						}
					}
					updatedList.add(StringUtils.join(split, ","));

				}

				// locations takes the rebuilt list so a second click sees the new flag, and the
				// full list goes back as JSON to the MapPoint or MapViewDisplay.
				locations.clear();
				locations.addAll(updatedList);


				if (mapPoint != null) {
					mapPoint.updateFromUltradropPointMapView(new JSONArray(updatedList));
				} else if (context instanceof MapViewDisplay) {
					((MapViewDisplay) context).updateFromUltradropPointMapView(new JSONArray(updatedList));
				}
			}
		});

		// setButton and setButton2 set the dialog's positive and negative buttons.
		alert.setButton2("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				alert.dismiss();
			}
		});

		alert.show();

	}

	/**
	 * When you tap a TemplatePoint marker on a Map Point it opens the TemplatePoint screen to a specific record
	 */
	private void clickedTemplatePointMarkerOnMapPointView(final Marker marker) {
		// Opens the record behind a placemark marker, found by the marker's position among the
		// tracked markers.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(marker.getTitle());

		final AlertDialog alert = builder.create();

		alert.setButton(Language.get("Buttons.Open"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Walks the marker ids in insertion order to find this marker's position, e.g. the
				// third placemark drawn gives 2; if the id is absent the index ends equal to the
				// marker count.
				Iterator<String> itr = hashOfMarkers.keySet().iterator();
				int index  =0;
				while(index < hashOfMarkers.keySet().size()){
					if (itr.next().equals(marker.getId())){
						break;
					}
					++index;
				}
				
				if (mapPoint != null) {
					mapPoint.onTapMarkerWithIndex(index);
				} else if (context instanceof MapViewDisplay) {
					((MapViewDisplay) context).closeFullscreenMapAndOpenActivityEntry(index);
				}
			}
		});
		

		alert.setButton2(Language.get("Buttons.Close"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				alert.dismiss();
			}
		});

		alert.show();

	}


	/**
	 * Checks to see if the current view of the map is the GPS Point
	 * 
	 * @return
	 */
	private boolean isMapForGPSPoint(){
		return type.equals(GPSPoint.class.getSimpleName()) || type.equals("GPSPoint");
	}
	
	
	/**
	 * Checks to see if the current view of the map are multiple GPS Points
	 * 
	 * @return
	 */
	private boolean isMapForMultipleGPSPoints(){
		return type.equals(GPSPoint.class.getSimpleName() + "s") || type.equals("GPSPoints");
	}

	/**
	 * Checks to see if the current view of the map is the ultraDrop mapPoint
	 */
	private boolean isMapForUltradropPoint(){
		return type.equals(UltraDropPoint.class.getSimpleName()) || type.equals("UltraDropList");
	}
	
	/**
	 * Checks to see if the current view of the map is the GPS Tracker Point
	 */
	private boolean isMapForGPSTrackerPoint(){
		return type.equals(GPSTrackerPoint.class.getSimpleName());
	}
	
	/**
	 * Checks to see if the current view of the map is the Template Point
	 */
	private boolean isMapForTemplatePoint(){
		return type.equals(TemplatePoint.class.getSimpleName());
	}


	/**
	 * Called on every reload but acts once per instance; any exception from processKML, including
	 * one from an archive with no .kml entry, shows an alert instead of stopping the reload.
	 */
	private void attemptToProcessKML(){
		//Only processes KML ONCE even if map is resized etc.
		if(!hasProcessedKML){
			if(kmlArchivePath != null) {

				try {
					processKML(kmlArchivePath);
				} catch (Exception e) {
					showAlertForFailureToProcessKML();
				}
			}
			hasProcessedKML = true;
		}

	}

	private void showAlertForFailureToProcessKML() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Language.get("MapPoint.AlertFailedToProcessKMLTitle"));
		builder.setMessage(Language.get("MapPoint.AlertFailedToProcessKMLMessage"));
		builder.setPositiveButton(Language.get("Buttons.Close"), null);
		builder.show();

	}

	/**
	 * Processes the KML data to be displayed on the Map
	 * 
	 * @param data
	 *            path to a KML file or to an archive containing one
	 * @throws Exception 
	 */
	private void processKML(String data) throws Exception {

		// A path ending in .kml, in any letter case, is read directly; any other path is treated
		// as a zip archive and replaced by the path of the .kml extracted from it.
		kmlArchivePath = data;
		
		boolean isKML = (FilenameUtils.getExtension(kmlArchivePath).equalsIgnoreCase("kml"));
		
		//get kmlArchivePath if kmz
		if (isKML == false) {
			kmlArchivePath = unzipKmlArchive(kmlArchivePath);
		}
		
		// From API 14 the maps-utils KmlLayer parses and draws the whole file; older versions only
		// get ground overlays, read by XPath.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			File kml= new File(kmlArchivePath);
			InputStream is = new FileInputStream(kml);
			KmlLayer kmlLayer = new KmlLayer(map, is, context.getApplicationContext());
			kmlLayer.addLayerToMap();
		} else  {
			// Collects the north, south, east and west values of every LatLonBox in document
			// order; the i-th entries of the four lists are taken to belong to the same overlay.
			NodeList nodeMap = XPathSearch.process(kmlArchivePath, "//GroundOverlay/LatLonBox/*");
			ArrayList<String> northList = new ArrayList<String>();
			ArrayList<String> southList = new ArrayList<String>();
			ArrayList<String> eastList = new ArrayList<String>();
			ArrayList<String> westList = new ArrayList<String>();
			ArrayList<String> iconList = new ArrayList<String>();

			if (nodeMap != null) {
				for (int i = 0; i < nodeMap.getLength(); i++) {
					Node node = nodeMap.item(i);

					if (node.getNodeName().equals("north")) {
						northList.add(node.getTextContent());

						// The icon is looked for among the children of the element holding the
						// LatLonBox; iconPath ends as the trimmed text of the last Icon child, or
						// empty if there is none.
						NodeList iconNode = node.getParentNode().getParentNode().getChildNodes();
						String iconPath = "";
						for (int iIcon = 0; iIcon < iconNode.getLength(); iIcon++) 
						{
							if (iconNode.item(iIcon).getNodeName().equals("Icon"))
							{
								for (int j = 0; j < node.getParentNode().getParentNode().getChildNodes().getLength(); j++) 
								{

									if (node.getParentNode().getParentNode().getChildNodes().item(j).getNodeName().trim().equals("Icon"))
									{
										iconPath = 	node.getParentNode().getParentNode().getChildNodes().item(j).getTextContent().trim();
									}

								}

							}
						}
						iconList.add(iconPath);

					}

					if (node.getNodeName().equals("south")) {
						southList.add(node.getTextContent());
						
					}
					if (node.getNodeName().equals("east")) {
						eastList.add(node.getTextContent());
						
					}
					if (node.getNodeName().equals("west")) {
						westList.add(node.getTextContent());
						
					}
				}
			}

			// The corners span the box; e.g. north 10, south 9, east 21, west 20 give bounds from
			// (9, 20) to (10, 21). The fifth include repeats the first and does not change them.
			for (int i = 0; i < northList.size(); i++) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(Double.valueOf(northList.get(i)), Double.valueOf(westList.get(i))));
				builder.include(new LatLng(Double.valueOf(northList.get(i)), Double.valueOf(eastList.get(i))));
				builder.include(new LatLng(Double.valueOf(southList.get(i)), Double.valueOf(eastList.get(i))));
				builder.include(new LatLng(Double.valueOf(southList.get(i)), Double.valueOf(westList.get(i))));
				builder.include(new LatLng(Double.valueOf(northList.get(i)), Double.valueOf(westList.get(i))));

				LatLngBounds bounds = builder.build();
				BitmapDescriptor kmlMapIcon;
				// Overlays without an icon are skipped; http and https icons are downloaded, and
				// any other value is read as a file path.
				if (iconList.get(i).length() > 0) {
					if (iconList.get(i).startsWith("http://")) {
						kmlMapIcon = BitmapDescriptorFactory.fromBitmap(FragmentMapView.getBitmapFromURL(iconList.get(i), false));
					} else if (iconList.get(i).startsWith("https://")) {
						kmlMapIcon = BitmapDescriptorFactory.fromBitmap(FragmentMapView.getBitmapFromURL(iconList.get(i), true));
					} else {
						kmlMapIcon = BitmapDescriptorFactory.fromPath(iconList.get(i));
					}

					map.addGroundOverlay(new GroundOverlayOptions().image(kmlMapIcon).positionFromBounds(bounds));
				}

			}
		} 

	}
	
	/**
	 * Extracts each entry of the archive into the external documents directory and returns the
	 * path of the extracted .kml, the last one if there are several; returns null if there is none
	 * or an IOException occurs.
	 */
	public String unzipKmlArchive(final String archivePathToUnzip){
		
		byte[] buffer = new byte[1024];
		ArrayList<String> embedfiles = new ArrayList<String>();
		String kmlPath = null;

		try{

			File folder = new File(Environment.getExternalDocumentsDirectory().getAbsolutePath());

			if(!folder.exists()){
				folder.mkdir();
			}

			String folderPath = folder.getCanonicalPath();

			ZipInputStream zis = new ZipInputStream(new FileInputStream(archivePathToUnzip));
			ZipEntry ze = zis.getNextEntry();

			while(ze != null){

				String fileName = ze.getName();
				String unzippedFilePath = Environment.getExternalDocumentsDirectory().getAbsolutePath() + File.separator + fileName;		
		        
				File newFile = new File(unzippedFilePath);

				// An entry whose canonical path falls outside the target folder, such as a name
				// starting with ../, is skipped and nothing is written for it.
				if (!newFile.getCanonicalPath().startsWith(folderPath + File.separator)) {
					ze = zis.getNextEntry();
					continue;
				}

				new File(newFile.getParent()).mkdirs();

		        FileOutputStream fos = new FileOutputStream(newFile);             

		        int len;
		        // Copies the current entry in 1024-byte chunks until the stream reports its end.
		        while ((len = zis.read(buffer)) > 0) {
		        	fos.write(buffer, 0, len);
		        }

		        if (FilenameUtils.getExtension(fileName).equalsIgnoreCase("kml")) {
					kmlPath = unzippedFilePath;
				} else {
					embedfiles.add(fileName);
				}  

		        fos.close();   
		        ze = zis.getNextEntry();
		    }
			
		    zis.closeEntry();
		    zis.close();
		    
		    // When other files were extracted, the .kml is rewritten so each <href>name</href>
		    // naming one of them points to its absolute path. Lines are joined without separators,
		    // so the rewritten file loses its line breaks.
		    if (embedfiles.size() > 0 ) {
		    	
		    	
		    	File file = new File(kmlPath);
		    	
		    	FileReader inStream = new FileReader(file);

		    	String totalContents = "";
		    	try{

		    		BufferedReader reader = new BufferedReader(inStream);
		    		String currentLine;

		    		while((currentLine = reader.readLine()) != null){
		    			totalContents += currentLine;

		    		}
		    		for (String embedFile: embedfiles){

		    			totalContents = totalContents.replaceAll(String.format("<href>%s</href>", embedFile), String.format("<href>%s</href>",Environment.getExternalDocumentsDirectory() + "/" + embedFile));
		    		}
		    		
		    		FileWriter writer = new FileWriter(file);
		    		writer.write(totalContents);
		    		writer.close();

		    	}catch(IOException e){
		    		e.printStackTrace();
		    	}
		    }
		    
		}catch(IOException ex){
			ex.printStackTrace();
		}
	
		return kmlPath;
	}
	
	/**
	 * Fetches an image with a GET request and decodes it; returns null on an IOException, and
	 * decodeStream returns null for data it cannot decode.
	 */
	public static Bitmap getBitmapFromURL(String src, Boolean isHttps) {
		try {
			Bitmap myBitmap = null;
			URL url = new URL(src);
			InputStream input = null;
			if (isHttps) {
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// setFollowRedirects is static, so it applies to every later connection of that
				// class, not only this one.
				HttpsURLConnection.setFollowRedirects(true);
				connection.connect();
				input = connection.getInputStream();
			} else {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				HttpURLConnection.setFollowRedirects(true);
				connection.connect();
				input = connection.getInputStream();
			}
			if (input != null) {
				myBitmap = BitmapFactory.decodeStream(input);
			}
			return myBitmap;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}





}
