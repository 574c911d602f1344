/*
 * Finds the device position for the weather feature by registering one listener on the network
 * provider and one on the GPS provider. A cycle starts with refreshLocation, which posts a message
 * to a main-looper Handler that calls requestLocationUpdates. The first fix from either provider
 * is stored, reported once through LocationCallback.onLocationReady, and ends the cycle by
 * removing both listeners. A three-minute timeout also ends a cycle that gets no fix.
 * getBestLocation then picks between the last GPS and network fixes by age and accuracy.
 */
package com.ralsalia.simplelauncher.easymode.weather.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ralsalia.simplelauncher.easymode.weather.util.WeatherUtil;

public class LocationUpdater {
    private LocationManager locationManager;
    private Context context;
    private String logTag = "UpdateLocation";
    /**
     * True from the moment a cycle opens at least one provider until the next refreshLocation
     * resets it; stopLocationUpdates leaves it set, so while it stays true requestLocationUpdates
     * does nothing.
     */
    private boolean isRequestingUpdate = false;
    /**
     * Guards the callback so only the first fix of a cycle reaches it, whichever provider delivers
     * it.
     */
    private boolean isLocationUpdateFound = false;

    private LocationListener gpsListener = null;
    private LocationListener networkListener = null;

    /**
     * Last fix from each provider. Nothing clears these, so a fix from an earlier cycle can still
     * be chosen by getBestLocation.
     */
    private Location gpsLocation = null;
    private Location networkLocation = null;

    /**
     * Overwritten by isLocationEnabled on every request attempt, before the provider branches read
     * them.
     */
    private boolean isNetworkProvideEnable = true;
    private boolean isGPSProvideEnable = true;

    /**
     * Track which listeners are registered, so stopLocationUpdates removes only those and repeated
     * stops are harmless.
     */
    private boolean isNetworkRequestOpen = false;
    private boolean isGPSRequestOpen = false;

    private LocationCallback callback = null;
    private Runnable timeout = null;

    /**
     * The presenter is kept only as a LocationCallback. Both listeners are built once here and
     * reused for every cycle.
     */
    public LocationUpdater(Context context, WeatherPresenterImpl callback) {
        Log.d(logTag, "Init UpdateLocation");
        this.context = context;
        this.callback = callback;
        locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    gpsLocation = location;
                    // The fix is stored before the callback runs, so getBestLocation, which the
                    // presenter calls from the callback, already sees it.
                    if (!isLocationUpdateFound) {
                        LocationUpdater.this.callback.onLocationReady(true);
                        isLocationUpdateFound = true;
                        // Stopping at the first fix also drops the other provider's request, so a
                        // cycle reports at most one fix.
                        stopLocationUpdates();
                        Log.d(logTag, "GPS onLocationChanged.");
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Enabling a provider while its listener is registered restarts the cycle, but
                // only until a weather fetch has completed.
                if (!WeatherPresenterImpl.weatherFetched) {
                    refreshLocation();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    networkLocation = location;
                    if (!isLocationUpdateFound) {

                        LocationUpdater.this.callback.onLocationReady(true);
                        isLocationUpdateFound = true;
                        stopLocationUpdates();
                        Log.d(logTag, "Network onLocationChanged.");
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (!WeatherPresenterImpl.weatherFetched) {
                    refreshLocation();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * Resets both flags so a new cycle can start even while one is open. The posted message makes
     * the registration happen on the main thread.
     */
    public void refreshLocation() {
        Log.d(logTag, "getLocation: ");
        isLocationUpdateFound = false;
        isRequestingUpdate = false;
        try {
            handler.sendEmptyMessage(MSG_REQUEST_LOCATION_UPDATE);
        } catch (Exception e) {
            Log.d(logTag, "Can not get the location:" + e.toString());
        }
    }

    public void requestLocationUpdates() {
        Log.d(logTag, "requestLocationUpdate: " + isRequestingUpdate);
        // locationManager is null-checked before isLocationEnabled, which dereferences it and also
        // refreshes the two provider flags read below.
        if (!isRequestingUpdate && WeatherUtil.isScreenOn(context)
                && locationManager != null && isLocationEnabled()
                && !isAirplaneModeOn()) {
            try {
                if (isNetworkProvideEnable && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Updates arrive at most every 10,000 ms and only after a move of at least 1
                    // m.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            10 * 1000, // 10s
                            1, // 1m
                            networkListener);
                    isNetworkRequestOpen = true;
                    Log.d(logTag, "isNetworkRequestOpen = true;");
                } else {
                    Log.d(logTag, "Have no permission ACCESS_COARSE_LOCATION");
                }
                if (isGPSProvideEnable && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 10 * 1000, // 10s
                            1, // 1m
                            gpsListener);
                    isGPSRequestOpen = true;
                    Log.d(logTag, "isGPSRequestOpen = true;");
                } else {
                    Log.d(logTag, "Have no permission ACCESS_FINE_LOCATION");
                }
            } catch (Exception e) {
                Log.d(logTag, "An Exception occurred because of requestLocationUpdates failed. e:" + e.toString());
                e.printStackTrace();
            } finally {
                // This sits in finally, so a provider opened before an exception on the other
                // provider still gets a timeout and marks the cycle as running.
                if (isNetworkRequestOpen || isGPSRequestOpen) {
                    isRequestingUpdate = true;
                    isLocationUpdateFound = false;
                    // An earlier cycle's timeout is removed, so this cycle keeps its own three
                    // minutes.
                    handler.removeCallbacks(timeout);
                    timeout = new Runnable() {
                        @Override
                        public void run() {
                            stopLocationUpdates();
                        }
                    };
                    // 1000 × 60 × 3 = 180,000 ms, which is three minutes. The timeout only removes
                    // the listeners and never calls the callback, so a cycle without a fix ends
                    // with no report.
                    handler.postDelayed(timeout, 1000 * 60 * 3);
                    Log.d(logTag, "Waiting for network location or gps change!");
                }
            }
        }else if(isAirplaneModeOn()){
            handler.sendEmptyMessage(MSG_STOP_LOCATION_UPDATES);
        }
    }

    /**
     * Returns whether the system location mode is anything but off. As a side effect it sets each
     * provider flag, true only if that provider is enabled and the device has the matching
     * hardware feature.
     */
    private boolean isLocationEnabled() {
        int locationMode = Settings.Secure.getInt(context.
                getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        boolean isLocationOpen = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        isNetworkProvideEnable = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
        isGPSProvideEnable = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
        Log.d(logTag, "isLocationOpen:" + isLocationOpen
                + " isNetworkProvideEnable:" + isNetworkProvideEnable
                + " isGPSProvideEnable:" + isGPSProvideEnable);
        return isLocationOpen;
    }

    /**
     * Reads the global airplane setting, treating a missing value as 0, meaning off.
     */
    private boolean isAirplaneModeOn() {
        int isAirPlaneMode = Settings.Global.getInt(context.
                        getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        return (isAirPlaneMode == 1);
    }

    /**
     * Removes each registered listener only while its permission is still granted. The open flag
     * is cleared either way.
     */
    void stopLocationUpdates() {
        if (isNetworkRequestOpen) {
            if (networkListener != null
                    && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    locationManager.removeUpdates(networkListener);
                } catch (Exception e) {
                    Log.d(logTag, e.toString());
                }
            }
            isNetworkRequestOpen = false;
        }
        if (isGPSRequestOpen) {
            if (gpsListener != null
                    && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    locationManager.removeUpdates(gpsListener);
                } catch (Exception e) {
                    Log.d(logTag, e.toString());
                }
            }
            isGPSRequestOpen = false;
        }
        Log.d(logTag, "Location updates close.");
    }

    /**
     * Returns the GPS fix when isBetterLocation prefers it over the network fix. Otherwise it
     * returns the network fix, or null when neither provider has reported.
     */
    public Location getBestLocation() {
        if (isBetterLocation(gpsLocation, networkLocation)) {
            Log.d(logTag, "BetterLocation.GpsLocation "
                    + " Longitude:" + gpsLocation.getLongitude() + " Latitude:" + gpsLocation.getLatitude());
            return gpsLocation;
        } else {
            if (networkLocation != null) {
                Log.d(logTag, "BetterLocation.NetworkLocation "
                        + " Longitude:" + networkLocation.getLongitude() + " Latitude:" + networkLocation.getLatitude());
                return networkLocation;
            }
            return null;
        }
    }

    /**
     * Returns true if location A is better than location B
     */
    private boolean isBetterLocation(Location locationA, Location locationB) {
        // A missing A always loses, and a present A beats a missing B.
        if (locationA == null) {
            return false;
        }
        if (locationB == null) {
            return true;
        }
        // threshold on the elapsed realtime difference, in nanoseconds
        final long TIME_OVERLAP = 11000000000L;
        // check time
        long timeDelta = locationA.getElapsedRealtimeNanos() - locationB.getElapsedRealtimeNanos();
        // Example: A at 20 s and B at 5 s of elapsed realtime gives a delta of 15 s, above 11 s,
        // so A wins. With a delta of 5 s the accuracy checks decide.
        boolean isSignificantlyNewer = timeDelta > TIME_OVERLAP;
        boolean isSignificantlyOlder = timeDelta < -TIME_OVERLAP;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // if A has no accuracy
        if (!locationA.hasAccuracy()) {
            return false;
        }
        // if B has no accuracy
        if (!locationB.hasAccuracy()) {
            return true;
        }
        // if A has smaller uncertainty radius
        return locationA.getAccuracy() < locationB.getAccuracy();
    }

    /**
     * Reports the end of a cycle. This class only ever passes true.
     */
    interface LocationCallback {
        void onLocationReady(boolean success);
    }

    private static final int MSG_REQUEST_LOCATION_UPDATE = 0;
    private static final int MSG_STOP_LOCATION_UPDATES = 1;
    /**
     * Runs on the main looper, so location requests and removals are made from the main thread
     * whatever thread calls refreshLocation.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case MSG_REQUEST_LOCATION_UPDATE:
                    // Queued duplicates are dropped, so a burst of refreshLocation calls leads to
                    // a single request attempt.
                    handler.removeMessages(MSG_REQUEST_LOCATION_UPDATE);
                    requestLocationUpdates();
                    break;
                case MSG_STOP_LOCATION_UPDATES:
                    handler.removeMessages(MSG_STOP_LOCATION_UPDATES);
                    stopLocationUpdates();
                    break;
            }
        }
    };
}
