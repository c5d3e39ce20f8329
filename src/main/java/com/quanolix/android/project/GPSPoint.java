/*
 * Captures a device location for a form point and writes it as text built from a configurable
 * template of %token% placeholders. A location reaches setLocation in one of two ways. GPSDialog
 * shows live fixes and saves on Save, or on the first live fix when closeOnFix is set. When
 * keepAlive is set, BackgroundLocationListener listens for the life of the view and saves the next
 * fresh fix once a click arms it. setLocation derives degree/minute/second, raw, UTM, Albers,
 * dilution, accuracy, altitude and satellite values, puts each into the template and, when expand
 * is on, copies each into a sibling point; both sources share the accuracy line created in
 * createView.
 */
package com.quanolix.android.project;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaria.client.services.PermissionService;
import com.quanolix.android.Debug;
import com.quanolix.android.Language;
import com.quanolix.android.Value;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.garronor.iomobile.mda.R;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

/**
 * Serves as the click listener of the field and GPS icon and as the dismiss listener of the dialog
 * it opens, so one instance drives both the capture flow and the dialog lifecycle.
 */
public class GPSPoint extends Point implements View.OnClickListener, DialogInterface.OnDismissListener {
	public static final String CLSID = "828edd96-892c-4d7e-b6fe-d2f4f527a870";

	/**
	 * Output template; setLocation replaces each %token% such as %lat-d% or %easting% and keeps
	 * any other text as written.
	 */
	private final String format;
	/**
	 * When true, each value substituted into the template is also written to a point named "<this
	 * name>.<status>", such as "Site.LatD".
	 */
	private final boolean expand;
	/**
	 * When false, a click starts a capture only while the stored value is still empty, so an
	 * existing reading cannot be replaced.
	 */
	private final boolean write;
	/**
	 * Together with keepAlive it selects the armed click-to-capture mode; without keepAlive it
	 * makes the dialog save and close on its first live fix.
	 */
	private final boolean closeOnFix;
	/**
	 * Creates a BackgroundLocationListener that listens from createView until destroyView.
	 */
	private final boolean keepAlive;
	private final double albersParallel1, albersParallel2, albersMeridian;

	/**
	 * Accuracy threshold in metres; UpdateGPSTextColor shows green only below it.
	 */
	private final double desiredAccuracy;
	private TextView accuracyTextVew;
	private final static String HEX_FOR_COLOR_RED = "#CC4141";
	private final static String HEX_FOR_COLOR_GREEN = "#22BA24";

	private TextView control;
	private GPSDialog gpsDialog;
	/**
	 * Shared formatter that every numeric set call reconfigures; Locale.ENGLISH keeps the decimal
	 * separator a dot whatever the device locale.
	 */
	private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);

	private BackgroundLocationListener backgroundLocationListener = null;
	/**
	 * Caches the latest fix while the view exists and writes it to the point only after
	 * setSaveLocationToPoint arms it.
	 */
	private class BackgroundLocationListener implements LocationListener, GpsStatus.NmeaListener {

		/**
		 * Latest fix; dropped at arming time when two seconds or more old, so a stale position is
		 * not saved.
		 */
		private Location location = null;
		private Boolean saveLocationToPoint = false;
		/**
		 * System.nanoTime of the last fix; only the difference to a later nanoTime reading is
		 * used.
		 */
		private long lastTimeOfGpsPoint = 0;

		/**
		 * Arms or disarms saving: when armed with a cached fix under two seconds old it saves at
		 * once, otherwise the save waits for onLocationChanged.
		 */
		public void setSaveLocationToPoint(Boolean value) {
			saveLocationToPoint = value;

			// If last location is 2 seconds or older then we need to wait for new location.
			long diff = System.nanoTime() - lastTimeOfGpsPoint;
			// convert truncates, so a fix 1.9 s old counts as 1 s and is kept.
			long diffInSecs = TimeUnit.SECONDS.convert(diff, TimeUnit.NANOSECONDS );
			if (diffInSecs >= 2){
				location = null;
			}

			// Save immediately.
			if (location != null && saveLocationToPoint) {
				save();
			}
		}

		public Boolean getSaveLocationToPoint() {
			return saveLocationToPoint;
		}

		BackgroundLocationListener() {

		}

		public void start() {
			LocationHelper.instance().addListener(this);
		}

		public void stop() {
			LocationHelper.instance().removeListener(this);
		}

		/**
		 * Each fix is cached; if armed it is saved and the flag cleared so one click gives one
		 * save, otherwise only the accuracy line is refreshed.
		 */
		@Override
		public void onLocationChanged(Location location) {
			this.location = location;
			lastTimeOfGpsPoint = System.nanoTime();
			Debug.log("onLocation Changed: " + location.toString());
			this.handleLocation(location, true);

			if (this.location != null && saveLocationToPoint) {
				save();
				saveLocationToPoint = false;
			} else {
				updateAccuracyTextView(location);
			}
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

		/**
		 * Logs the satellite count when the fix's extras carry one.
		 */
		private void handleLocation(Location location, boolean fromFix) {
			if (fromFix) {
				this.location = location;
			}

			Bundle extras = location.getExtras();
			if (extras != null && extras.containsKey("satellites")) {
				int satellite_count = extras.getInt("satellites", 0);
				Debug.log(String.format("GPS point locked %d satellites", satellite_count));
			}
		}

		/**
		 * Does nothing when no fix is cached, so arming before any fix writes nothing yet.
		 */
		private void save() {
			if (this.location != null) {
				GPSPoint.this.setLocation(this.location);
			}
		}

		/**
		 * Stores each sentence passed in, replacing the previous one, for setLocation to read the
		 * dilution fields from.
		 */
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			GPSPoint.this.setNmea(nmea);
		}
	}

	/**
	 * Latest NMEA sentence; while it is null setLocation leaves %pdop%, %hdop% and %vdop%
	 * unreplaced.
	 */
	private String nmea = null;
	private String lastAccuracyAsString = "";
	/**
	 * -1 means no fix yet: it fails the >= 0 test in UpdateGPSTextColor so the line starts red,
	 * and each new accuracy is compared with it to skip redundant redraws.
	 */
	private float lastHorizontalAccuracy = -1f;

	/**
	 * Reads each setting from the source point with a default; the float settings are widened to
	 * double, and the background listener is only created here.
	 */
	public GPSPoint(CustomPoint source) throws Exception {
		super(source);

		this.format = source.getString("Format", "%lat-d%°%lat-m%'%lat-s%\" %lat-hem% %long-d%°%long-m%'%long-s%\" %long-hem%");
		this.expand = source.getBool("Expand", true);
		this.write = source.getBool("Write", true);
		this.closeOnFix = source.getBool("CloseOnFix", false);
		this.keepAlive = source.getBool("KeepAlive", false);
		this.albersParallel1 = source.getFloat("AlbersParallel1", -18);
		this.albersParallel2 = source.getFloat("AlbersParallel2", -36);
		this.albersMeridian = source.getFloat("AlbersMeridian", 132);
		this.desiredAccuracy = source.getFloat("DesiredAccuracy", 132);

		if (this.keepAlive) {
			this.backgroundLocationListener = new BackgroundLocationListener();

			// NOTE : Started in createView and stopped in destroyView
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View createView(Context context) {
		super.createView(context);

		// The field row sits above the accuracy line in a vertical stack.
		LinearLayout stack = new LinearLayout(context);
		stack.setOrientation(LinearLayout.VERTICAL);

		LinearLayout viewGroup = new LinearLayout(context);

		// Location
		this.control = new EditText(context);
		// Removing the key listener, focusability and cursor makes the EditText display-only, so
		// it shows the value and just takes clicks.
		this.control.setMaxLines(1);
		this.control.setLines(1);
		this.control.setGravity(Gravity.CENTER);
		this.control.setCursorVisible(false);
		this.control.setKeyListener(null);
		this.control.setFocusable(false);

		LinearLayout.LayoutParams label_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 gives the text field all the width the icon leaves free.
		label_layout_params.weight = 1;
		viewGroup.addView(this.control, label_layout_params);

		// GPS Icon (set as button)
		LinearLayout.LayoutParams imageview_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imageview_layout_params.gravity = Gravity.CENTER_VERTICAL;
		imageview_layout_params.leftMargin = this.dpi(2);

		ImageView image_control = new ImageView(context);
		image_control.setImageResource(R.drawable.gps);
		viewGroup.addView(image_control, imageview_layout_params);

		stack.addView(viewGroup);

		//GPS Accuracy
		accuracyTextVew = new TextView(context);
		// Restores the accuracy text and colour kept in fields, so a recreated view shows the last
		// reading.
		accuracyTextVew.setText(lastAccuracyAsString);
		UpdateGPSTextColor(lastHorizontalAccuracy, desiredAccuracy);
		stack.addView(accuracyTextVew, imageview_layout_params);

		this.view.addView(stack);

		this.control.setText(this.value.toString());

		// A stored value means a reading was taken before, so the last known coarse location fills
		// the accuracy line at startup; updateAccuracyTextView ignores a null location.
		if (this.value.toString().length() > 0) {
			//For startup check accuracy
			LocationManager locationManager = (LocationManager) this.view.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String locationProvider = locationManager.getBestProvider(criteria, false);
			Location lastknownlocation = locationManager.getLastKnownLocation(locationProvider);
			updateAccuracyTextView(lastknownlocation);
		}

		// Read-only projects get no click listeners, so no capture can start.
		if (!this.project.readOnly) {
			this.control.setOnClickListener(this);
			image_control.setOnClickListener(this);
		}

		// Listening starts with the view so a fresh fix may already be cached when the user
		// clicks.
		if (this.keepAlive) {
			this.backgroundLocationListener.start();
		}


		return this.view;
	}

	@Override
	public void destroyView() {
		// Removal pairs with the start in createView; control is nulled afterwards so setValue
		// stops touching the old widget.
		if (this.keepAlive) {
			this.backgroundLocationListener.stop();
		}

		super.destroyView();

		this.control = null;
	}

	/**
	 * Stores through setValueInternal, then mirrors the text into the field only while a field
	 * exists.
	 */
	@Override
	public void setValue(Value value) {
		String current = value.toString();
		boolean changed = this.setValueInternal(value);

		if (this.control != null && (changed || current != this.control.getText())) {
			this.control.setText(current);
		}
	}

	@Override
	public void onClick(View v) {
		// Focus is taken before the permission check, so a denied request still selects this
		// point.
		focus();

		// Without every permission only the request is shown; the user must click again after
		// granting.
		if (!PermissionService.hasAllPermissions()) {
			PermissionService.displayPermissionRequest();
			return;
		}

		// Capture starts only when overwriting is allowed or no value is stored yet.
		if (this.write || this.value.toString().length() == 0) {

			// In this mode each click toggles armed and disarmed; the field shows a waiting
			// message while armed and the stored value after disarming.
			if (this.closeOnFix && this.keepAlive) {

				if (this.backgroundLocationListener.getSaveLocationToPoint() == false) {
					// Click Start
					if (this.control != null) {
						this.control.setText(Language.get("Point.GPS.WaitingForFix"));
						this.control.refreshDrawableState();
					}

					this.backgroundLocationListener.setSaveLocationToPoint(true);
				} else {
					// Click Stop
					this.backgroundLocationListener.setSaveLocationToPoint(false);
					if (this.control != null) {
						this.control.setText(this.value.toString());
					}
				}


			} else {
				// The reference is kept while a dialog is open, so repeated clicks don't open a
				// second one.
				if (this.gpsDialog == null) {
					this.gpsDialog = new GPSDialog();
					this.gpsDialog.setOnDismissListener(this);
					this.gpsDialog.show();
				}
			}
		}
	}

	@Override
	public boolean requiresPermission() {
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the reference lets the next click open a new dialog.
		this.gpsDialog.dismiss();
		this.gpsDialog = null;
	}

	/**
	 * Turns a fix into the point's text: each derived value replaces its token in a copy of the
	 * template and, with expand set, goes to its sub-point.
	 */
	private void setLocation(Location location) {
		StringBuilder builder = new StringBuilder(this.format);

		double alat = location.getLatitude();
		double alon = location.getLongitude();

		// Passed as intDigits, but set replaces it with 1 whenever decimals are requested, as for
		// each latitude and longitude value here; it takes effect only for the UTM and Albers
		// values.
		int align = 9;

		// Works on the absolute value and adds the hemisphere as a letter; e.g. -33.8688 gives 33
		// degrees, minutes 52.128 (whole 52) and seconds 7.68.
		int lat_deg = (int) Math.floor(Math.abs(alat));
		double lat_min = (Math.abs(alat) - lat_deg) * 60;
		int lat_min_int = (int) Math.floor(lat_min);
		double lat_sec = (lat_min - lat_min_int) * 60;
		// Degrees*100 plus minutes with the sign of the input; e.g.
		// 12.5 gives 1200 + 30 = 1230.
		double lat_raw = (lat_deg * 100 + lat_min) * Math.signum(alat);

		this.set(builder, "%lat%", "Lat", align, 6, alat);
		this.set(builder, "%lat-d%", "LatD", 0, 0, lat_deg);
		this.set(builder, "%lat-m%", "LatM", 0, 0, lat_min_int);
		// Two decimals format seconds 7.68 as "7.68"; LatMS with four gives "52.1280".
		this.set(builder, "%lat-s%", "LatS", 0, 2, lat_sec);
		this.set(builder, "%lat-ms%", "LatMS", 0, 4, lat_min);
		this.set(builder, "%lat-hem%", "LatHem", alat >= 0 ? "N" : "S");

		// For -33.8688 this is -(3300 + 52.128), formatted as "-3352.1280".
		this.set(builder, "%lat-raw%", "LatRaw", align, 4, lat_raw);

		int long_deg = (int) Math.floor(Math.abs(alon));
		double long_min = (Math.abs(alon) - long_deg) * 60;
		int long_min_int = (int) Math.floor(long_min);
		double long_sec = (long_min - long_min_int) * 60;
		double long_raw = (long_deg * 100 + long_min) * Math.signum(alon);

		this.set(builder, "%long%", "Long", 10, 6, alon);
		this.set(builder, "%long-d%", "LongD", 0, 0, long_deg);
		this.set(builder, "%long-m%", "LongM", 0, 0, long_min_int);
		this.set(builder, "%long-s%", "LongS", 0, 2, long_sec);
		this.set(builder, "%long-ms%", "LongMS", 0, 4, long_min);
		this.set(builder, "%long-hem%", "LongHem", alon >= 0 ? "E" : "W");

        align = 10;
		this.set(builder, "%long-raw%", "LongRaw", align, 4, long_raw);

		//UTM
		//Latitude
		double latitude = alat;
		// The factor turns degrees into radians for the trigonometry below.
		double latRad = alat * 0.01745329251994329555;

        //Longitude
		double longitude = alon;
		double longRad = alon * 0.01745329251994329555;

		//Zone
		double zoneHolder = longitude + 180;
		// Wraps longitude into range before numbering zones; e.g. 151.2 becomes 331.2, stays
		// 331.2, then 151.2, giving zone (int)(331.2 / 6) + 1 = 56.
		zoneHolder -= (int)(zoneHolder / 360) * 360;
		zoneHolder -= 180;
		int zone = (int)((180 + zoneHolder) / 6) + 1;

		// In the latitude bands tested here, fixed zones replace the 6-degree rule for the listed
		// longitude ranges.
		if (latitude >= 56.0 && latitude < 64.0 && zoneHolder  >= 3.0 && zoneHolder  < 12.0) { zone = 32; }
		else if (latitude >= 72.0 && latitude < 84.0) {
			if (zoneHolder  >= 0.0  && zoneHolder  <  9.0) { zone = 31; }
			else if (zoneHolder >= 9.0 && zoneHolder  < 21.0) { zone = 33; }
			else if (zoneHolder  >= 21.0 && zoneHolder  < 33.0) { zone = 35; }
			else if (zoneHolder  >= 33.0 && zoneHolder  < 42.0) { zone = 37; }
		}

		// Central meridian of the zone; zone 56 gives 6 * 56 - 183 = 153 degrees.
		double longMC = (6 * zone - 183);
		double longMLRad = longMC * 0.01745329251994329555;

		//Calulations
		double a = 6378137;
		double eSq = 0.00669438;
		double e1sq = 0.006739496752268451;
		double k0 = 0.9996;

		// N, T, C and A are the transverse Mercator series terms for the point's latitude and its
		// offset from the zone's central meridian.
		double N = a / Math.sqrt(1 - sin(latRad) * eSq * sin(latRad));
		double T = tan(latRad) * tan(latRad);
		double C = e1sq * cos(latRad) * cos(latRad);
		double A = cos(latRad) * (longRad-longMLRad);

		// Meridional arc with the series coefficients for eSq
		double M = a * (0.9983242984503243 * latRad
				- 0.002514607064228144 * sin( 2 * latRad)
				+ 2.639046602129982e-06 * sin(4 * latRad)
				- 3.418046101696858e-09 * sin( 6 * latRad) );

		// Adding 500000 keeps easting positive for points west of the central meridian.
		double easting = k0 * N * (A + (1 - T + C ) * A * A * A / 6 + (5 - (18 * T) + T * T + (72 * C) - (58 * e1sq)) * A * A * A * A * A / 120 ) + 500000.0;

		double northing = k0 * (M + N * tan( latRad ) * (A * A / 2 + (5 - T + (9 * C) + (4 * C * C) ) * A * A * A * A / 24
				+ (61 - (58 * T) + T * T + (600 * C) - (330 * e1sq)) * A * A * A * A * A * A / 720 ) );

		//Hemisphere
		boolean northernHemisphere = alat >= 0;

		// Southern points get a 10,000,000 m offset so northing stays positive.
		if (!northernHemisphere) northing = northing + 10000000;

		int latZ1 = 84;
		// Stays '?' outside the bands below, i.e. under -80 or above 84.
		char zoneLetter = '?';

		if (latZ1 >= latitude && latitude >= 72) zoneLetter = 'X';
		else if ( 72 > latitude && latitude >= 64) zoneLetter = 'W';
		else if ( 64 > latitude && latitude >= 56) zoneLetter = 'V';
		else if ( 56 > latitude && latitude >= 48) zoneLetter = 'U';
		else if ( 48 > latitude && latitude >= 40) zoneLetter = 'T';
		else if ( 40 > latitude && latitude >= 32) zoneLetter = 'S';
		else if ( 32 > latitude && latitude >= 24) zoneLetter = 'R';
		else if ( 24 > latitude && latitude >= 16) zoneLetter = 'Q';
		else if ( 16 > latitude && latitude >= 8) zoneLetter = 'P';
		else if (  8 > latitude && latitude >= 0) zoneLetter = 'N';
		else if (  0 > latitude && latitude >= -8) zoneLetter = 'M';
		else if ( -8 > latitude && latitude >= -16) zoneLetter = 'L';
		else if (-16 > latitude && latitude >= -24) zoneLetter = 'K';
		else if (-24 > latitude && latitude >= -32) zoneLetter = 'J';
		else if (-32 > latitude && latitude >= -40) zoneLetter = 'H';
		else if (-40 > latitude && latitude >= -48) zoneLetter = 'G';
		else if (-48 > latitude && latitude >= -56) zoneLetter = 'F';
		else if (-56 > latitude && latitude >= -64) zoneLetter = 'E';
		else if (-64 > latitude && latitude >= -72) zoneLetter = 'D';
		else if (-72 > latitude && latitude >= -80) zoneLetter = 'C';

		align = 7;
		// Seven minimum integer digits and no decimals zero-pad the result; e.g. easting 334786.4
		// becomes "0334786".
		this.set(builder, "%easting%", "Easting", align, 0, easting);
		this.set(builder, "%northing%", "Northing", align, 0, northing);
		// Zone and band are joined, e.g. -33.8688 at 151.2 gives "56H".
		this.set(builder, "%zone%", "Zone", "" + zone + zoneLetter);

		//Albers
		double Lat = alat * Math.PI / 180 ;
		// Albers conic coordinates from the configured parallels and central meridian, with
		// longitude taken as its absolute value.
		double Lon = abs(alon) * Math.PI / 180;

		double Lat1 = albersParallel1 * Math.PI / 180;
		double Lat2 = albersParallel2 * Math.PI / 180;
		double centLon = albersMeridian * Math.PI / 180;
		double Lat0 = 0;

		double earthRad = 6.371002769999999;
		// n is the cone constant of the two parallels; p0 is the radius at Lat0 = 0 and p1 the
		// radius at the point.
		double n = 0.5 * (sin(Lat1) + sin(Lat2));
		double C1 = cos(Lat1) * cos(Lat1) + 2 * n * sin(Lat1);
		double p0 = earthRad * sqrt(C1 - 2 * n * sin(Lat0)) / n;
		double p1 = earthRad * sqrt(C1 - 2 * n * sin(Lat)) / n;

		double theta = n * (Lon - centLon);
		// Results are scaled by 1000 * 1000 before set rounds them to whole numbers with at least
		// seven digits.
		double x = p1 * sin(theta) * 1000.0 * 1000.0;
		double y = (p0 - p1 * cos(theta)) * 1000.0 * 1000.0;

		set(builder, "%alb-x%", "AlbX", 7, 0, x);
		set(builder, "%alb-y%", "AlbY", 7, 0, y);

		// Fields 15, 16 and 17 of the comma-split sentence are substituted as raw text; the text
		// overload of set ignores the digit arguments.
		if (this.nmea != null) {

			String[] all_nmea = this.nmea.split(",");
			//TODO check all these values
			Log.d("PDOP", all_nmea[15]);
			Log.d("HDOP", all_nmea[16]);
			Log.d("VDOP", all_nmea[17]);

			String pdop = all_nmea[15];
			String hdop = all_nmea[16];
			String vdop = all_nmea[17];
			this.set(builder, "%pdop%", "PDOP", 0, 0, pdop);
			this.set(builder, "%hdop%", "HDOP", 0, 0, hdop);
			this.set(builder, "%vdop%", "VDOP", 0, 0, vdop);
		}

		// No decimals, so an accuracy of 4.7 m gives "5".
		this.set(builder, "%accuracy%", "Accuracy", 0, 0, location.getAccuracy());

		//Show accuracy on the point
		this.updateAccuracyTextView(location);

		// Without altitude, %alt% stays in the text and no Alt sub-point is written.
		if (location.hasAltitude()) {
			this.set(builder, "%alt%", "Alt", 0, 1, location.getAltitude());
		}

		Bundle extras = location.getExtras();
		if (extras != null) {
			// Extras without a satellites key write 0.
			this.set(builder, "%sats%", "Sats", 0, 0, extras.getInt("satellites", 0));
		}

		// The filled template becomes the point's value in one call, after the sub-points were
		// already updated.
		this.setValue(builder.toString());
	}

	/**
	 * Green only for a known accuracy (>= 0) strictly below the threshold; with a threshold of 5,
	 * 4.9 is green and 5.0 red.
	 */
	private void UpdateGPSTextColor (double LastAccuracy, double desiredAccuracyFromProject){
		if (LastAccuracy >= 0 && LastAccuracy < desiredAccuracyFromProject ){
			accuracyTextVew.setTextColor(Color.parseColor(HEX_FOR_COLOR_GREEN));
		} else {
			accuracyTextVew.setTextColor(Color.parseColor(HEX_FOR_COLOR_RED));
		}
	}

	private void updateAccuracyTextView(Location location){

		if (location == null) return;

		// Float equality is the change test, so an unchanged accuracy also leaves the shown time
		// as it was.
		if (lastHorizontalAccuracy != location.getAccuracy()){

			Date time = new Date(location.getTime());
			// Formats the fix's own time, not the current time, in the device's default locale and
			// time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss a");
			String date = sdf.format(time);

			lastHorizontalAccuracy = location.getAccuracy();
			lastAccuracyAsString = "Current accuracy = " + String.valueOf(location.getAccuracy()) + "m - at " + date;
			accuracyTextVew.setText(lastAccuracyAsString);
			UpdateGPSTextColor(lastHorizontalAccuracy, desiredAccuracy);
		}
	}

	private void setNmea(String value) {
		this.nmea = value;
	}


	/**
	 * Text overload; the digit counts are accepted only so its calls match the numeric overload.
	 */
	private void set(StringBuilder value, String search, String status, int intDigits, int decDigits, String text) {
		this.set(value, search, status, text);
	}

	private void set(StringBuilder value, String search, String status, int intDigits, int decDigits, double number) {
		// Each setting is reapplied on every call because the formatter is shared across tokens.
		this.numberFormat.setGroupingUsed(false);

		// values with decimals always use a single minimum integer digit
		if (decDigits !=0){
			intDigits = 1;
		}

		this.numberFormat.setMinimumIntegerDigits(intDigits);
		this.numberFormat.setMinimumFractionDigits(decDigits);
		this.numberFormat.setMaximumFractionDigits(decDigits);

		String formatted = this.numberFormat.format(number);
		set(value, search, status, formatted);
	}

	private void set(StringBuilder value, String search, String status, String text) {
		// <summary> replace all instances of %<value>% with the GPS value
		if (search != null) {
			// pos moves past the inserted text, so replacement text that contains the token is not
			// rescanned and the loop ends.
			int pos = 0;
			while ((pos = value.indexOf(search, pos)) >= 0) {
				value.replace(pos, pos + search.length(), text);
				pos = pos + text.length();
			}
		}

		// <summary> if the project sub-points are specified then expand the GPS point into sub-points
		if (expand && status != null) {
			// Sub-points are found by name, e.g. point "Site" with status "LatD" targets
			// "Site.LatD"; a missing one is skipped.
			Point point = this.project.findPoint(this.name + "." + status);

			if (point != null) {
				point.setValue(Value.String(text));
			}
		}
	}

	/**
	 * Capture window: it shows the last known position at once, enables Save on the first live fix
	 * and drops its registrations when it stops.
	 */
	private class GPSDialog extends Dialog implements View.OnClickListener, LocationListener, GpsStatus.NmeaListener {

		private Location location = null;
		private final LocationManager manager;
		private GpsStatus.NmeaListener gsaListener;

		public GPSDialog() {
			super(GPSPoint.this.view.getContext());

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.gps);

			Button control = (Button) findViewById(R.id.save);
			control.setText(Language.get("System.Save"));
			control.setOnClickListener(this);
			// Save starts disabled; handleLocation enables it once a live fix is stored.
			control.setEnabled(false);

			control = (Button) findViewById(R.id.cancel);
			control.setText(Language.get("System.Cancel"));
			control.setOnClickListener(this);

			this.manager = (LocationManager) GPSPoint.this.view.getContext().getSystemService(Context.LOCATION_SERVICE);

			Language.sharedInstance().localiseSubviews(getWindow().getDecorView());

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			// false lets a disabled provider be chosen, so a stored last-known fix can still be
			// read from it.
			String locationProvider = this.manager.getBestProvider(criteria, false);

			// Any failure reading the last known location is ignored, leaving the dialog waiting
			// for live fixes.
			try {
				Location lastknownlocation = this.manager.getLastKnownLocation(locationProvider);
				if(lastknownlocation != null) {
					// fromFix false shows the coordinates but leaves this.location null, so Save
					// stays disabled.
					handleLocation(lastknownlocation, false);
				}
			} catch (Throwable e) {}

      // One-shot listener: only the first $GPGSA sentence is stored for the dilution values, then
      // it unregisters itself.
      manager.addNmeaListener(this.gsaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String message) {
              if (message.startsWith("$GPGSA")) {
                message.split(",");

                setNmea(message);
                // Keep only the first GSA sentence
                manager.removeNmeaListener(this);
              }
          }
      });

			// Minimums of 0 ms and 0 m request every update the provider produces.
			this.manager.requestLocationUpdates(locationProvider, 0, 0, this);
		}

		@Override
		protected void onStop() {
			super.onStop();
			try {
				// Failures while unregistering are swallowed so the dialog always finishes
				// stopping.
				this.manager.removeUpdates(this);
				this.manager.removeNmeaListener(this.gsaListener);
			} catch (Throwable e) {}
		}

		@Override
		public void onClick(View source) {
			switch (source.getId()) {
				case R.id.save:
					save();
					break;

				case R.id.cancel:
					this.dismiss();
					break;
			}
		}

		private void save() {
			// Runs only once this.location is set, through the enabled Save button or a live fix
			// with closeOnFix.
			GPSPoint.this.setLocation(this.location);
			this.dismiss();
		}

		/**
		 * Updates the display for any location; only a live fix is stored and can enable Save.
		 */
		private void handleLocation(Location location, boolean fromFix) {
			int degrees;
			double minutes;
			int prefix;
			int sec;
			boolean negative;

			if (fromFix) {
				// The Save button and status text change only on the first live fix.
				if (this.location == null) {
					((Button) findViewById(R.id.save)).setEnabled(true);
					((TextView) findViewById(R.id.status)).setText(Language.get("Point.GPS.PositionFixed"));
				}

				this.location = location;
			}

			if (!fromFix && this.location != null) {
				((Button) findViewById(R.id.save)).setEnabled(true);
				((TextView) findViewById(R.id.status)).setText(Language.get("Point.GPS.PositionFixed"));
			}

			{
				double latitude = location.getLatitude();

				if ((negative = (latitude < 0))) {
					latitude = -latitude;
				}

				// E.g. 33.8688 gives 33 degrees, minutes 52.128, prefix 52 and seconds round(7.68)
				// = 8, shown as 33°52'8" S when negative; setLocation instead keeps two decimals
				// of seconds.
				degrees = (int) Math.floor(latitude);
				minutes = (latitude - degrees) * 60;
				prefix = (int) Math.floor(minutes);
				sec = (int) Math.round((minutes - prefix) * 60);

				StringBuilder latitudeString = (new StringBuilder()).append(degrees).append("\u00b0").append(prefix).append("'").append(sec).append(negative ? "\" S" : "\" N");
				((TextView) findViewById(R.id.latitude)).setText(latitudeString.toString());
			}

			{
				double longitude = location.getLongitude();

				if ((negative = (longitude < 0))) {
					longitude = -longitude;
				}

				degrees = (int) Math.floor(longitude);
				minutes = (longitude - degrees) * 60;
				prefix = (int) Math.floor(minutes);
				sec = (int) Math.round((minutes - prefix) * 60);

				StringBuilder longitudeString = new StringBuilder();
				longitudeString.append(degrees).append("\u00b0").append(prefix).append("'").append(sec).append(negative ? "\" W" : "\" E");

				((TextView) findViewById(R.id.longitude)).setText(longitudeString.toString());
			}

			if (location.hasAltitude()) {
				// Altitude is floored and printed as a double, so 12.9 shows as "12.0m".
				double elevation = Math.floor(location.getAltitude());
				((TextView) findViewById(R.id.elevation)).setText(elevation + "m");
			} else {
				((TextView) findViewById(R.id.elevation)).setText(Language.get("Point.GPS.ErrorUnknownLatitude"));
			}

			Bundle extras = location.getExtras();
			if (extras != null && extras.containsKey("satellites")) {
				((TextView) findViewById(R.id.satellites)).setText("" + extras.getInt("satellites", 0));
			}

			// With closeOnFix the first live fix saves and closes the dialog without user action.
			if (fromFix && GPSPoint.this.closeOnFix) {
				this.save();
			}
		}

		// LocationListener Members
		@Override
		public void onLocationChanged(Location location) {
			handleLocation(location, true);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Refreshes the satellite count when the status extras carry one.
			if (extras != null && extras.containsKey("satellites")) {
				((TextView) findViewById(R.id.satellites)).setText("" + extras.getInt("satellites", 0));
			}
		}

		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			// Logs and stores each sentence passed to it, replacing the one stored before.
			Log.d("mds-nmea", nmea);
			GPSPoint.this.setNmea(nmea);
		}

	}
}
