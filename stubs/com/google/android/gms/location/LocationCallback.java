// Stand-in for Google Play services location (com.google.android.gms.location.LocationCallback):
// receives the fixes delivered by FusedLocationProviderClient.
package com.google.android.gms.location;

/**
 * There is no onLocationAvailability here, unlike the Play services callback.
 */
public abstract class LocationCallback {

    /** Called on the looper given to requestLocationUpdates; the default does nothing. */
    public void onLocationResult(LocationResult result) {
    }
}
