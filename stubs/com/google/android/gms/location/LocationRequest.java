// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest):
// the interval and priority that LocationLiveData sets.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60_000L;

    public LocationRequest() {
    }

    /** Desired time between updates in milliseconds; passed to LocationManager as minTimeMs. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The stand-in always uses the GPS provider, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
