/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees, 0 up to 360. A
 * single instance per process publishes it as LiveData. The sensors are registered in onActive
 * when the first observer appears and unregistered in onInactive when the last one leaves. Each
 * sensor event stores its vector, then recomputes the rotation matrix from the latest pair. The
 * azimuth is published only when that matrix is valid. A separate reliable flag tracks the
 * sensors' accuracy reports.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class OrientationLiveData
        extends LiveData<Double> implements SensorEventListener {

    private static OrientationLiveData instance;
    /**
     * Starts as true. Any accuracy report from any registered sensor overwrites it, so the last
     * report decides the value.
     */
    public MutableLiveData<Boolean> reliable = new MutableLiveData<>( true );
    private SensorManager sensorManager;
    private Sensor        accelerometer;
    private Sensor        magnetometer;
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private float[] orientation = new float[3];
    private double  azimuthDegrees = 0;

    private OrientationLiveData( Context context ) {
        sensorManager = (SensorManager)context.getSystemService( Context.SENSOR_SERVICE );
        accelerometer = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
        magnetometer = sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
    }

    /**
     * The context of the first call is kept for the life of the process. Callers pass the
     * application context.
     */
    public static OrientationLiveData getInstance( Context context ) {
        if (null == instance) {
            instance = new OrientationLiveData( context );
        }
        return instance;
    }

    @Override
    protected void onActive() {
        sensorManager.registerListener( this, accelerometer,
                                        SensorManager.SENSOR_DELAY_UI
                                      );
        sensorManager.registerListener( this, magnetometer,
                                        SensorManager.SENSOR_DELAY_UI
                                      );
        // Gyroscope events are delivered too. They change no stored vector, but still trigger a
        // recompute from the latest readings.
        sensorManager.registerListener( this,
                                        sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE ),
                                        SensorManager.SENSOR_DELAY_UI
        );
        super.onActive();
    }

    @Override
    protected void onInactive() {
        sensorManager.unregisterListener( this );

        super.onInactive();
    }

    public boolean hasMagneticSensor() {
        Sensor magneticSensor =  sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
        return magneticSensor != null;
    }

    @Override
    public void onAccuracyChanged( Sensor sensor,
                                   int accuracy ) {

        // SENSOR_STATUS_UNRELIABLE clears the flag, and every other accuracy level sets it.
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            reliable.setValue( false );

        } else {
            reliable.setValue( true );
        }

    }

    @Override
    public void onSensorChanged( SensorEvent event ) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                gravity = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                break;
            default:
        }

        // Update rotation matrix, which is needed to update orientation angles.
        if (gravity != null && geomagnetic != null) {
            if (SensorManager.getRotationMatrix( rotationMatrix,
                                                 inclinationMatrix,
                                                 gravity,
                                                 geomagnetic
                                               )) {

                SensorManager.getOrientation( rotationMatrix, orientation );
                // orientation[0] is the azimuth in radians, from -π to π, so after conversion it
                // lies in -180..180 before the shift below.
                azimuthDegrees = Math.toDegrees( orientation[ 0 ] );

                if (azimuthDegrees < 0) {
                    // add 360 if azimuth < 0 for full 0 ... + 359.9 range of azimuth
                    azimuthDegrees = 360 + azimuthDegrees;
                }

                setValue( azimuthDegrees );
            }
        }
    }
}
