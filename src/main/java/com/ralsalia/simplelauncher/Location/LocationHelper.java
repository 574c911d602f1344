package com.ralsalia.simplelauncher.Location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ralsalia.simplelauncher.easymode.weather.util.WeatherUtil;

import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * Finds the current position through LocationManager and tells its observers an AddressInfo for
 * each fix. With needAddress the position is turned into an address line by the Geocoder;
 * otherwise the address is the plain "latitude,longitude".
 */
public class LocationHelper extends Observable {
    private static final String TAG = "LocationHelper";

    private final boolean needAddress;
    private final Context context;
    private final LocationManager locationManager;
    private final Geocoder geocoder;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setChanged();
            notifyObservers(new AddressInfo(findAddress(location), location.getAccuracy()));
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
    };

    public LocationHelper(boolean needAddress, Context context) {
        this.needAddress = needAddress;
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public boolean isNetworkAvailable() {
        return WeatherUtil.isNetworkConnected(context);
    }

    public boolean requestGpsLocation() {
        return requestLocation(LocationManager.GPS_PROVIDER);
    }

    public boolean requestNetworkLocation() {
        return requestLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Updates arrive on the calling thread's looper. A disabled provider, a missing location
     * permission or a failed registration gives false.
     */
    private boolean requestLocation(String provider) {
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                return false;
            }
            locationManager.requestLocationUpdates(provider, 0, 0, listener);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "requestLocation: " + provider, e);
            return false;
        }
    }

    /**
     * "" when the Geocoder knows no address for the position or cannot be reached.
     */
    private String findAddress(Location location) {
        if (!needAddress) {
            return location.getLatitude() + "," + location.getLongitude();
        }
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()
                    && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "findAddress", e);
        }
        return "";
    }

    public void release() {
        locationManager.removeUpdates(listener);
        deleteObservers();
    }
}
