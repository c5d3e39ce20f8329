package com.garlaria.client.singletons;

import android.util.Log;

import com.garlaria.client.GPSTrackerPoint;
import com.quanolix.android.project.MapPoint;
import com.quanolix.android.project.MapViewDisplay;

import java.util.HashMap;

/**
 * Keeps track of the map views currently being displayed. Each view is registered under a key built from the
 * object name and namespace of the point it shows, so that the view can be reloaded when a new point is loaded.
 */
public class MapManager
{
    /**
     * Created lazily on first use with no synchronization, so getInstance assumes it is only
     * called from one thread.
     */
    private static MapManager INSTANCE;
    private HashMap<String, MapViewDisplay> currentMapViews = new HashMap<>();

    private MapManager()
    {
    }

    public static MapManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new MapManager();
        }
        return INSTANCE;
    }

    /**
     * Registers the map view that is displaying a specific point so that it can be reloaded when a new point is loaded to view.
     * @param mapView - The current map view that is being displayed.
     * @param objectName - The name of the point. This gets combined with the namespace to create the key for the map view being shown.
     * @param namespace - The namespace for the point which gets combined with the objectName to create the key for the map view being shown.
     */
    public void setMapView(MapViewDisplay mapView, String objectName, String namespace)
    {
        Log.d("mds", "MapManager - setting map view");
        // The key is objectName, an underscore, then namespace; "a_b" with "c" and "a" with "b_c"
        // both give "a_b_c" and share one slot. A second view for the same point replaces the
        // first.
        String mapViewDisplayKey = objectName + "_" + namespace;
        currentMapViews.put(mapViewDisplayKey, mapView);
    }

    /**
     * Stops the map view from being considered part of the currently active map views so that it is no longer reloaded.
     */
    public void removeMapView(MapViewDisplay mapView, String objectName, String namespace)
    {
        Log.d("mds", "MapManager - removing map view");
        // Only the key is used; the given view is ignored, so this removes whatever view is
        // registered under that name and namespace, even a different one.
        String mapViewDisplayKey = objectName + "_" + namespace;
        currentMapViews.remove(mapViewDisplayKey);
    }

    public void reloadFullscreenMapForMapPoint(MapPoint pointToReload, String namespace)
    {
        Log.d("mds", "MapManager - reloading map view");
        // Built the same way as in setMapView, so the name must match the objectName used at
        // registration.
        String mapViewDisplayKey = pointToReload.name + "_" + namespace;
        MapViewDisplay mapViewDisplay = currentMapViews.get(mapViewDisplayKey);
        // Nothing is reloaded when no view is registered for this point.
        if (mapViewDisplay != null)
        {
            mapViewDisplay.reloadViewUsingMapPoint(pointToReload);
        }
    }

    public void reloadFullscreenMapForGPSTrackerPoint(GPSTrackerPoint pointToReload, String namespace)
    {
        Log.d("mds", "MapManager - reloading gps tracker fullscreen map");
        String mapViewDisplayKey = pointToReload.name + "_" + namespace;
        MapViewDisplay mapViewDisplay = currentMapViews.get(mapViewDisplayKey);
        if (mapViewDisplay != null)
        {
            mapViewDisplay.reloadViewUsingGPSTrackerPoint(pointToReload);
        }
    }
}
