/*
 * Shows a map field whose content comes from another point, named by the "point" setting. That
 * source can be a GPS location, an UltraDrop list of rows with city, latitude and longitude
 * columns, a GPS track, or a template of repeated activity entries. init resolves the source and
 * converts its value into marker strings, a polyline or template placemarks; onDep repeats that
 * conversion when the source changes and pushes the result to the thumbnail map and any fullscreen
 * map. createView builds the thumbnail and, for templates, a count label and an add-entry button.
 * The MapViewDisplay activity receives the converted data as intent extras, and ResultListener
 * writes its edits back into the source point and this point.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garlaria.client.ContentLicensing;
import com.garlaria.client.GPSTrackerPoint;
import com.garlaria.client.Map.MapPointPlacemarkDetails;
import com.garlaria.client.Template.TemplatePoint;
import com.garlaria.client.singletons.MapManager;
import com.quanolix.android.ActivityResultListener;
import com.quanolix.android.Application;
import com.quanolix.android.Database;
import com.quanolix.android.Language;
import com.quanolix.android.SessionActivity;
import com.quanolix.android.Value;
import com.quanolix.android.support.DimensionsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.garronor.iomobile.mda.R;

import org.json.JSONArray;
import org.json.JSONException;

public class MapPoint extends Point implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * The constructor passes this identifier and CustomPointClassName, with the project, to the
     * licensing check before it reads any settings.
     */
    public static final String CLSID = "943ef99b-7a60-46fe-85b6-5228f625c536";

    public static final String CustomPointClassName = "Map";
    public static final String LOCATION_DATA = "locationData";
    /**
     * Classifies the coordinates point of the first template entry. Only GPS produces placemarks
     * or counted entries; the other kinds leave the entry loop with nothing recorded.
     */
    public enum SourceClassType { GPS, ULTRADROP, GPSTRACKER, OTHER }

    private boolean sourceReadOnly;
    /**
     * Static, so every MapPoint shares it; onDep overwrites it with the latest GPS source value.
     */
    public static String latlng;
    /**
     * Built by mapPointsFromGPSTrackerPoint. The polyline drawn from it is kept so that
     * refreshPolylineOverlay can remove the old overlay before adding a new one.
     */
    PolylineOptions polylineOptions;
    Polyline polyline;
    /**
     * setValue shows text here only while it is non-null; destroyView clears it.
     */
    private TextView control;

    /**
     * Name of the source point from the "point" setting, empty when unset; openFullScreenMapView
     * then sends the type "None".
     */
    private String dataSource = "";
    public static String pointName;
    /**
     * UltraDrop rows as "city,latitude,longitude,flag", where flag "1" means the city is in the
     * current selection.
     */
    public ArrayList<String> annotationsList = new ArrayList<>();
    /**
     * One MapPointPlacemarkDetails string per template entry whose GPS coordinates are filled.
     */
    public ArrayList<String> templatePointPlacemarks= new ArrayList<>();
    private ResultListener activeListener = null;
    /**
     * Source point resolved in init; it stays null if the source is missing or of a type that init
     * does not handle.
     */
    public Point dataPoint = null;

    /**
     * A value split on semicolons with surrounding whitespace absorbed, e.g. "Paris ; Lyon"
     * becomes ["Paris", "Lyon"]; it is used to flag the selected UltraDrop rows.
     */
    private List<String> pointValues = null;

    public String kmlPath = "";
    private Context context;
    private RelativeLayout relativeLayout;
    private FragmentMapView thumbnailMapView;
    /**
     * Generated once per instance and given to the thumbnail FragmentMapView.
     */
    int thumbnailMapResourceId = Application.generateViewId();
    /**
     * Screen density; createView multiplies text sizes by it (5 * scale).
     */
    final float scale = Application.instance().getApplicationContext().getResources().getDisplayMetrics().density;

    Button addEntryButton;
    TextView countLabel;
    private TemplatePoint _templatePoint;
    /**
     * Slot capacity, copied from the template's numberOfOccurrences.
     */
    private int _maxNumOfActivities;
    /**
     * Relative index of the last template slot with coordinates, plus one, so empty slots before
     * it are still counted.
     */
    private int _numOfActivities;
    /**
     * Absolute number of the first template slot; confirmedDeleteEntry subtracts it to get a
     * relative index.
     */
    private int _templateStartIndex;
    /**
     * Set in createView from the template.readonly setting or the project's readOnly flag.
     */
    private boolean _isReadOnly;

    /**
     * Names of the template point, and of the activity and coordinates sub-points inside each
     * entry.
     */
    private String templatePointName;
    private String templateActivityPointName;
    private String templateCoordinatesPointName;

    private boolean hideDelete;
    Point point=project.findPoint(dataSource);
    /**
     * The licensing check runs first, so if it throws, no settings are read. template.readonly and
     * template.hidedelete default to false.
     */
    public MapPoint(CustomPoint cp) throws Exception {
        super(cp);
        ContentLicensing.ensureLicensedCustomPoint(project,CLSID,CustomPointClassName);
        dataSource = cp.getString("point", "");
        kmlPath = project.kmlPath();
        templatePointName = cp.getString("template.point");
        templateActivityPointName = cp.getString("template.activity");
        templateCoordinatesPointName = cp.getString("template.coordinates");

        sourceReadOnly = cp.getBool("template.readonly", false);
        hideDelete = cp.getBool("template.hidedelete", false);
    }

    @Override
    public boolean isCustomPoint() {
        return true;
    }

    @Override
    public void init() {
        // Resets the entry count before the template and source are resolved again.
        _numOfActivities = 0;
        if (templatePointName != null && !templatePointName.isEmpty()) {
            Point point = project.findPointByName(templatePointName);
            if (point != null) {
                // If the point named by template.point is not a TemplatePoint, the cast failure is
                // swallowed and _templatePoint stays null, which disables the template UI in
                // createView.
                try {
                    _templatePoint = (TemplatePoint)point;
                } catch (Exception e) { }
            }
        }
        // A TemplatePoint source gets no addDep here; refreshActivityEntries, run from start and
        // createView, registers on _templatePoint instead. A GPS source is only registered, and
        // its value is read later. For a track, refreshPolylineOverlay draws only once the
        // thumbnail map exists.
        Point point = project.findPoint(dataSource);
        if (point != null) {
            if (point instanceof UltraDropPoint) {
                point.addDep(this);
                dataPoint = point;
                updatePoints(point);
            } else if (point instanceof GPSPoint){
                point.addDep(this);
                dataPoint = point;
            }else if(point instanceof GPSTrackerPoint){
                point.addDep(this);
                dataPoint = point;
                updatePoints(point);
                refreshPolylineOverlay();

            } else if (point instanceof TemplatePoint) {
                dataPoint = point;
                updatePoints(point);
            }
        }
        if(value != null) {
            // This point's own stored value replaces whatever updatePoints derived from the
            // source.
            pointValues = Arrays.asList(value.toString().split("\\s*;\\s*"));
        }
    }

    @Override
    public void onDep(Point point) {
        if (point.name.equalsIgnoreCase(dataSource)) {
            if(point instanceof GPSPoint){
                latlng = point.value.toString();
            }
            if (point instanceof UltraDropPoint || point instanceof GPSTrackerPoint) {
                updatePoints(point);
                setValue(point.value);
            }
            if (point instanceof TemplatePoint) {
                updatePoints(point);
                if (countLabel != null) {
                    // Exactly one entry uses the singular text; every other count, including zero,
                    // uses the formatted plural.
                    if (_numOfActivities == 1) {
                        countLabel.setText(Language.get("MapPoint.CountLabelSingular"));
                    } else {
                        countLabel.setText(Language.getWithFormat("MapPoint.CountLabel", _numOfActivities));
                    }
                }
            }
            // The thumbnail exists only after createView. The overlay and the data are pushed
            // before the reload, so the reload shows the new values.
            if (thumbnailMapView != null) {
                refreshPolylineOverlay();
                sendDataToThumbnailMapView();
                thumbnailMapView.reloadMapView();
            }
            MapManager.getInstance().reloadFullscreenMapForMapPoint(this, project.session.guid.toString());
        }
    }

    /**
     * Hands this point, the session status and the project to the thumbnail; it does nothing
     * before createView.
     */
    private void sendDataToThumbnailMapView() {
        Database.SessionStatus sessionStatus = project.session.getStatus();
        if (thumbnailMapView != null) {
            thumbnailMapView.prepareMapView(this, sessionStatus, project);
        }
    }

    /**
     * Rebuilds the derived map data for the given point and ends by updating the add-entry button.
     * annotationsList is cleared for every type, and a null point only clears it and updates the
     * button.
     */
    private void updatePoints( Point point ) {

        if (point != null && point.value != null) {
            pointValues = Arrays.asList(point.value.toString().split("\\s*;\\s*"));
        }
        annotationsList.clear();

        if (point instanceof UltraDropPoint) {
            UltraDropPoint udp = (UltraDropPoint)point;

            String[] colNames = udp.getColNames();
            ArrayList<UltraDropPoint.Item> items = udp.getItems();

            int numOfMandatoryRows = 0;
            int columnCity=0, columnLatitude=0, columnLongitude = 0;
            // Scans the headers case-insensitively; a repeated header keeps its last index, and an
            // absent header keeps index 0. The count must exceed one, so at least two matches are
            // needed.
            for (int idx = 0; idx < colNames.length; idx++) {
                if (colNames[idx].equalsIgnoreCase("city")) {
                    numOfMandatoryRows++;
                    columnCity = idx;
                }
                if (colNames[idx].equalsIgnoreCase("latitude")) {
                    numOfMandatoryRows++;
                    columnLatitude = idx;
                }
                if (colNames[idx].equalsIgnoreCase("longitude")) {
                    numOfMandatoryRows++;
                    columnLongitude = idx;
                }
            }

            if (numOfMandatoryRows > 1) {
                // Example: with the value "Paris; Lyon", a row Paris, 48.85, 2.35 becomes
                // "Paris,48.85,2.35,1". A row whose _values array is too short throws, and the
                // catch skips that row.
                for (UltraDropPoint.Item item : items) {
                    try {
                        if(pointValues != null &&pointValues.contains(item._values[columnCity])) {
                          annotationsList.add(item._values[columnCity] + "," + item._values[columnLatitude] + "," + item._values[columnLongitude] + "," + "1");
                        }
                        else {
                          annotationsList.add(item._values[columnCity] + "," + item._values[columnLatitude] + "," + item._values[columnLongitude] + "," + "0");
                        }
                    } catch (Exception e) {}
                }
            }

        } else if (point instanceof GPSTrackerPoint) {

            GPSTrackerPoint gpsPoint = (GPSTrackerPoint)point;
            // The track format holds %lat% and %long% placeholders, e.g. "%lat%,%long%".
            String gpsPath = gpsPoint.format;

            // format looks like: %long%:%lat% or %long%,%lat%

            int latIndex = gpsPath.indexOf("%lat%");
            // End indices point at the last character of each placeholder, not one past it.
            int latEndIndex = latIndex + "%lat%".length() - 1 ;
            int lonIndex = gpsPath.indexOf("%long%");
            int lonEndIndex = lonIndex + "%long%".length() - 1 ;
            // If either placeholder is missing, the method returns here, so updateButtons is
            // skipped and polylineOptions keeps its previous value.
            if (latIndex < 0 || lonIndex < 0) {
                return;
            }
            boolean isLatFirst = (latIndex < lonIndex) ? true : false;
            // The delimiter is the text between the two placeholders. For "%lat%,%long%", latIndex
            // is 0 and lonIndex is 6, so substring(5, 6) gives ",".
            String delimiter = gpsPath.substring(isLatFirst ? (latIndex + "%lat%".length()) : (lonIndex + "%long%".length()), isLatFirst ? lonIndex : latIndex);
            Log.d("mds", String.format("Extracted delimiter from gps point: %s", delimiter));

            String separator = null;
            String timePlaceholder = null;
            int timeIndex = 0, timeEndIndex = 0;
            boolean useBeforeSeparator = true;

            // The first date/time placeholder found in the format, in the order that
            // getListOfDateTimePlaceholders returns them, decides where the time sits.
            for(String s: getListOfDateTimePlaceholders()) {
                if (gpsPath.contains(s)) {
                    timePlaceholder = s;
                    timeIndex = gpsPath.indexOf(s);
                    timeEndIndex = timeIndex + timePlaceholder.length() - 1;
                    break;
                }
            }

            if (timePlaceholder != null) {
                // A time after the second coordinate: the separator is the text between the pair
                // and the time, and the part before it is kept. A time before the pair: the
                // separator is the text between the time and the first coordinate, and the part
                // after it is kept. For example, the format "%lat%,%long%" followed by a space and
                // a time placeholder gives the separator " ".
                if ((isLatFirst ? lonIndex : latIndex) < timeIndex) {
                    useBeforeSeparator = false;
                    separator = gpsPath.substring(isLatFirst ? (lonEndIndex + 1) : (latEndIndex + 1), isLatFirst ? timeIndex : timeIndex);
                } else {
                    useBeforeSeparator = true;
                    separator = gpsPath.substring(timeEndIndex + 1, isLatFirst ? latIndex : lonIndex);
                }
            }

            // The separator stays null when the format has no time placeholder, and each entry is
            // then split only on the delimiter.
            mapPointsFromGPSTrackerPoint(gpsPoint, delimiter, isLatFirst, separator, useBeforeSeparator);

        } else if ( point instanceof TemplatePoint ) {

            // Placemarks are cleared first, so an early return below leaves the list empty.
            templatePointPlacemarks.clear();
            if (_templatePoint == null) {
                return ;
            }
            _maxNumOfActivities = _templatePoint.numberOfOccurrences;
            _templateStartIndex = _templatePoint.startIndex;

            if (_templatePoint.getTemplatePage() == null) {
                return ;
            }

            int firstIndex = _templatePoint.startIndex;
            // Only the first slot's coordinates point decides the source type for every slot, e.g.
            // "visit.1.location" for template "visit", startIndex 1 and coordinates name
            // "location".
            String coordinatesPointName = String.format("%s.%d.%s", _templatePoint.name, firstIndex, templateCoordinatesPointName);
            Point coordPoint = project.findPointByName(coordinatesPointName);

            if (coordPoint == null) return ;

            SourceClassType sourceType = SourceClassType.OTHER;
            if (coordPoint instanceof GPSPoint) {
                sourceType = SourceClassType.GPS;
            } else if (coordPoint instanceof GPSTrackerPoint) {
                sourceType = SourceClassType.GPSTRACKER;
            } else if (coordPoint instanceof UltraDropPoint) {
                sourceType = SourceClassType.ULTRADROP;
            }

            // Walks every slot. Each slot's sequence-number points are set to its absolute index,
            // and each slot with non-empty GPS coordinates adds a placemark keyed by its relative
            // index i.
            int latestActivityIndex = -1;
            for (int i = 0; i < _templatePoint.numberOfOccurrences; i++) {
                int index = _templatePoint.startIndex + i;
                String tempActivityPointName = _templatePoint.templatePrefix + "." + index + "." + templateActivityPointName;
                String tempCoordinatesPointName = _templatePoint.templatePrefix + "." + index + "." + templateCoordinatesPointName;
                Point tempActivityPoint = project.findPointByName(tempActivityPointName);
                Point tempCoordinatesPoint = project.findPointByName(tempCoordinatesPointName);

                if (_templatePoint.hasAssociatedSequenceNumberPoints()) {
                    for (String pointName : _templatePoint.getAssociatedSequenceNumberPoints()) {
                        String completeSequencePointName = _templatePoint.templatePrefix + "." + index + "." + pointName;
                        Point seqPoint = project.findPointByName(completeSequencePointName);
                        seqPoint.changeValue(Value.Int(index));
                    }
                }

                if (sourceType == SourceClassType.GPS) {
                        GPSPoint gp = (GPSPoint)tempCoordinatesPoint;
                        if (gp.value() != null && gp.value().toString().length() > 0) {
                            String entryGPS = String.valueOf(gp.value());
                            if (entryGPS != null && entryGPS.length() > 0) {
                                String entryActivity = tempActivityPoint.value.toString();
                                MapPointPlacemarkDetails placemarkDetails = new MapPointPlacemarkDetails(i, entryActivity, entryGPS);

                                templatePointPlacemarks.add(placemarkDetails.toString());

                                latestActivityIndex = i;
                            }
                        }
                }
            }

            // Example: only slots 0 and 2 filled gives 3; no filled slot gives 0.
            _numOfActivities = latestActivityIndex + 1;

        }

        updateButtons();
    }

    /**
     * Each coordinate string has the time part removed through the separator, is split on the
     * delimiter and is read in lat/lon order as doubles; a pair with an empty part is skipped.
     * String.split treats the separator and delimiter as regular expressions. The result replaces
     * polylineOptions entirely. Example: "48.85,2.35" with "," and latitude first gives
     * LatLng(48.85, 2.35).
     */
    private void mapPointsFromGPSTrackerPoint(GPSTrackerPoint gpsPoint, String delimiter, boolean latitudeFirst, String separator, boolean useBeforeSeparator) {
        ArrayList<String> arrayList = gpsPoint.getValueAsArrayOfCoordinates();

        ArrayList<Integer> indexes = new ArrayList<>();
        ArrayList<LatLng> coordinates = new ArrayList<>();

        for (int i=0; i < arrayList.size(); i++) {
            String coord = arrayList.get(i);
            if (separator != null && separator.length() > 0) {
                String[] items = coord.split (separator);
                coord = useBeforeSeparator ? items[1] : items[0];
            }
            String[] items = coord.split (delimiter);
            String strLat = latitudeFirst ? items[0] : items[1];
            String strLon = latitudeFirst ? items[1] : items[0];

            if (strLat != null && strLat.length() > 0 && strLon != null && strLon.length() > 0) {
                coordinates.add(new LatLng(Double.valueOf(strLat), Double.valueOf(strLon)));
            }
        }

        polylineOptions = new PolylineOptions().addAll(coordinates);
    }

    @Override
    public void start() {
        // The base start runs first; then the template entries are recounted.
        super.start();
        refreshActivityEntries();
    }

    @Override
    public View createView(Context context) {
        super.createView(context);
        this.context = context;
        _isReadOnly = sourceReadOnly || project.readOnly;

        if (_templatePoint != null) {
            refreshActivityEntries();
            addEntryButton = new Button(context);
            addEntryButton.setText(Language.get("MapPoint.ButtonCreateEntry"));
            addEntryButton.setOnClickListener(this);
            addEntryButton.setTextSize(5 * scale);
            addEntryButton.setBackgroundColor(Color.WHITE);
            addEntryButton.setPadding(4, 4, 4, 4);
            android.graphics.drawable.ShapeDrawable shape = new android.graphics.drawable.ShapeDrawable();
            shape.setShape(new android.graphics.drawable.shapes.RectShape());
            shape.getPaint().setColor(Color.BLACK);
            shape.getPaint().setStrokeWidth(2f);
            shape.getPaint().setStyle(Paint.Style.STROKE);
            if (android.os.Build.VERSION.SDK_INT  >= 16)
                addEntryButton.setBackground(shape);

            countLabel =new TextView(context);
            if (_numOfActivities == 1) {
                countLabel.setText(Language.get("MapPoint.CountLabelSingular"));
            } else {
                countLabel.setText(Language.getWithFormat("MapPoint.CountLabel", _numOfActivities));
            }

            countLabel.setGravity(Gravity.CENTER);
            countLabel.setPadding(2, 10, 2, 10);
            countLabel.setTextSize(5 * scale);

            LinearLayout horizontalLayout = new LinearLayout (context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
            params.setMargins(4,4,4,4);
            params.weight = 1.0f;
            horizontalLayout.setBackgroundColor(Color.rgb(246,246,246));
            horizontalLayout.addView(countLabel, params);
            horizontalLayout.addView(addEntryButton, params);

            LinearLayout verticalLayout =new LinearLayout(context);
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.addView(horizontalLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));

            this.view.addView(verticalLayout);
        }

        updatePoints(dataPoint);
        // On the first call the thumbnail does not exist yet, so the overlay is drawn by a later
        // refresh once its map is available.
        refreshPolylineOverlay();

        relativeLayout = new RelativeLayout(context);
        thumbnailMapView = new FragmentMapView(context,thumbnailMapResourceId, FragmentMapView.MapViewMode.Minimised);
        sendDataToThumbnailMapView();
        relativeLayout.addView(thumbnailMapView);
        this.view.addView(relativeLayout);

        return view;
    }

    /**
     * Removes the previous overlay before adding a new one, so repeated refreshes do not stack
     * lines. It draws only when options exist and the thumbnail's map is loaded.
     */
    private void refreshPolylineOverlay() {
        if (polylineOptions != null) {
            if (polyline != null) {
                polyline.remove();
            }

            if (thumbnailMapView!=null && thumbnailMapView.map!=null) {
                polyline = thumbnailMapView.map.addPolyline(polylineOptions);
            }
        }
    }

    @Override

    public void destroyView() {
        super.destroyView();
        control = null;
    }

    @Override
    public void setValue(Value v) {
        if (setValueInternal(v) && control != null) {
            control.setText(v.toString());
        }
    }

    /**
     * Reads the result extras from MapViewDisplay and ignores the result code. "GPS" carries
     * "lat,lng", e.g. "48.85,2.35"; "UltraDrop" carries a JSON array of annotation strings;
     * "openActivityEntry" carries a relative entry index.
     */
    private class ResultListener implements ActivityResultListener {
        @Override
        public void onActivityResult(int resultCode, Intent data) {
            if (data != null) {
                if (data.hasExtra("GPS")) {
                    String location = data.getStringExtra("GPS");
                    String[] values = location.split(",");
                    double lat = Double.valueOf(values[0]);
                    double lng = Double.valueOf(values[1]);

                    updateFromGpsPointMapView(lat, lng);
                }
                if (data.hasExtra("UltraDrop")) {

                    annotationsList.clear();
                    JSONArray jsonArray = null;
                    // Invalid JSON leaves jsonArray null and the list empty, so setAnnotationsList
                    // writes an empty selection and the second pass is skipped.
                    try {
                        jsonArray = new JSONArray(data.getStringExtra("UltraDrop"));
                        for (int i=0;i< jsonArray.length();i++){
                            annotationsList.add(jsonArray.get(i).toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String[] annotationsArray = new String[annotationsList.size()];
                    annotationsArray = annotationsList.toArray(annotationsArray);
                    setAnnotationsList(annotationsArray);
                    if (jsonArray != null) {
                        updateFromUltradropPointMapView(jsonArray);
                    }
                }

                if (data.hasExtra("openActivityEntry")) {
                    // A missing index defaults to 0, which opens the first entry.
                    int index = data.getIntExtra("openActivityEntry", 0);
                    onTapMarkerWithIndex(index);
                }

            }
        }
    }

    /**
     * The view's context must be a SessionActivity. The extras depend on the source type, and
     * "type" is overwritten with "None" when no source is configured. 500 ms after launch, a
     * posted task reloads the fullscreen map for this session's guid.
     */
    public void openFullScreenMapView() {

        Intent mapViewActivity;
        mapViewActivity = new Intent(view.getContext(), MapViewDisplay.class);

        activeListener = new ResultListener();
        SessionActivity activity = (SessionActivity)this.view.getContext();

        mapViewActivity.putExtra("mapPointCaption", caption);
        mapViewActivity.setData(Uri.fromParts("project", this.project.path, null));

        if (kmlPath != null && kmlPath.length() > 0) {
            mapViewActivity.putExtra("kmlPath", kmlPath);
        }
        Point obj = project.findPoint(dataSource);
        mapViewActivity.putExtra("pointName", caption);

        if (obj != null) {
            if (obj instanceof UltraDropPoint) {
                JSONArray jsonArray = new JSONArray(annotationsList);
                mapViewActivity.putExtra(UltraDropPoint.class.getSimpleName(), jsonArray.toString());
                mapViewActivity.putExtra("type", UltraDropPoint.class.getSimpleName());
            } else if ( obj instanceof GPSPoint) {
                mapViewActivity.putExtra("LatLng", String.valueOf(obj.value()));
                mapViewActivity.putExtra("type", GPSPoint.class.getSimpleName());
            } else if(obj instanceof GPSTrackerPoint){
                // May be null if no track has been parsed yet.
                mapViewActivity.putExtra("polylineOptions", polylineOptions);
                mapViewActivity.putExtra("type", GPSTrackerPoint.class.getSimpleName());
                mapViewActivity.putExtra("sessionGuid", project.session.guid.toString());

            } else if(obj instanceof TemplatePoint) {
                JSONArray jsonArray = new JSONArray(templatePointPlacemarks);
                mapViewActivity.putExtra(TemplatePoint.class.getSimpleName(), jsonArray.toString());
                mapViewActivity.putExtra("type", TemplatePoint.class.getSimpleName());
            }
        }
        if(dataSource == null || dataSource.equals("")) {
            mapViewActivity.putExtra("type", "None");
        }

        activity.startActivityWithResultListener(mapViewActivity, activeListener);

        final MapPoint mapPoint = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MapManager.getInstance().reloadFullscreenMapForMapPoint(mapPoint, project.session.guid.toString());
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {

        if (v == addEntryButton) {
            createNewActivity();
        } else {
            openFullScreenMapView();
        }
    }

    /**
     * Joins the cities flagged "1" with "; ". Example: ["Paris,48.8,2.3,1", "Lyon,45.7,4.8,0"]
     * gives "Paris; ". Each string needs at least four comma-separated fields. An UltraDrop source
     * receives the value and re-syncs its selection before this point is set.
     */
    public void setAnnotationsList(String[] annotationsArray) {
        String values = "";
        for (String s : annotationsArray) {
            Log.i("Details", s);
            String[] array = s.split(",");

            if(array[3].equals("1") ) {
                values = values + array[0] + "; ";
            }
        }
        if (dataPoint instanceof UltraDropPoint) {
            dataPoint.setValue(values);
            ((UltraDropPoint)dataPoint).updateSelectionFromValue();
        }
        setValue(values);
    }

    /**
     * Example: 48.85 and 2.35 give "48.85,2.35". This uses thumbnailMapView without a null check,
     * so createView must already have run.
     */
    public void updateFromGpsPointMapView(double dblLatitude, double dblLongitude) {
        String newLocation = String.valueOf(dblLatitude) + "," + String.valueOf(dblLongitude);
        if (dataPoint instanceof GPSPoint) {
            dataPoint.setValue(newLocation);
        }
        setValue(newLocation);
        thumbnailMapView.reloadMapView();
    }

    /**
     * Rebuilds annotationsList from the array; a JSONException partway through keeps the entries
     * read so far.
     */
    public void updateFromUltradropPointMapView(JSONArray jsonArray) {
        annotationsList.clear();
        try {
            for(int i=0;i< jsonArray.length();i++) {
                    annotationsList.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] annotationsArray = new String[annotationsList.size()];
        annotationsArray = annotationsList.toArray(annotationsArray);
        setAnnotationsList(annotationsArray);
    }

    /**
     * Needs createView to have run, because the button goes into relativeLayout and uses context.
     */
    public void addSubViewsToMapViewFragment(){
        prepareButtonToExpandMapView();
    }

    /**
     * Adds a 38dp expand icon that opens the fullscreen map. The right-alignment rule is set with
     * -1 (true), while addRule with 0 leaves top alignment off. The icon has 10dp top and right
     * margins inside its wrapper.
     */
    private void prepareButtonToExpandMapView() {

        int intExpandButtonSize = DimensionsHelper.pixelsFromDp(38,context);
        int intExpandButtonMarginTop = DimensionsHelper.pixelsFromDp(10,context);
        int intExpandButtonMarginLeft = DimensionsHelper.pixelsFromDp(10,context);

        ImageView expandButton = null;

        expandButton = new ImageView(context);
        expandButton.setImageResource(R.drawable.expand_icon);
        LinearLayout.LayoutParams expandButtonParams = null;
        expandButtonParams = new LinearLayout.LayoutParams(intExpandButtonSize,intExpandButtonSize);
        expandButtonParams.topMargin = intExpandButtonMarginTop;
        expandButtonParams.leftMargin = intExpandButtonMarginLeft;



        int intExpandButtonMarginRight = DimensionsHelper.pixelsFromDp(10,context);
        int intExpandButtonMarginBottom = DimensionsHelper.pixelsFromDp(10,context);

        LinearLayout.LayoutParams LinearLayoutParams = new LinearLayout.LayoutParams(intExpandButtonSize,intExpandButtonSize);
        LinearLayoutParams.setMargins(0,intExpandButtonMarginBottom,intExpandButtonMarginRight,0);
        LinearLayout LLDisplayButton = new LinearLayout(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(intExpandButtonSize,intExpandButtonSize);
        buttonParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        buttonParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;


        RelativeLayout RLDisplayButton = new RelativeLayout(context);
        RelativeLayout.LayoutParams LL_Button_Params = null;
        LL_Button_Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        LL_Button_Params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        LL_Button_Params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        LL_Button_Params.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
        LL_Button_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);

        LLDisplayButton.addView(expandButton,LinearLayoutParams);
        RLDisplayButton.addView(LLDisplayButton,buttonParams);

        relativeLayout.addView(RLDisplayButton,LL_Button_Params);

        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFullScreenMapView();
            }
        });

    }


    /**
     * Counts filled slots the same way as the template branch of updatePoints, but builds no
     * placemarks. It registers this point as a dependent of _templatePoint and then refreshes the
     * button.
     */
    private void refreshActivityEntries() {
        if (dataPoint instanceof TemplatePoint) {
            if (_templatePoint == null) {
                return ;
            }

            _templatePoint.addDep(this);
            _maxNumOfActivities = _templatePoint.numberOfOccurrences;
            _templateStartIndex = _templatePoint.startIndex;

            if (_templatePoint.getTemplatePage() == null) {
                return ;
            }
            int firstIndex = _templatePoint.startIndex;
            String coordinatesPointName = String.format("%s.%d.%s", _templatePoint.name, firstIndex, templateCoordinatesPointName);
            Point coordPoint = project.findPointByName(coordinatesPointName);

            if (coordPoint == null) return ;

            SourceClassType sourceType = SourceClassType.OTHER;
            if (coordPoint instanceof GPSPoint) {
                sourceType = SourceClassType.GPS;
            } else if (coordPoint instanceof GPSTrackerPoint) {
                sourceType = SourceClassType.GPSTRACKER;
            } else if (coordPoint instanceof UltraDropPoint) {
                sourceType = SourceClassType.ULTRADROP;
            }

            int latestActivityIndex = -1;
            for (int i = 0; i < _templatePoint.numberOfOccurrences; i++) {
                int index = _templatePoint.startIndex + i;
                String tempActivityPointName = _templatePoint.templatePrefix + "." + index + "." + templateActivityPointName;
                String tempCoordinatesPointName = _templatePoint.templatePrefix + "." + index + "." + templateCoordinatesPointName;
                Point tempActivityPoint = project.findPointByName(tempActivityPointName);
                Point tempCoordinatesPoint = project.findPointByName(tempCoordinatesPointName);

                if (_templatePoint.hasAssociatedSequenceNumberPoints()) {
                    for (String pointName : _templatePoint.getAssociatedSequenceNumberPoints()) {
                        String completeSequencePointName = _templatePoint.templatePrefix + "." + index + "." + pointName;
                        Point seqPoint = project.findPointByName(completeSequencePointName);
                        seqPoint.changeValue(Value.Int(index));
                    }
                }

                if (sourceType == SourceClassType.GPS) {
                    GPSPoint gp = (GPSPoint)tempCoordinatesPoint;
                    if (gp.value() != null && gp.value().toString().length() > 0) {
                        String entryGPS = String.valueOf(gp.value());
                        if (entryGPS != null && entryGPS.length() > 0) {
                            latestActivityIndex = i;
                        }
                    }
                }
            }

            _numOfActivities = latestActivityIndex + 1;
            updateButtons();
        }
    }

    @Override
    public void createNewActivity() {
        Point pt = project.findPointByName(templatePointName);
        if (pt instanceof TemplatePoint) {
            TemplatePoint templatePoint = (TemplatePoint)pt;
            if (_numOfActivities >= templatePoint.numberOfOccurrences) {
                return;
            }
            Page bottomToTopTemplatePage = templatePoint.getContentPage();
            openTemplatePage(templatePoint.startIndex + _numOfActivities, templatePoint.templatePrefix, bottomToTopTemplatePage.caption, false);
        }
    }

    /**
     * index is relative; startIndex is added to get the absolute slot number.
     */
    public void editActivity(int index, boolean readOnly) {
        Point pt = project.findPointByName(templatePointName);
        if (pt instanceof TemplatePoint) {
            TemplatePoint templatePoint = (TemplatePoint)pt;
            Page bottomToTopTemplatePage = templatePoint.getContentPage();
            openTemplatePage(templatePoint.startIndex + index, templatePoint.templatePrefix, bottomToTopTemplatePage.caption, readOnly);
        }
    }

    /**
     * The page always comes from _templatePoint's content page. The read-only state comes from
     * _isReadOnly and delete visibility from hideDelete. The context must be a SessionActivity.
     */
    public void openTemplatePage(int index, String prefix, String pageName, boolean readOnly) {
        Page templatePage = _templatePoint.getContentPage();
        ((SessionActivity)context).openTemplatePage(this, templatePage, prefix, index, hideDelete, _isReadOnly, false, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void confirmedDeleteEntry(int index) {
        int ind = index - _templateStartIndex;
        removeActivityFromIndex(ind);
    }

    public void onTapMarkerWithIndex(int index) {
        editActivity(index, _isReadOnly);
    }

    @Override
    public boolean requiresPermission() {
        return true;
    }

    /**
     * Shifts every template-page field of each later slot down by one, so the slot at
     * _numOfActivities (normally empty) is copied into the last counted slot. Example: with three
     * entries, removing index 1 copies slot 2 into 1 and slot 3 into 2. Missing values become
     * empty, and the template then notifies its dependents.
     */
    void removeActivityFromIndex(int index) {
        System.out.println(String.format("Remove from %d", index));

        Point pt = project.findPointByName(templatePointName);
        if (!(pt instanceof TemplatePoint)) return ;
        TemplatePoint templatePoint = (TemplatePoint)pt;

        Page contentPage = templatePoint.getContentPage();
        Page templatePage = templatePoint.getTemplatePage();

        for (int i = index + 1; i <= _numOfActivities; i++) {
            for (Point templatePointObj : templatePage.points) {

                int idx = _templatePoint.startIndex + i;
                String tempPointName = String.format("%s.%d.%s", templatePointName, idx, templatePointObj.name);
                String previousPointName = String.format("%s.%d.%s", templatePointName, idx - 1, templatePointObj.name);

                Point point = project.findPointByName(tempPointName);
                Point previousIndexPoint = project.findPointByName(previousPointName);

                if (point != null && point.value != null) {
                    previousIndexPoint.setValue(point.value);
                } else {
                    previousIndexPoint.setValue(Value.MakeEmpty());
                }
            }
        }

        templatePoint.updateDeps();
    }

    /**
     * The button starts hidden, disabled and grey. In editable mode it is shown, and it is enabled
     * only while slots remain; e.g. a maximum of 5 with 5 entries shows it greyed out.
     */
    private void updateButtons() {
        if (addEntryButton == null) return;

        addEntryButton.setVisibility(View.GONE);
        addEntryButton.setEnabled(false);
        addEntryButton.setTextColor(Color.LTGRAY);
        if (!_isReadOnly) {
            addEntryButton.setVisibility(View.VISIBLE);
            if (_numOfActivities < _maxNumOfActivities) {
                addEntryButton.setEnabled(true);
                addEntryButton.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * On a template map with a free slot and editable mode, the pressed location goes into the
     * next slot's coordinates point if it is a GPSPoint, and the thumbnail reloads. Either way
     * that slot then opens for editing; e.g. startIndex 1 and two entries target slot 3.
     */
    public void handleLongPress(LatLng latlng) {
        if (_templatePoint != null) {

            if (_numOfActivities < _maxNumOfActivities) {
                // check if we have permission to edit
                if (_isReadOnly) return ;

                int index = _numOfActivities;

                String coordinatesPointName = String.format("%s.%d.%s", _templatePoint.name, _templatePoint.startIndex + index, templateCoordinatesPointName);
                Point coordPoint = project.findPointByName(coordinatesPointName);
                if (coordPoint instanceof GPSPoint) {

                    GPSPoint gpsPoint = (GPSPoint)coordPoint;
                    double dblLatitude = latlng.latitude;
                    double dblLongitude = latlng.longitude;

                    String newLocation = String.valueOf(dblLatitude) + "," + String.valueOf(dblLongitude);
                    gpsPoint.setValue(newLocation);

                    thumbnailMapView.reloadMapView();
                }

                editActivity(index, false);
            }
        }
    }
}
