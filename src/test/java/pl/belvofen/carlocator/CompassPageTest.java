/*
 * Tests the compass page opened from the toolbar menu: the azimuth from accelerometer and
 * magnetometer readings, the face easing toward it frame by frame, the current fix with its
 * accuracy, and the pointer and distance to the saved parking. The app package runs on
 * Robolectric's clock, so frames advances the main looper in 30 ms steps to let the page redraw.
 * The last test checks the static angle helpers directly.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import pl.belvofen.carlocator.location.CarLocation;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pl.belvofen.carlocator")
public class CompassPageTest {

    private final SensorManager sensors =
            (SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE);
    /**
     * The first test adds these to the sensor manager before starting the activity.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    private static CompassFragment openCompass(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Goes through the same menu handler a tap would, which shows page 2.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_compass));
        TestSupport.idle();
        // The fragment now in the container must be the compass page.
        return (CompassFragment) TestSupport.page(activity);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's code is on Robolectric's clock (instrumentedPackages), so a frame is one tick. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }


    @Test
    public void sensorsGiveAzimuthAndFaceEasesTowardItWhileThePageShows() {
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MainActivity activity = TestSupport.startMain();
        CompassFragment compass = openCompass(activity);
        View face = activity.findViewById(R.id.big_compass_face);

        // Lying flat, the field read as (17.233, 10.149) puts north at -59.5 degrees: azimuth 300.5.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(magnetometer, new float[] {17.233f, 10.149f, -40f}).build());
        frames(1);
        // The shown azimuth drops the fraction: 300.5 prints as 300.
        assertEquals("Azimuth: 300°", text(activity, R.id.fragment_compass_azimuth_text));
        // From 0 the short way to 300.5 is -59.5: the face turns by +59.5, a step at a time.
        float first = face.getRotation();
        // After one frame the face has started turning but is short of the target.
        assertTrue(first > 0f && first < 59.5f);
        frames(10);
        float eased = face.getRotation();
        // Ten more frames bring it closer without reaching it, so each frame covers only part of
        // the remaining angle.
        assertTrue(eased > first && eased < 59.5f);

        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_parking));
        TestSupport.idle();
        // Switching to the parking page replaces the compass; its smoothed value and the face must
        // stay where they were while more frames pass.
        double left = compass.smoothedAzimuth;
        frames(5);
        assertEquals(left, compass.smoothedAzimuth, 0.0);
        assertEquals(eased, face.getRotation(), 0.0);
    }

    @Test
    public void fixShowsCurrentPositionAndAccuracyAndPointerHidesUntilParkingIsSaved() {
        TestSupport.grantLocation();
        MainActivity activity = TestSupport.startMain();
        openCompass(activity);

        TestSupport.fix(52.2296756, 21.0122287, 12.6f, 0);
        frames(1);

        assertEquals("52.2296756", text(activity, R.id.fragment_compass_current_location_latitude));
        assertEquals("21.0122287", text(activity, R.id.fragment_compass_current_location_longitude));
        // The 12.6 m accuracy is shown rounded, as 13m.
        assertEquals("13m", text(activity, R.id.fragment_compass_current_location_accuracy));
        // No parking is saved, so there is nothing to point at.
        assertEquals(View.GONE, activity.findViewById(R.id.big_compass_pointer).getVisibility());

        // Saving a parking while the page shows makes the pointer appear on the next frame.
        activity.setParking(new CarLocation(LocationManager.GPS_PROVIDER, 52.23, 21.01,
                System.currentTimeMillis()));
        frames(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.big_compass_pointer).getVisibility());
    }

    @Test
    public void parkingAndFixShowDestinationBearingDistanceAndTurnPointer() {
        TestSupport.grantLocation();
        MainActivity activity = TestSupport.startMain();
        // Parking 0.001 degrees west of the fix sent later, both on the equator.
        activity.setParking(new CarLocation(LocationManager.GPS_PROVIDER, 0.0, -0.001,
                System.currentTimeMillis()));
        openCompass(activity);

        TestSupport.fix(0.0, 0.0, 5f, 0);
        frames(1);

        // Coordinates print with seven decimals.
        assertEquals("0.0000000", text(activity, R.id.fragment_compass_destination_location_latitude));
        assertEquals("-0.0010000", text(activity, R.id.fragment_compass_destination_location_longitude));
        // Due west: bearingTo gives -90, shown as 270.
        assertEquals("270°", text(activity, R.id.fragment_compass_destination_location_azimuth));
        // 0.001 degrees of longitude on the equator is about 111 m.
        assertEquals("111m", text(activity, R.id.fragment_compass_distance_text));
        View pointer = activity.findViewById(R.id.big_compass_pointer);
        assertEquals(View.VISIBLE, pointer.getVisibility());
        // The pointer turns to the 270 degree bearing, within half a degree.
        assertEquals(270f, pointer.getRotation(), 0.5);
    }

    @Test
    public void angleRulesTakeTheShortWayAcrossNorth() {
        // angleDifference(a, b) is a minus b brought within a half turn either way: 10 - 350 is
        // -340, which becomes +20.
        assertEquals(20.0, CompassFragment.angleDifference(10, 350), 1e-9);
        assertEquals(-20.0, CompassFragment.angleDifference(350, 10), 1e-9);
        assertEquals(-90.0, CompassFragment.angleDifference(270, 0), 1e-9);
        // An exact half turn comes out as +180, not -180.
        assertEquals(180.0, CompassFragment.angleDifference(180, 0), 1e-9);

        // normalizeAngle maps into 0 up to but not including 360: -4 becomes 356 and 360 becomes
        // 0.
        assertEquals(356.0, CompassFragment.normalizeAngle(-4), 1e-9);
        assertEquals(0.0, CompassFragment.normalizeAngle(360), 1e-9);
        assertEquals(5.0, CompassFragment.normalizeAngle(365), 1e-9);

        // mapRange scales linearly from one range to another: 90.05 is halfway from 0.1 to 180,
        // and halfway from 0.02 to 8 is 4.01.
        assertEquals(0.02, CompassFragment.mapRange(0.1, 0.1, 180, 0.02, 8), 1e-9);
        assertEquals(8.0, CompassFragment.mapRange(180, 0.1, 180, 0.02, 8), 1e-9);
        assertEquals(4.01, CompassFragment.mapRange(90.05, 0.1, 180, 0.02, 8), 1e-9);
    }
}
