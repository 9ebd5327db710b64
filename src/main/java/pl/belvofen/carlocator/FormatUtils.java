package pl.belvofen.carlocator;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * @class FormatUtils
 *
 * Display formatting class
 */
public class FormatUtils {
    /**
     * @method formatMeters
     * Display distance in meters format
     * @param meters - double distance in meters
     * @param context - Context object
     * @return Formatted distance dtring
     */
    public static String formatMeters(double meters, Context context) {
        if (context == null)
            return "";
        // The Context is never read here; a null Context only serves to yield an empty string. The
        // value is rounded to whole meters, e.g. 12.6 prints "13m".
        return String.format("%1$.0fm", meters);
    }

    /**
     * @method formatDegrees
     * Display angle in degrees format
     * @param degrees - double degrees value
     * @param context - Context object
     * @return Formatted degrees string
     */
    public static String formatDegrees(double degrees, Context context) {
        if (context == null)
            return "";
        return String.format("%1$.0f°", degrees);
    }

    /**
     * @method formatDistance
     * Display distance in Meters, Yards or Feets
     * @param distance - float distance
     * @param context - Context object
     * @return Formatted distance string
     */
    public static String formatDistance(float distance, Context context) {
        String unit;

        if (context == null) {
            return "";
        }
        // The unit preference is compared against string resources, so renaming those keys changes
        // which branch runs; an unmatched value returns an empty string.
        if (AppPrefs.getUnits(context).equals(context.getString(R.string.pref_units_meter_key))) {
            if (distance < 1000) {
                unit = "m";
                // Below 1000 the meters are truncated toward zero, e.g. 999.9 prints "999m", not
                // "1000m".
                return String.valueOf((int) distance) + unit;
            } else {
                unit = "km";
                // At 1000 or more this shows one decimal in km, e.g. 1250 prints "1.3km" with the
                // locale's decimal separator.
                return String.format("%.1f" + unit, distance / 1000);
            }
        } else if (AppPrefs.getUnits(context).equals(context.getString(R.string.pref_units_yard_key))) {
            unit = "yd";
            // One meter is 1.0936 yards, e.g. 100 m gives 109.36 and truncates to "109yd".
            return String.valueOf((int) (float) (distance * 1.0936)) + unit; // convert meter to yard
        } else if (AppPrefs.getUnits(context).equals(context.getString(R.string.pref_units_feet_key))) {
            unit = "ft";
            // One meter is 3.2808399 feet, e.g. 10 m gives 32.8 and truncates to "32ft".
            return String.valueOf((int) (float) (distance * 3.2808399)) + unit; // convert meter to feet
        } else
            return "";
    }

    /**
     * @method formatLatitude
     * Display latitude
     * @param latitude - double latitude
     * @param context - Context object
     * @return Formatted latitude string
     */
    public static String formatLatitude(double latitude, Context context) {
        if (context == null)
            return "";
        return String.format("%1$.7f", latitude);
    }

    /**
     * Display longitude
     *
     * @param longitude - doube longitude
     * @param context   - Context object
     * @return - formatted longitude string
     */
    public static String formatLongitude(double longitude, Context context) {
        if (context == null) {
            return "";
        }
        return String.format("%1$.7f", longitude);
    }

    /**
     * @method formatParkingDuration
     * Display parking time
     * @param startTime - parking location timestamp
     * @param context - Context object
     * @return - formatted parking duration string
     */
    public static String formatParkingDuration(long startTime, Context context) {
        String parkingDurationString = "";
        // The elapsed time is taken before the null check. A startTime in the future makes it
        // negative, which gives the clock branch with negative fields.
        Long currentTime = System.currentTimeMillis() - startTime;

        if (context == null)
            return "";
        // From one full day on, only days and the remaining hours are shown, e.g. 26 h gives 1 day
        // and 2 hours.
        if (TimeUnit.MILLISECONDS.toDays(currentTime) > 0) {
            parkingDurationString = String.format(
                    context.getString(R.string.time_parking_format),
                    TimeUnit.MILLISECONDS.toDays(currentTime),
                    TimeUnit.MILLISECONDS.toHours(currentTime) % 24);
        } else {
            // Under a day this shows hh:mm:ss, e.g. 3 723 000 ms gives "01:02:03". The seconds are
            // the total seconds minus whole minutes in seconds.
            parkingDurationString = String.format(
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(currentTime),
                    TimeUnit.MILLISECONDS.toMinutes(currentTime) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(currentTime) - TimeUnit.MINUTES
                            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime))
            );
        }
        return parkingDurationString;
    }
}
