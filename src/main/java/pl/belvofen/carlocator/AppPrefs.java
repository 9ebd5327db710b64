package pl.belvofen.carlocator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * @class AppPrefs
 *
 * Application preferences helper class
 */
public class AppPrefs {
    /** Preference keys */
    public static String notificationTimeKey = "notification_time";

    /**
     * @method getCurrentParkingLocationId
     * Get current parking location id
     * @param context - Context object
     * @return Current parking location Id
     */
    public static long getCurrentParkingLocationId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The id is stored as a string, so it is parsed here. A missing value gives 0, and a
        // non-numeric value throws NumberFormatException.
        String currentLocationId = preferences.getString(context.getString(R.string.pref_current_parking_location_id), "0");

        return Long.valueOf(currentLocationId);
    }

    /**
     * @method isHistoryDeleteConfirm
     * Dislay delete confirmation
     * @param context - Context object
     * @return True if preference is checked
     */
    public static boolean isHistoryDeleteConfirm(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_history_delete_confirm_key), true); // default is true
    }

    /**
     * @method getInstallTime
     * Get app installation time
     * @param context - Context object
     * @return App installation timestamp
     */
    public static long getInstallTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String installTimeString = preferences.getString(context.getString(R.string.pref_install_time), "0");
        // A missing value gives 0, which callers see as "not yet set".
        return Long.valueOf(installTimeString);
    }

    /**
     * @method isRemindRate
     * Get app rating preference
     * @param context - Context object
     * @return Rating reminder preference value
     */
    public static boolean isRemindRate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_remind_rate), true); // default is true
    }

    /**
     * @method getRemindRateTime
     * Get reminder show time preference
     * @param context - Context object
     * @return remind time in timestamp
     */
    public static long getRemindRateTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String remindRateTime = preferences.getString(context.getString(R.string.pref_remind_rate_time), "0");
        // Stored as a string like the other timestamps; it defaults to 0 when absent.
        return Long.valueOf(remindRateTime);
    }

    /**
     * Is history show map preference
     * @param context - Context object
     * @return True if map is displayed in history
     */
    public static boolean isHistoryShowMap(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_history_show_map_key), true); // default is true
    }

    /**
     * @method getDrawableId
     * Get drawable resource id by name
     * @param context - Context object
     * @param drawableName - string drawable name
     * @return Drawable id
     */
    public static  int getDrawableId(Context context, String drawableName) {
        // Null or empty names give -1 without a resource lookup. getIdentifier itself returns 0
        // when the name is not found, so callers can see two different "missing" values.
        if (drawableName == null || drawableName.isEmpty())
            return -1;
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Format warning string
     *
     * @param outd - parking time in timestamp
     * @param context - Context object
     * @return String formatted warring
     */
    public static String formatOldNotification(Long outd, Context context) {
        // outd is a duration in ms. At one hour or more both hours and leftover minutes are shown,
        // e.g. 90 min gives 1 h 30 min. Below that only minutes are shown.
        if (TimeUnit.MILLISECONDS.toHours(outd) > 0) {
            return context.getString(R.string.old_notification_with_hours_text, TimeUnit.MILLISECONDS.toHours(outd),
                    TimeUnit.MILLISECONDS.toMinutes(outd) % 60);
        } else {
            return context.getString(R.string.old_notification_text, TimeUnit.MILLISECONDS.toMinutes(outd) % 60);
        }
    }

    /**
     * @method getMapType
     * Get map type
     * @param context - Context object
     * @return Current map type preference value
     */
    public static int getMapType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The map type is kept as a string and defaults to "1". A non-numeric value makes
        // Integer.valueOf throw.
        String mapType = preferences.getString(context.getString(R.string.pref_map_type_key), "1");

        return Integer.valueOf(mapType);
    }

    /**
     * @method getNotificationTime
     * Get time for parking notification
     * @param context - Context object
     * @return Notification timestamp
     */
    public static long getNotificationTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This key is a plain literal, not a string resource like the other keys, so
        // setNotificationTime must use the same field.
        String notificationTime = preferences.getString(notificationTimeKey, "0");

        Log.e("get", "notification " + notificationTime);
        return Long.valueOf(notificationTime);
    }

    /**
     * @method getUnits
     * Get display metrics from preferences
     * @return Display unit string key
     */
    public static String getUnits(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, the meter key is returned, so FormatUtils.formatDistance falls
        // into its meter branch.
        return preferences.getString(context.getString(R.string.pref_units_key),
                context.getString(R.string.pref_units_meter_key)); // meter is default
    }

    /**
     * @method isIntentResolvable
     * Validate buplic application intent
     * @param context - Context object
     * @param intent - validation intent to analyze
     * @return True if intent is valid
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty result means no activity can handle the intent, and starting it would throw
        // ActivityNotFoundException.
        return infos.size() > 0;
    }

    /**
     * @method decodeBitmap
     * @param context - Context object
     * @param resId - bitmap resource identifier
     * @return Graphic image
     */
    public static Bitmap decodeBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void setCurrentParkingLocationId(Context context, long locationId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stored as a string because the getters parse it with Long.valueOf; storing it as a long
        // would make getString throw ClassCastException.
        editor.putString(context.getString(R.string.pref_current_parking_location_id), String.valueOf(locationId));
        // commit() writes synchronously and blocks the calling thread until the preferences are
        // saved.
        editor.commit();
    }

    public static void setInstallTime(Context context, long installTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_install_time), String.valueOf(installTime));
        editor.commit();
    }

    public static void setRemindRate(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_remind_rate), value);
        editor.commit();
    }

    public static void setRemindRateTime(Context context, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_remind_rate_time), String.valueOf(value));
        editor.commit();
    }

    public static void setMapType(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_map_type_key), String.valueOf(value));
        editor.commit();
    }

    public static void setNotificationTime(Context context, long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Saved as text so that getNotificationTime can read it back with getString.
        editor.putString(notificationTimeKey, Long.toString(time));
        editor.commit();
        Log.e("save", "notification " + Long.toString(time));
    }
}
