/*
 * Keeps the latest location fix and NMEA sentence that LocationHelper delivers once start()
 * registers this object as a listener, until stop() removes it. Each fix overwrites both the
 * current location and the public last valid location, stamped with System.nanoTime(), so other
 * code can read the last fix and how old it is.
 */
package com.garlaria.client;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.quanolix.android.Debug;
import com.quanolix.android.project.LocationHelper;

public class BackgroundLocationListenerService implements LocationListener, GpsStatus.NmeaListener {

  private Location location = null;
  /**
   * This is a System.nanoTime() stamp, not wall-clock time, so compare it only with other nanoTime
   * values.
   */
  private long lastTimeOfGpsPoint = 0;

  public Location lastValidLocation = null;
  public long lastValidLocationCaptureTime = 0;

  private String lastNmea = null;
  private long lastNmeaCaptureTime = 0;

  public void start() {
    LocationHelper.instance().addListener(this);
  }

  public void stop() {
    LocationHelper.instance().removeListener(this);
  }

  @Override
  public void onLocationChanged(Location location) {
    this.location = location;
    lastTimeOfGpsPoint = System.nanoTime();

    Debug.log("BackgroundLocationListenerService::onLocationChanged: " + location.toString());

    Bundle extras = location.getExtras();
    // The satellite count is logged only when the provider put it in the fix's extras; getInt
    // falls back to 0.
    if (extras != null && extras.containsKey("satellites"))
      Debug.log(String.format("GPS point locked %d satellites", extras.getInt("satellites", 0)));


    if (this.location != null) {
      lastValidLocation = this.location;
      lastValidLocationCaptureTime = System.nanoTime();
    }
  }

  @Override
  public void onNmeaReceived(long timestamp, String nmea) {
    this.lastNmea = nmea;
    // This stores the timestamp the framework passed with the sentence, not a nanoTime value, so
    // it is on a different clock from the location stamps.
    this.lastNmeaCaptureTime = timestamp;
  }


  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }
}
