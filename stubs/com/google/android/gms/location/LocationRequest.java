// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest):
// only the interval and priority used by LocationLiveData.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60_000L;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    /** Desired time between updates in milliseconds; passed to LocationManager as minTimeMs. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval < 0: " + millis);
        }
        interval = millis;
        return this;
    }

    /** Stored only; the stand-in always uses the GPS provider. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }
}
