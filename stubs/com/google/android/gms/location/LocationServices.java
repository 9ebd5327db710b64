// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices):
// hands out a FusedLocationProviderClient backed by the framework LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    /** Returns a new client; registrations are tracked per client. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
