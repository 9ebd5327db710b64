/*
 * Draws a compass and the way to the parked car. Live data feeds in from the activity-scoped
 * CompassViewModel, and a 30 ms timer on a Handler draws it. The observers only store the latest
 * azimuth and location. updateCompass, run by the timer between onResume and onPause, eases the
 * displayed heading toward the sensor heading at a speed set by how far apart they are. It then
 * rotates the face and the pointer and fills in the text views. The parking location comes from
 * the host activity as a CarLocatorFragment.ParkingHost.
 */
package pl.belvofen.carlocator;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

/**
 * A {@link Fragment} showing a compass together with the current location
 * and the direction and distance to the parking location.
 */
public class CompassFragment extends Fragment {
    ImageView compassFace;
    ImageView compassGlass;
    ImageView compassPointer;
    ImageView compassLine;
    TextView  azimuthText;
    TextView  distanceText;
    TextView  currentLatitudeText;
    TextView  currentLongitudeText;
    TextView  currentAccuracyText;
    TextView  destLatitudeText;
    TextView  destLongitudeText;
    TextView  destAzimuthText;
    CompassViewModel viewModel;
    /**
     * azimuth is the latest sensor heading in degrees. smoothedAzimuth is the heading actually
     * drawn, which trails azimuth.
     */
    double azimuth;
    double smoothedAzimuth;
    double animationOffset;
    private CarLocatorFragment.ParkingHost   callback;
    private Location                       lastLocation;

    /**
     * Created on the thread that builds the fragment, so the posted updates run on that thread's
     * looper.
     */
    private Handler  handler = new Handler();
    private Runnable updateTask;

    /**
     * The observer only records the value. Drawing waits for the next timer tick, so sensor bursts
     * cost nothing extra.
     */
    private void observeAzimuth() {
        final Observer<Double> azimuthObserver;

        azimuthObserver = new Observer<Double>() {
            @Override
            public void onChanged( Double azimuth ) {
                CompassFragment.this.azimuth = azimuth;
            }
        };
        viewModel.getOrientationData().observe( getViewLifecycleOwner(), azimuthObserver );
    }

    private void observeLocation() {
        final Observer<Location> locationObserver = new Observer<Location>() {
            @Override
            public void onChanged( Location location ) {
                lastLocation = location;
            }
        };

        viewModel.getLocationRepository().observe( getViewLifecycleOwner(), locationObserver );
    }

    /**
     * tick is elapsed time in 30 ms units, so easing speed follows real time. For example, with
     * smoothedAzimuth 10 and azimuth 350, angleDifference gives -20. mapRange(20, 0.1, 180, 0.02,
     * 8) is about 0.90, so the drawn heading moves to about 9.10 for a tick of 1. Larger gaps turn
     * faster, up to 8 degrees per tick at 180. The wrapped difference makes the turn take the
     * short way across north.
     */
    private void updateCompass( double tick ) {
        // Correct azimuth
        azimuth = (azimuth + 360) % 360;

        // Smooth animation
        if (Math.abs( smoothedAzimuth - azimuth ) > 0.02) {
            double diff = angleDifference( azimuth, smoothedAzimuth );
            if (diff < 0)
                smoothedAzimuth -= mapRange( Math.abs( diff ), 0.1, 180.0, 0.02, 8 ) * tick;
            else
                smoothedAzimuth += mapRange( Math.abs( diff ), 0.1, 180.0, 0.02, 8 ) * tick;
            smoothedAzimuth = normalizeAngle( smoothedAzimuth );
        } else
            smoothedAzimuth = azimuth;
        // The label shows the raw sensor heading truncated to whole degrees, not the smoothed one.
        azimuthText.setText( getActivity().getString( R.string.fragment_compass_azimuth,
                                              (int)azimuth ) );
        if (lastLocation != null) {
            currentLongitudeText.setText( FormatUtils.formatLongitude( lastLocation.getLongitude(),
                                                                      getActivity() ) );
            currentLatitudeText.setText( FormatUtils.formatLatitude( lastLocation.getLatitude(),
                                                                    getActivity() ) );
            currentAccuracyText.setText( FormatUtils.formatMeters( lastLocation.getAccuracy(), getActivity() ) );
        }
        // Rotate animated section
        animationOffset += 3.2 * tick;


        // Rotate compass face
        compassFace.setRotation( (float)(360 - smoothedAzimuth % 360) );
        // With no parking set, the pointer is hidden. With a parking set but no fix yet, the views
        // keep whatever they last showed.
        if (callback.getParking() == null) {
            compassPointer.setVisibility( View.GONE );
        } else if( lastLocation !=null){
            compassPointer.setVisibility( View.VISIBLE );
            float distance = callback.getParking().distanceTo( lastLocation );
            float lastAzimuth = lastLocation.bearingTo( callback.getParking() );

            // bearingTo returns -180..180, so this moves negative bearings into 0..360, for
            // example -90 becomes 270.
            if (lastAzimuth < 0) {
                lastAzimuth = 360 + lastAzimuth;
            }
            // Rotate compass pointer
            compassPointer.setRotation( (float)(360 - (smoothedAzimuth + (360.0F - lastAzimuth)) % 360) );
            destLongitudeText.setText( FormatUtils.formatLongitude( callback.getParking()
                                                                           .getLongitude(),
                                                                    getActivity() ) );
            destLatitudeText.setText( FormatUtils.formatLatitude( callback.getParking()
                                                                          .getLatitude(),
                                                                   getActivity() ) );
            destAzimuthText.setText( FormatUtils.formatDegrees( lastAzimuth, getActivity() ) );

            distanceText.setText( FormatUtils.formatDistance( distance, getActivity() ) );
        }
    }

    /**
     * Views are found through the activity's view hierarchy, not this fragment's own view.
     */
    private void bindViews() {
        compassFace = ( ImageView)getActivity().findViewById( R.id.big_compass_face );
        compassGlass = ( ImageView) getActivity().findViewById( R.id.big_compass_glass );
        compassPointer = ( ImageView) getActivity().findViewById( R.id.big_compass_pointer );
        compassLine = ( ImageView) getActivity().findViewById( R.id.big_compass_line );
        azimuthText = (TextView)getActivity().findViewById( R.id.fragment_compass_azimuth_text );
        distanceText = (TextView)getActivity().findViewById( R.id.fragment_compass_distance_text );
        currentLatitudeText = (TextView)getActivity().findViewById( R.id.fragment_compass_current_location_latitude );
        currentLongitudeText = (TextView)getActivity().findViewById( R.id.fragment_compass_current_location_longitude );
        currentAccuracyText = (TextView)getActivity().findViewById( R.id.fragment_compass_current_location_accuracy );
        destLatitudeText = (TextView)getActivity().findViewById( R.id.fragment_compass_destination_location_latitude );
        destLongitudeText = (TextView)getActivity().findViewById( R.id.fragment_compass_destination_location_longitude );
        destAzimuthText = (TextView)getActivity().findViewById( R.id.fragment_compass_destination_location_azimuth );
    }

    @Override
    public void onResume() {
        // Initiate
        updateCompass( 1.0 );
        // Each run reschedules itself first, then measures the time since the previous run. A run
        // 45 ms after the last one gives a tick of 1.5.
        updateTask = new Runnable() {
            long lastTime = System.currentTimeMillis();

            @Override
            public void run() {
                handler.postDelayed( this, 30 );
                double tick = (double)(System.currentTimeMillis() - lastTime) / 30;

                lastTime = System.currentTimeMillis();
                updateCompass( tick );
            }
        };
        // A new task is built on every resume. onPause removes the one stored in updateTask, which
        // is the last one posted.
        handler.post( updateTask );
        super.onResume();
    }

    @Override
    public void onViewCreated( View view,
                               Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        bindViews();
        // The model is scoped to the activity, so it outlives view recreation and is shared with
        // other fragments of that activity. The observers use the view lifecycle, so they stop
        // when the view is destroyed.
        viewModel = new ViewModelProvider( requireActivity(),
                                      new ViewModelProvider.AndroidViewModelFactory( requireActivity().getApplication() ) )
                .get( CompassViewModel.class );
        observeLocation();
        observeAzimuth();
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The host is cast without a check, so an activity that is not a ParkingHost fails here
        // with a ClassCastException.
        callback = (CarLocatorFragment.ParkingHost)getActivity();      }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        return inflater.inflate( R.layout.fragment_compass, container, false );
    }

    @Override
    public void onPause() {
        handler.removeCallbacks( updateTask );
        super.onPause();
    }

    /**
     * Linearly maps a value from the range [a1, a2] onto the range [b1, b2].
     */
    public final static double mapRange( double s, double a1, double a2, double b1, double b2 ) {
        // The result is not clamped, so values outside [a1, a2] extrapolate. For example, s = 200
        // in [0.1, 180] onto [0.02, 8] gives about 8.89.
        return (b1 + (b2 - b1) * ((s - a1) / (a2 - a1)));
    }

    /**
     * Calculate the delta between two angles
     */
    public static double angleDifference( double mAngle, double sAngle ) {
        // For inputs in [0, 360) the result is the signed shortest turn in [-180, 180]. For
        // example, 350 minus 10 is 340, which becomes -20.
        double diff = (mAngle - sAngle);
        if (diff > 180.0)
            diff -= 360.0;
        else if (diff < -180.0)
            diff += 360.0;
        return diff;
    }

    /**
     * Normalize an angle in degrees so it is in the range [0, 360)
     */
    public static double normalizeAngle( double angle ) {
        // Java's % keeps the sign of the dividend, so this reaches [0, 360) only for inputs from
        // -360 upward. For example, -5 gives 355.
        return (angle + 360.0) % (360.0);
    }
}
