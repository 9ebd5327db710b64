/*
 * Drives MainActivity through its options menu in Robolectric and checks the settings, info and
 * rating flows end to end: the unit and history preferences, the name and version screen, the
 * store prompt with its three buttons, and the star-rating reminder shown at start. Helpers pick a
 * toolbar menu item and then follow the launch that the shadow recorded, building that activity
 * from the same intent, because Robolectric only records started intents and does not start them.
 * Dialogs are read as the latest one shown, so each step acts on the dialog it just opened.
 * Reminder state lives in AppPrefs: tests write the timestamps before a start and read the flags
 * after a click, and every start is a fresh MainActivity over the same preferences.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import pl.belvofen.carlocator.location.CarLocation;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoRateTest {

    /**
     * One day in milliseconds, 86,400,000; tests subtract multiples of it from the current time to
     * age the install and remind stamps.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * The Robolectric application of the running test, used for string resources and as the
     * preferences context.
     */
    private final Context app = TestSupport.app();

    /**
     * Selects the toolbar menu item with this id as a tap would, then settles the looper so the
     * launch, dialog or page it causes is in place before the caller looks.
     */
    private static void menu(MainActivity activity, int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        TestSupport.idle();
    }

    /**
     * Takes the next launch recorded by the shadow of from, checks that it targets type, and
     * builds that activity from the same intent through create, start and resume. It fails if no
     * launch is pending, because the intent is then null, and it fails if the intent names another
     * class.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return started;
    }

    /**
     * The dialog most recently shown anywhere; the cast fails if that dialog is not an AppCompat
     * AlertDialog.
     */
    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses one of the DialogInterface.BUTTON_* buttons and settles the looper, so whatever the
     * click opens or saves has happened before the next check.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Stores both timestamps, starts MainActivity afresh and reports whether it added the fragment
     * tagged "rate". A remind time of 0 lies far in the past, so the install time is then the
     * later stamp.
     */
    private static boolean rateDialogOnStart(long installTime, long remindTime) {
        AppPrefs.setInstallTime(TestSupport.app(), installTime);
        AppPrefs.setRemindRateTime(TestSupport.app(), remindTime);
        return TestSupport.startMain().getSupportFragmentManager().findFragmentByTag("rate") != null;
    }

    @Test
    public void settingsShowUnitSummaryAndChosenUnitReachesCompassDistance() {
        TestSupport.grantLocation();
        MainActivity activity = TestSupport.startMain();
        menu(activity, R.id.action_settings);
        SettingsActivity settings = follow(activity, SettingsActivity.class);
        PreferenceFragment screen =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The settings screen offers Up in its action bar.
        assertTrue((settings.getAppCompatActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView list = screen.getView().findViewById(android.R.id.list);
        assertEquals("Meters", screen.findPreference(app.getString(R.string.pref_units_key)).getSummary());

        // List positions are fixed by the preference order: 0 is the units list, and 1 and 2 are
        // the two history switches, so reordering the preferences breaks these clicks. Clicking 0
        // opens the unit choice, and item 1 there is Yards.
        list.performItemClick(null, 0, 0);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.idle();
        assertEquals("Yards", screen.findPreference(app.getString(R.string.pref_units_key)).getSummary());
        // Both history options start on, and one click on each turns it off.
        assertTrue(AppPrefs.isHistoryShowMap(app) && AppPrefs.isHistoryDeleteConfirm(app));
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertFalse(AppPrefs.isHistoryShowMap(app) || AppPrefs.isHistoryDeleteConfirm(app));

        // PreferenceActivity (SDK 35) takes Up as Back: the screen closes onto MainActivity below it.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        // Parks the car 0.001 degrees west of the fix that follows; both points are on the
        // equator.
        activity.setParking(new CarLocation(LocationManager.GPS_PROVIDER, 0.0, -0.001, System.currentTimeMillis()));
        menu(activity, R.id.action_compass);
        TestSupport.fix(0, 0, 0, 0);
        // Advances the paused main looper clock by 30 ms so posts due within that time run before
        // the distance is read. The expected 121yd shows 121.7 yd with its fraction dropped, not
        // rounded up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // 111.3 m is 121.7 yd.
        assertEquals("121yd", ((TextView) activity.findViewById(R.id.fragment_compass_distance_text)).getText().toString());
    }

    @Test
    public void infoShowsNameWithVersionAndPrivacyPolicy() {
        MainActivity activity = TestSupport.startMain();
        menu(activity, R.id.action_info);
        InfoActivity info = follow(activity, InfoActivity.class);

        assertEquals("Car Locator v1.0",
                ((TextView) info.findViewById(R.id.info_app_name_version)).getText().toString());
        assertEquals(app.getString(R.string.activity_info_privacy_policy),
                ((TextView) info.findViewById(R.id.activity_info_privacy_policy)).getText().toString());
    }

    @Test
    public void rateFromMenuOpensStorePageAndStopsReminders() {
        MainActivity activity = TestSupport.startMain();
        menu(activity, R.id.action_rate);
        AlertDialog prompt = shownDialog();
        assertEquals(app.getString(R.string.dialog_rate_play_store), message(prompt));
        assertEquals("No, thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Remind me later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        click(prompt, DialogInterface.BUTTON_POSITIVE);

        // The store link is an ACTION_VIEW on a market: URI carrying the app's package, and
        // pressing the button also clears the reminder flag.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pl.belvofen.carlocator", store.getDataString());
        assertFalse(AppPrefs.isRemindRate(app));
    }

    @Test
    public void storePromptNoThanksRemindLaterAndNoStoreApp() {
        MainActivity activity = TestSupport.startMain();
        menu(activity, R.id.action_rate);
        // No, thanks turns reminders off.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppPrefs.isRemindRate(app));

        // Wall time taken before the click, so the saved remind time can be bounded on both sides:
        // before <= saved <= now.
        long before = System.currentTimeMillis();
        menu(activity, R.id.action_rate);
        // Remind me later turns reminders back on and stamps the click's time as the remind time,
        // which restarts the three-day wait.
        click(shownDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(AppPrefs.isRemindRate(app));
        assertTrue(AppPrefs.getRemindRateTime(app) >= before
                && AppPrefs.getRemindRateTime(app) <= System.currentTimeMillis());

        // The web page for the app, which a browser can open when no store app is present.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=pl.belvofen.carlocator"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers a fake browser that resolves the web URL; no activity resolves the market URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that no activity resolves throws instead
        // of being recorded. The market launch therefore fails, and the web URL is the one the
        // assertion finds started.
        shadowOf(TestSupport.app()).checkActivities(true);
        menu(activity, R.id.action_rate);
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(AppPrefs.isRemindRate(app));
    }

    @Test
    public void reminderAfterThreeDaysAsksStarsAndHighRatingLeadsToStorePrompt() {
        // An install three days old with no earlier remind time is due, so this start shows the
        // star dialog.
        assertTrue(rateDialogOnStart(System.currentTimeMillis() - 3 * DAY, 0));
        AlertDialog stars = shownDialog();
        ((RatingBar) stars.findViewById(R.id.ratingBar)).setRating(4);
        click(stars, DialogInterface.BUTTON_POSITIVE);

        // The store prompt replaces the star dialog as the latest dialog shown.
        AlertDialog prompt = shownDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.dialog_rate_play_store), message(prompt));
    }

    @Test
    public void ratingOfThreeThanksAndOkStopsReminders() {
        assertTrue(rateDialogOnStart(System.currentTimeMillis() - 4 * DAY, 0));
        AlertDialog stars = shownDialog();
        ((RatingBar) stars.findViewById(R.id.ratingBar)).setRating(3);
        click(stars, DialogInterface.BUTTON_POSITIVE);

        AlertDialog thanks = shownDialog();
        assertEquals(app.getString(R.string.dialog_thanks_for_rating), message(thanks));
        click(thanks, DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppPrefs.isRemindRate(app));
        // With reminders off, even an install that is due by age shows no dialog on start.
        assertFalse(rateDialogOnStart(System.currentTimeMillis() - 4 * DAY, 0));
    }

    @Test
    public void reminderWaitsThreeDaysFromLaterOfInstallAndRemindLater() {
        long now = System.currentTimeMillis();
        // The first start on fresh preferences records the current time as the install time, so
        // nothing is due yet and no rate fragment is added.
        MainActivity first = TestSupport.startMain();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("rate"));
        assertTrue(AppPrefs.getInstallTime(app) >= now);

        // Worked cases for the wait, counted from the later of the two stamps. Install 2 days ago
        // with remind 0 gives 2 days, so it is not due. Install 10 days ago with remind 2 days ago
        // gives 2 days, so it is not due. Install 10 days ago with remind 3 days ago gives 3 days,
        // so it is due.
        assertFalse(rateDialogOnStart(now - 2 * DAY, 0));
        assertFalse(rateDialogOnStart(now - 10 * DAY, now - 2 * DAY));
        assertTrue(rateDialogOnStart(now - 10 * DAY, now - 3 * DAY));
    }
}
