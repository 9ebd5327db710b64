/*
 * Robolectric tests cover the parking reminder. The alarm button on the parking page opens a time
 * dialog with hour and minute pickers. Confirming it stores a notification time in AppPrefs and
 * schedules an AlarmManager alarm, and firing that alarm makes NotifyService post the reminder.
 * Parking is stored before the activity starts. Tests send a fix after a change before reading the
 * button, and the page refreshes the button on those updates.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import pl.belvofen.carlocator.location.CarLocation;
import pl.belvofen.carlocator.notification.NotifyService;

/** Instrumenting the app's package puts its clock calls on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pl.belvofen.carlocator")
public class ParkingReminderTest {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    /**
     * Shadow of the app's AlarmManager, used to peek at and fire the alarms the page schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf(TestSupport.app().getSystemService(AlarmManager.class));
    private MainActivity activity;

    /**
     * Returns the parking time rather than the row id, because reminder times are checked as
     * offsets from it.
     */
    private static long park(long ago) {
        CarLocation place = new CarLocation("parking", 52.0, 21.0, ShadowSystem.currentTimeMillis() - ago);
        place.setCategoryId(1);
        AppPrefs.setCurrentParkingLocationId(TestSupport.app(), new LocationRepository(TestSupport.app()).insertPlace(place));
        return place.getTime();
    }

    private void startWithFix() {
        TestSupport.grantLocation();
        activity = TestSupport.startMain();
        fix();
    }

    private static void fix() {
        // Moves the clock forward one second, then reports a fix at 0,0 with zero accuracy and
        // bearing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.fix(0, 0, 0, 0);
        TestSupport.idle();
    }

    private ImageButton alarmButton() {
        return activity.findViewById(R.id.loc_notification_button);
    }

    private int alarmIcon() {
        return shadowOf(alarmButton().getDrawable()).getCreatedFromResId();
    }

    private AlertDialog openTimeDialog() {
        alarmButton().performClick();
        TestSupport.idle();
        // The dialog fragment is looked up by its "tekst" tag. Null means the click showed no
        // dialog.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tekst");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private static NumberPicker picker(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void chosenOffsetIsStoredAndScheduledFromTheTimeDialog() {
        long parked = park(10 * MINUTE);
        startWithFix();
        assertEquals(View.VISIBLE, alarmButton().getVisibility());
        assertEquals(R.drawable.ic_alarm_black_18dp, alarmIcon());

        AlertDialog dialog = openTimeDialog();
        NumberPicker hours = picker(dialog, R.id.dialog_notification_hour_picker);
        NumberPicker minutes = picker(dialog, R.id.dialog_notification_minute_picker);
        assertEquals(0, hours.getMinValue());
        // Hours range 0 to 24, and the minute picker shows 5-minute steps, so a picker value is an
        // index into these labels.
        assertEquals(24, hours.getMaxValue());
        assertEquals(0, minutes.getMinValue());
        assertArrayEquals(new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"},
                minutes.getDisplayedValues());
        hours.setValue(2);
        // Index 3 is the 15-minute label, so the reminder lands 2 h 15 min after the parking time.
        minutes.setValue(3);
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        long at = parked + 2 * HOUR + 15 * MINUTE;
        assertEquals(at, AppPrefs.getNotificationTime(activity));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        // The alarm wakes the device and starts NotifyService as a foreground service. After the
        // next fix the button turns red for the pending reminder.
        assertTrue(shadowOf(alarm.operation).isForegroundService());
        assertEquals(NotifyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        fix();
        assertEquals(R.drawable.ic_alarm_red_400_18dp, alarmIcon());
    }

    @Test
    public void firedAlarmPostsTheReminderThatOpensTheApp() {
        park(10 * MINUTE);
        startWithFix();
        // Sets a 30-minute reminder directly. The fired alarm's service intent is then run through
        // a real NotifyService.
        activity.onTimeSet(30 * MINUTE);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        NotifyService service = Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1).get();

        String channel = "pl.belvofen.carlocator.notification";
        NotificationManager notifications = TestSupport.app().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(channel));
        // The reminder has notification id 1, uses the app's channel, title, text and small icon,
        // and its last content intent opens MainActivity. The service then stops itself.
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals(channel, reminder.getChannelId());
        assertEquals(activity.getString(R.string.app_name), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.notification_text), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification1, reminder.getSmallIcon().getResId());
        Intent[] opens = shadowOf(reminder.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pendingReminderIsRedPrefillsTheDialogAndCancelKeepsIt() {
        long parked = park(10 * MINUTE);
        // A stored reminder 1 h 37 min after parking is still in the future, so the icon is red.
        AppPrefs.setNotificationTime(TestSupport.app(), parked + HOUR + 37 * MINUTE);
        startWithFix();
        assertEquals(R.drawable.ic_alarm_red_400_18dp, alarmIcon());
        AlertDialog dialog = openTimeDialog();
        assertEquals(1, picker(dialog, R.id.dialog_notification_hour_picker).getValue());
        // The dialog is prefilled with hour 1 and minute index 7, the 35 label, and shows text for
        // the stored 1 h 37 min offset.
        assertEquals(7, picker(dialog, R.id.dialog_notification_minute_picker).getValue());
        TextView offset = dialog.findViewById(R.id.dialog_notification_text);
        assertEquals(View.VISIBLE, offset.getVisibility());
        assertEquals(activity.getString(R.string.old_notification_with_hours_text, 1, 37), offset.getText().toString());
        // Cancelling keeps the stored time and schedules no alarm.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(parked + HOUR + 37 * MINUTE, AppPrefs.getNotificationTime(activity));
        assertNull(alarms.peekNextScheduledAlarm());

        // A 40-minute offset fills hour 0 and index 8, and uses the text without hours.
        AppPrefs.setNotificationTime(activity, parked + 40 * MINUTE);
        dialog = openTimeDialog();
        assertEquals(0, picker(dialog, R.id.dialog_notification_hour_picker).getValue());
        assertEquals(8, picker(dialog, R.id.dialog_notification_minute_picker).getValue());
        assertEquals(activity.getString(R.string.old_notification_text, 40),
                ((TextView) dialog.findViewById(R.id.dialog_notification_text)).getText().toString());
    }

    @Test
    public void alarmButtonShowsOnlyWithinADayOfParkingAndStaysBlackForAPastReminder() {
        startWithFix();
        // With no parking the button is hidden and clicking it opens no dialog.
        assertEquals(View.GONE, alarmButton().getVisibility());
        assertNull(openTimeDialog());

        // Parked 23 h ago, with a reminder 1 h after parking that has already passed. The button
        // shows in black, and the dialog starts at hour 0 with no offset text.
        long parked = park(23 * HOUR);
        AppPrefs.setNotificationTime(activity, parked + HOUR);
        activity.showPage(1);
        fix();
        assertEquals(View.VISIBLE, alarmButton().getVisibility());
        assertEquals(R.drawable.ic_alarm_black_18dp, alarmIcon());
        AlertDialog dialog = openTimeDialog();
        assertEquals(0, picker(dialog, R.id.dialog_notification_hour_picker).getValue());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_notification_text).getVisibility());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // One more hour makes the parking 24 h old, and the button hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        fix();
        assertEquals(View.GONE, alarmButton().getVisibility());
    }
}
