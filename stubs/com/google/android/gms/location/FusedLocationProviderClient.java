// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderClient):
// the real client needs Google Play services on the device; this one registers a listener for
// LocationManager.GPS_PROVIDER on the framework android.location.LocationManager instead.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocationStandIn";

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        locationManager = (LocationManager) (app != null ? app : context)
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Delivers GPS fixes to callback on looper (main looper when null). A second call for the
     * same callback replaces the earlier registration. The caller must hold a location permission;
     * without one the request is logged and dropped.
     */
    @SuppressLint("MissingPermission")
    public synchronized void requestLocationUpdates(LocationRequest request,
            final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(
                        LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onLocationChanged(List<Location> locations) {
                callback.onLocationResult(LocationResult.create(locations));
            }

            // Overridden so the listener is complete on SDKs where these are still abstract.
            @Override
            @SuppressWarnings("deprecation")
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only the GPS provider, the interval and a zero minimum distance are used. The Play
        // services fused client chooses its sources by the request's priority.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.getInterval(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
            listeners.put(callback, listener);
        } catch (SecurityException e) {
            Log.w(TAG, "location permission missing, no updates requested", e);
        }
    }

    /** Stops updates for callback; does nothing if it is not registered with this client. */
    public synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
