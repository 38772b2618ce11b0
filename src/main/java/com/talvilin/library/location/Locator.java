package com.talvilin.library.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.talvilin.library.AppSettings;

/**
 * The app's one location listener. While the "enablegps" setting is "true" and the app holds a
 * location permission, it listens to the GPS and network providers and keeps the best recent fix
 * in globalLocation (null until there is one). Transactions send it as "latitude,longitude".
 */
public class Locator implements LocationListener {

	private static final String TAG = "Locator";

	/** Updates at most this often, and only after this many metres of movement. */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 10;
	/** A fix older than this is replaced by any newer one, even a less accurate one. */
	private static final long STALE_MS = 2 * 60 * 1000;

	private static Locator sInstance;

	/** The best known location, or null. */
	public Location globalLocation;

	private final AppSettings mApp;
	private LocationManager mManager;
	private boolean mListening;

	private Locator(AppSettings app) {
		mApp = app;
	}

	/**
	 * Returns the shared Locator, starting location updates if they are allowed and not running.
	 */
	public static synchronized Locator getInstance(AppSettings app, Context context) {
		if (sInstance == null) {
			sInstance = new Locator(app);
		}
		if (!sInstance.mListening) {
			sInstance.initialize(context);
		}
		return sInstance;
	}

	/**
	 * Takes the providers' last known locations and asks them for updates. Does nothing when the
	 * "enablegps" setting is not "true" or no location permission is granted.
	 */
	public synchronized void initialize(Context context) {
		if (!isEnabled() || !hasPermission(context)) {
			return;
		}
		mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (mManager == null) {
			return;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (!mManager.isProviderEnabled(provider)) {
					continue;
				}
				onLocationChanged(mManager.getLastKnownLocation(provider));
				mManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
				mListening = true;
			} catch (SecurityException e) {
				Log.w(TAG, "no location permission for " + provider);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "no provider " + provider);
			}
		}
	}

	/** Stops the location updates; globalLocation keeps the last fix. */
	public synchronized void stopLocator() {
		if (mManager != null) {
			mManager.removeUpdates(this);
		}
		mListening = false;
	}

	/**
	 * "latitude,longitude" of the best known location, or "" when there is none or location use
	 * is turned off.
	 */
	public String getLocationString() {
		Location location = globalLocation;
		if (location == null || !isEnabled()) {
			return "";
		}
		return location.getLatitude() + "," + location.getLongitude();
	}

	private boolean isEnabled() {
		return Boolean.parseBoolean(mApp.getDBWrapper().getSetting(AppSettings.SETTING_ENABLE_GPS));
	}

	private static boolean hasPermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Keeps the new fix when there is none yet, the old one is stale, or the new one is as accurate. */
	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		Location current = globalLocation;
		if (current == null
				|| location.getTime() - current.getTime() > STALE_MS
				|| (location.getTime() >= current.getTime() && location.getAccuracy() <= current.getAccuracy())) {
			globalLocation = location;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
