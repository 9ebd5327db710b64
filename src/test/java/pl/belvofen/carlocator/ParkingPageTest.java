/*
 * Robolectric tests drive the parking page (CarLocatorFragment). They feed it permission results,
 * GPS fixes and accelerometer and magnetometer events through shadows, then read its text views,
 * indicator colour, compass image and arrow rotation. start() adds the sensors before the activity
 * starts, so the page finds them when it sets up. Parked places are written through
 * LocationRepository and AppPrefs before start(). fix(), heading() and later() each advance the
 * main looper, so the page handles the input before the asserts read its views.
 */
package pl.belvofen.carlocator;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.CarLocation;

/** Instrumenting the app's package puts its clock calls on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pl.belvofen.carlocator")
public class ParkingPageTest {
    /**
     * The permission pair the page requests, fine before coarse. answer() replies to both with the
     * same result.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final SensorManager sensors = TestSupport.app().getSystemService(SensorManager.class);
    private final LocationManager gps = TestSupport.app().getSystemService(LocationManager.class);
    /**
     * Sensors built by the shadow. The magnetometer is added only when requested, so a test can
     * check the fallback to GPS bearing.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private MainActivity activity;

    private void start(boolean granted, boolean withMagnetometer) {
        if (granted) TestSupport.grantLocation();
        shadowOf(sensors).addSensor(accelerometer);
        if (withMagnetometer) shadowOf(sensors).addSensor(magnetometer);
        activity = TestSupport.startMain();
    }

    /**
     * Replies to the last permission request with the platform's request-permissions result
     * extras, both set to the given result. The request code is read before replying, because a
     * reply can trigger a new request.
     */
    private int answer(int granted) {
        int asked = shadowOf(activity).getLastRequestedPermission().requestCode;
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted, granted});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        TestSupport.idle();
        return asked;
    }

    private void fix(double latitude, float bearing) {
        // Longitude 21.0122 and accuracy 4.5 are fixed, so the tests only vary latitude and
        // bearing.
        TestSupport.fix(latitude, 21.0122, 4.5f, bearing);
        TestSupport.idle();
    }

    /** Lying flat: field x 0 faces north, 30 west, -30 east. */
    private void heading(float fieldX) {
        // Gravity straight down the z axis means the device lies flat, so heading depends only on
        // the magnetic x and y values.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{fieldX, fieldX == 0 ? 30 : 0, -40}).build());
        TestSupport.idle();
    }

    /**
     * Advances the main looper clock. Because the app package is instrumented, the app's own time
     * checks see the same jump.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Stores a category 1 place named "parking" at 52.01, 21.0122, timed `ago` ms before now. It
     * is made the current parking and its id is returned.
     */
    private static long park(long ago) {
        CarLocation place = new CarLocation("parking", 52.01, 21.0122, ShadowSystem.currentTimeMillis() - ago);
        place.setCategoryId(1);
        long id = new LocationRepository(TestSupport.app()).insertPlace(place);
        AppPrefs.setCurrentParkingLocationId(TestSupport.app(), id);
        return id;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String clickParking() {
        activity.findViewById(R.id.loc_parking_button).performClick();
        TestSupport.idle();
        return message();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private void assertIndicator(int color, int compass) {
        assertEquals(activity.getColor(color), ((ColorDrawable) activity.findViewById(R.id.loc_indicator).getBackground()).getColor());
        assertEquals(compass, shadowOf(((ImageView) activity.findViewById(R.id.loc_compass_image)).getDrawable()).getCreatedFromResId());
    }

    private float arrow() {
        // Reduced modulo 360 so extra full turns in the rotation don't affect the comparison.
        return activity.findViewById(R.id.loc_compass_image).getRotation() % 360;
    }

    @Test
    public void locationIsAskedForExplainedAfterRefusalAndGrantStartsUpdates() {
        start(false, false);
        // Without a grant, startup requests both location permissions. The first denial, with no
        // rationale flag set, shows no dialog.
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PERMISSION_DENIED);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        activity.showPage(1);
        TestSupport.idle();
        // Once the rationale flag is set, a denial shows the explanation dialog, and OK issues a
        // fresh request with a different code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        int asked = answer(PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.dialog_need_permission_location), message());
        ok();
        assertNotEquals(asked, shadowOf(activity).getLastRequestedPermission().requestCode);
        TestSupport.grantLocation();
        // Only the low 16 bits of the request code are compared. Once granted, a fix fills in the
        // latitude, which shows that updates started.
        assertEquals(12, answer(PERMISSION_GRANTED) & 0xffff);
        fix(52.2297, 0);
        assertEquals("52.2297", text(R.id.loc_lat));
    }

    @Test
    public void fixShowsPositionAndHeadingWithIndicatorFreshForSixSeconds() {
        start(true, true);
        fix(52.2297, 0);
        // A field of -30 on x means facing east, so the compass reads 90 degrees.
        heading(-30);
        assertEquals("52.2297 21.0122 4.5", text(R.id.loc_lat) + " " + text(R.id.loc_long) + " " + text(R.id.loc_accuracy));
        assertEquals(90, Double.parseDouble(text(R.id.loc_compass)), 0.5);
        // At 5.9 s after the fix the indicator is still fresh. At 6.1 s it turns to the no-fix
        // colour and off compass, so the limit lies between the two. The heading events make the
        // page refresh.
        later(5900);
        heading(-30);
        assertIndicator(R.color.colorOkCarLocator, R.drawable.compass3);
        later(200);
        heading(-30);
        assertIndicator(R.color.colorNoCarLocator, R.drawable.compass_off3);
    }

    @Test
    public void confirmedParkingIsStoredMadeCurrentAndAddressed() {
        start(true, true);
        fix(52.2297, 0);
        heading(0);
        long before = ShadowSystem.currentTimeMillis();
        // A fresh fix plus heading makes the parking button offer confirmation. OK stores the
        // place at the fix coordinates, timed within 100 ms of the click.
        assertEquals(activity.getString(R.string.dialog_set_parking_ok), clickParking());
        ok();
        long id = AppPrefs.getCurrentParkingLocationId(activity);
        CarLocation stored = new LocationRepository(activity).getPlace(id);
        assertEquals("parking", stored.getName());
        assertEquals(52.2297, stored.getLatitude(), 1e-9);
        assertEquals(21.0122, stored.getLongitude(), 1e-9);
        assertEquals(before, stored.getTime(), 100);
        assertEquals(1, stored.getCategoryId());
        // Saving also starts the address service with the stored place under "car_location", and
        // sets the toolbar subtitle to its name.
        Intent service = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(CarLocationAddressService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, ((CarLocation) service.getParcelableExtra("car_location")).getId());
        assertEquals("parking", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void parkingButtonAsksForGpsThenWaitsForAFreshFix() {
        start(true, true);
        shadowOf(gps).setProviderEnabled(GPS_PROVIDER, false);
        // With GPS off, the button asks for GPS, and OK opens the system location settings.
        assertEquals(activity.getString(R.string.dialog_gps_off), clickParking());
        ok();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        shadowOf(gps).setProviderEnabled(GPS_PROVIDER, true);
        String noSignal = activity.getString(R.string.dialog_set_parking_no_signal);
        // With GPS on but no fix, the no-signal message shows. A fix that is 6.1 s old counts as
        // missing again.
        assertEquals(noSignal, clickParking());
        fix(52.2297, 0);
        later(6100);
        heading(0);
        assertEquals(noSignal, clickParking());
    }

    @Test
    public void parkingShowsDistanceArrowTowardItAndParkingTime() {
        // 3,723,000 ms is 1 h 2 min 3 s, so the timer starts "01:02:0" (the seconds may have
        // ticked). Moving 0.01 degrees of latitude south of the parking gives about 1.1 km.
        park(3_723_000L);
        start(true, true);
        fix(52.0, 0);
        heading(30);
        assertEquals("1.1km", text(R.id.loc_distance));
        // Facing west (field x 30) with the parking due north puts the arrow 90 degrees clockwise.
        assertEquals(90, arrow(), 1);
        assertTrue(text(R.id.loc_panding_time_parking).startsWith("01:02:0"));
        // After 25 more hours about 26 h 2 min have passed, and the label switches to
        // time_parking_format filled with 1 and 2.
        later(25 * 3_600_000L);
        heading(30);
        assertEquals(activity.getString(R.string.time_parking_format, 1, 2), text(R.id.loc_panding_time_parking));
    }

    @Test
    public void distanceInChosenUnitAndGpsBearingWithoutMagnetometer() {
        park(0);
        start(true, false);
        // 0.005 degrees south of the parking is about 556 m. With no magnetometer the GPS bearing
        // of 45 is used, so due north shows as 315.
        fix(52.005, 45);
        assertEquals("556m", text(R.id.loc_distance));
        assertEquals(315, arrow(), 1);
        // The same 556 m reads 608 yd and 1825 ft once the units preference changes.
        for (String[] unit : new String[][]{{"yard", "608yd"}, {"feet", "1825ft"}}) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(activity.getString(R.string.pref_units_key), unit[0]).commit();
            later(1000);
            fix(52.005, 45);
            assertEquals(unit[1], text(R.id.loc_distance));
        }
    }

    @Test
    public void parkingDeletedInHistoryLeavesNoStaleDistanceOrTime() {
        long id = park(0);
        start(true, true);
        fix(52.0, 0);
        assertEquals("1.1km", text(R.id.loc_distance));
        activity.showPage(0);
        // The current parking row is deleted through the content provider while the history page
        // is shown. After returning and sending a new fix, the distance and time labels are both
        // empty.
        activity.getContentResolver().delete(CarLocatorContract.Location.CONTENT_URI, "_id=" + id, null);
        activity.showPage(1);
        later(1000);
        fix(52.0, 0);
        assertEquals("", text(R.id.loc_distance) + text(R.id.loc_panding_time_parking));
    }
}
