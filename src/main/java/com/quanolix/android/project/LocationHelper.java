package com.quanolix.android.project;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.garlaria.client.services.BackgroundLocationService;
import com.quanolix.android.Application;
import com.quanolix.android.Debug;
import com.quanolix.android.DebugMessenger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used to start up the Android location manager
 * to receive location updates. Will send the most up to date
 * location to any listeners.
 * 
 */
public class LocationHelper implements LocationListener {
	
	/**
	 * Lazily created by instance() with no locking, so callers are expected to stay on one thread;
	 * a second thread could create a second helper.
	 */
	static LocationHelper _locationHelper;
	private LocationManager manager = null;
	private Timer stopTimer = null;
	/**
	 * Seconds; multiplied by 1000 where the stop timer is scheduled, so 30 gives a 30000 ms grace
	 * period.
	 */
	private final int TIME_TO_KEEP_GPS_RUNNING = 30; //in seconds
	/**
	 * A non-empty list means location updates are wanted. The first add starts the manager, and
	 * the last remove schedules the delayed stop.
	 */
	private ArrayList<LocationListener> listeners;
	private Timer demoTimer = new Timer();
	private Handler demoTimerHandler = new Handler();
	private int demoCoordinateIndex = 0;
	
	public static LocationHelper instance() {
		
		if(_locationHelper == null) {
			_locationHelper = new LocationHelper();
		}
		return _locationHelper;
	}

	private LocationHelper() {
		super();
		listeners = new ArrayList<LocationListener>();
	}
	
	/**
	 * Start listening for GPS updates
	 */
	private void start() {
		
		Debug.log("starting location manager");
		try {
			
			manager = (LocationManager)Application.instance().getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);
			String provider;

			// Network updates are requested as well as the fine provider, so a coarse fix can
			// arrive before the fine provider has one. A minimum time of 0 and distance of 0 asks
			// for every update.
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);

			Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE); // prefer accurate over fast
	        // With enabledOnly false, a disabled provider can still be returned; requesting
	        // updates from it then depends on the user enabling it.
	        provider = manager.getBestProvider(criteria, false);

			manager.requestLocationUpdates(provider, 0L, 0.0f, this);	
			
		} catch (Exception ex) {
		    DebugMessenger.Log("Failed to start GPS, with exception: " + ex.getLocalizedMessage() + "\n" + DebugMessenger.getStackTrace(ex));
		}
	}
	
	/**
	 * Emits a fixed set of demo coordinates
	 * to all listeners in a loop, one every
	 * five seconds.
	 */
	private void runDemoCoordinatesLoop() {
		
		
		final ArrayList<Location> demoCoordinates = new ArrayList<Location>();
		final String[] coords = {
				"-27.525681, 153.255308",
				"-27.580853, 153.280425",
				"-27.567377, 153.216365",
				"-27.547817, 153.133362",
				"-27.503833, 153.124596",
				"-27.513300, 153.179517",
				"-27.485894, 153.166523",
				"-27.488705, 153.195803",
				"-27.505288, 153.208775"
		};
		
		for(String latLong : coords) {
			
			Location location = new Location("demo");
			// Each entry must be "lat, lon" with exactly one comma and one space; any other form
			// leaves splits[1] missing or the number unparsable.
			String[] splits = latLong.split(", ");
			double lat = Double.valueOf(splits[0]);
			double lon = Double.valueOf(splits[1]);
			location.setLatitude(lat);
			location.setLongitude(lon);
			demoCoordinates.add(location);
		}

		demoTimer = new Timer();
		demoTimerHandler = new Handler();
		
		// The first emission is immediate (delay 0), then one every 5000 ms. Posting through the
		// Handler runs listener callbacks on the thread that created it, not on the Timer thread.
		demoTimer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		        demoTimerHandler.post(new Runnable() {
		            public void run() {
		            	
		            	Location location = demoCoordinates.get(demoCoordinateIndex);
		            	Debug.log("DEMO LOCATION: " + location);
		        		for(LocationListener listener : listeners) {
		        			if(listener != null)
		        				listener.onLocationChanged(location);
		        		}
		            	
		            	// Wraps to the first coordinate after the last, so with 9 coordinates the
		            	// indices cycle 0..8 indefinitely.
		            	if(demoCoordinateIndex == demoCoordinates.size() - 1) {
		            		demoCoordinateIndex = 0;
		            	} else {
		            		demoCoordinateIndex ++;
		            	}
		            }
		        });
		    }
		}, 0, 5000);
		
		
	}
	
	/**
	 * Stop listening for GPS updates
	 */
	private void stop() {
		
		try {
			Debug.log("stopping location manager");
			if (manager != null) {
				manager.removeUpdates(this);
			}
			// Only the references are dropped here; the Timer itself is not cancelled.
			if (demoTimer != null) {
				demoTimer = null;
				demoTimerHandler = null;
			}
		} catch (Exception ex) {
		    DebugMessenger.Log("Failed to stop GPS, with exception: " + ex.getLocalizedMessage() + "\n" + DebugMessenger.getStackTrace(ex));
		}
		}
	
	
	
	/**
	 * Add a class where notifications of where the state of the location services will be sent.
	 * 
	 * Add yourself as a listener to this class, providing a location whenever you want to query
	 * the location service.
	 * 
	 */
	public Location addListener(LocationListener listener) {
		
		Location lastLocation = null;
		Debug.log("Adding listener: " + listener.toString());
	
		try {
			
			// first time array is empty - start the location manager!
			if(listeners.size() == 0) {
				start();
			}
			
			listeners.add(listener);

			// If our client has more active points, our foreground service needs to be told.
			restartForegroundService();
			
			try {
				// May return null when GPS has no fix yet. Callers must handle a null return,
				// which also occurs if start() or an earlier step threw.
				lastLocation = manager.getLastKnownLocation(manager.GPS_PROVIDER);
			} catch (Throwable tr) {
				 Debug.log(tr.getLocalizedMessage());
			}
			
			
		} catch (Exception ex) {
	    	DebugMessenger.Log("onLocationChanged exception:\n" + ex.getMessage() + "\n" + DebugMessenger.getStackTrace(ex));
	    }			
		
		return lastLocation;
	}
	
	/**
	 * Remove a location listener. When there's no location listeners anymore, let's stop
	 * the GPS service
	 * @param listener
	 */
	public void removeListener(LocationListener listener) {
		
		Debug.log("removing listener: " + listener.toString());
		// Removes only the first matching entry, so a listener added twice stays registered once.
		listeners.remove(listener);
		
		if(listeners.size() == 0) {
			
			// Let's turn off the foreground service, and stop checking the GPS.
			// But first let's be nice to the GPS resource - the user may wish to
			// remove and then add another point again, let's give a few seconds of 
			// breathing space before turning off the GPS.		
			 stopForegroundService();
			
			stopTimer = new Timer();
			stopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Debug.log("Turning off GPS timer fired.");
					// Re-checked when the timer fires, so a listener added during the grace period
					// keeps the manager running.
					if(listeners != null && listeners.size() == 0 && this != null)
						stop();
					stopTimer = null;
				}
			}, TIME_TO_KEEP_GPS_RUNNING * 1000);
			
			return; 
			
		} else {
			
			// We still have active points, we need to send the number of
			// active points to the foreground service so tracking can continue.
			restartForegroundService();

		}
			
	}
	
	/* LOCATION LISTENER METHODS */
	
	@Override
	public void onLocationChanged(Location location) {
		
		try {
			
			// notify all interested listeners
			for(LocationListener listener : listeners) {
				if(listener != null)
					listener.onLocationChanged(location);
			}
			
		} catch (Exception ex) {
	    	DebugMessenger.Log("onLocationChanged exception:\n" + ex.getMessage() + "\n" + DebugMessenger.getStackTrace(ex));
	    }			
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		try {
			
			// notify all interested listeners
			for(LocationListener listener : listeners) {
				if(listener != null)
					listener.onProviderDisabled(provider);
			}
			
		} catch (Exception ex) {
	    	DebugMessenger.Log("onProviderDisabled exception:\n" + ex.getMessage() + "\n" + DebugMessenger.getStackTrace(ex));
	    }			
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		try {
			
			// notify all interested listeners
			for(LocationListener listener : listeners) {
				if(listener != null)
					listener.onProviderEnabled(provider);
			}
			
		} catch (Exception ex) {
	    	DebugMessenger.Log("onProviderEnabled exception:\n" + ex.getMessage() + "\n" + DebugMessenger.getStackTrace(ex));
	    }			
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		try {
			
			// notify all interested listeners
			for(LocationListener listener : listeners) {
				if(listener != null)
					listener.onStatusChanged(provider, status, extras);
			}
			
		} catch (Exception ex) {
	    	DebugMessenger.Log("onStatusChanged exception:\n" + ex.getMessage() + "\n" + DebugMessenger.getStackTrace(ex));
	    }			
	}

	/**
	 * Does not register for updates. It returns the cached fix of the best fine provider, or null
	 * if there is none.
	 */
	public Location getMostRecentLocation() {
		
    	// workout the best provider for us
		manager = (LocationManager)Application.instance().getApplicationContext().getSystemService(
			Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = manager.getBestProvider(criteria, false);
		
		// returns null if no location has been set
		return manager.getLastKnownLocation(provider);
	}
	
	/**
	 * Send our foreground service an intent updating it with the number of active points.
	 */
	private void restartForegroundService() {
		
		Context context = Application.instance().getApplicationContext();
		Intent startIntent = new Intent(context, BackgroundLocationService.class);
	    startIntent.setAction(BackgroundLocationService.STARTFOREGROUND_ACTION);
	    
	    // We just need to let our background service know how many active
	    // points there are.
	    startIntent.putExtra("numberOfActivePoints", listeners.size());
	    
	    context.startService(startIntent);
	}
	
	/**
	 * Stop our foreground service.
	 */
	private void stopForegroundService() {
		
		Context context = Application.instance().getApplicationContext();
		Intent stopIntent = new Intent(context, BackgroundLocationService.class);
	    stopIntent.setAction(BackgroundLocationService.STOPFOREGROUND_ACTION);
	    context.startService(stopIntent);
	}
}
