/*
 * Shows the live direction and distance from the current position to the saved parking spot, and
 * lets the user save a new spot or set a reminder. Location fixes and compass headings arrive as
 * LiveData from an activity-scoped CompassViewModel. Each one updates lastLocation,
 * lastLocationTime or compassHeading and then calls updateUi, which redraws the texts, the
 * notification button and the rotated compass arrow. The parking spot and reminder time are held
 * by the host activity through the ParkingHost interface captured in onAttach, so onAttach must
 * run before onActivityCreated binds the views and starts observing. Saving a spot passes a GPS
 * check, a freshness check and a confirm dialog before saveParking runs, and the nested
 * NotificationTimeDialog hands a reminder offset back to the activity.
 */
package pl.belvofen.carlocator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.concurrent.TimeUnit;

import pl.belvofen.carlocator.location.CarLocation;

public class CarLocatorFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; updateUi does nothing while false.
     */
    private boolean attached = false;
    /**
     * Incremented on each updateUi call that gets past the attached check.
     */
    private long updateCount = 0;



    private TextView latitudeText;
    private TextView longitudeText;
    private TextView timeText;
    private TextView compassText;
    private TextView accuracyText;
    private TextView distanceText;
    private TextView pendingTimeText;
    private ImageButton notificationButton;
    private ImageView compassImage;
    private Button parkingButton;
    private LinearLayout indicatorLayout;
    private CompassViewModel viewModel;

    /**
     * Set from updateCompassStatus on each heading update: true when the last fix is at most 6000
     * ms old. It gates both the no-signal dialog and saveParking.
     */
    private boolean hasParking = false;
    /**
     * Read from OrientationLiveData in onResume; when false, updateUi uses the fix's own bearing
     * as the heading instead of compassHeading.
     */
    private boolean hasMagnetometer = false;
    private Location lastLocation;
    private double compassHeading;
    /**
     * Wall-clock time in ms when lastLocation was received here, not the fix's own timestamp;
     * updateCompassStatus compares it with the current time.
     */
    private Long lastLocationTime = 0L;
    /**
     * The attaching context, cast in onAttach; it supplies and stores the parking spot and the
     * reminder time.
     */
    private ParkingHost parkingHost;


    /**
     * Looks views up through the activity, so the fragment's layout must already be in the
     * activity's view hierarchy, which is why this is called from onActivityCreated.
     */
    private void bindViews() {
        latitudeText = (TextView) getActivity().findViewById(R.id.loc_lat);
        longitudeText = (TextView) getActivity().findViewById(R.id.loc_long);
        timeText = (TextView) getActivity().findViewById(R.id.loc_time);
        compassText = (TextView) getActivity().findViewById(R.id.loc_compass);
        accuracyText = (TextView) getActivity().findViewById(R.id.loc_accuracy);
        compassImage = (ImageView) getActivity().findViewById(R.id.loc_compass_image);
        parkingButton = (Button) getActivity().findViewById(R.id.loc_parking_button);
        distanceText = (TextView) getActivity().findViewById(R.id.loc_distance);
        pendingTimeText = (TextView) getActivity().findViewById(R.id.loc_panding_time_parking);
        notificationButton = (ImageButton) getActivity().findViewById(R.id.loc_notification_button);
        indicatorLayout = (LinearLayout) getActivity().findViewById(R.id.loc_indicator);

        parkingButton.setOnClickListener(new Button.OnClickListener() {


            @Override
            public void onClick(View view) {
                onParkingButtonClicked();
            }
        });

        notificationButton.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without a saved spot there is no parking time to measure a reminder from, so the
                // click is ignored.
                if (parkingHost.getParking()==null) {
                    return;
                }
                // Passes the absolute reminder time and the parking time; the dialog turns their
                // difference into hour and minute picker values.
                DialogFragment dialog = NotificationTimeDialog.newInstance(parkingHost.getNotificationTime(), parkingHost.getParking().getTime());
                dialog.show(getFragmentManager(), "tekst");

            }
        });

    }


        private boolean hasLocationPermission() {
        // Returns true only when both fine and coarse location are granted.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void refreshMainActivity() {
        MainActivity mainAct = (MainActivity) getActivity();
        if (mainAct != null)
            mainAct.enableMyLocation();
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener oklistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_button_ok, oklistener);
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        AlertDialog alert = builder.create();
        alert.show();

    }

    @SuppressLint("MissingPermission")
    private void updateLocationText() {
        if (!hasLocationPermission())
            return;

        // Calls MainActivity.enableMyLocation only after the permission check above has passed;
        // nothing happens when the fragment has no activity.
        refreshMainActivity();

        if (lastLocation != null) {
            latitudeText.setText(String.valueOf(lastLocation.getLatitude()));
            longitudeText.setText(String.valueOf(lastLocation.getLongitude()));

        }
    }

    private void observeLocation() {
        // Observing with the view lifecycle owner stops delivery once the fragment's view is
        // destroyed.
        viewModel.getLocationRepository().observe(getViewLifecycleOwner(), new Observer<Location>() {
            @Override
            public void onChanged(Location location) {
                Log.d("***", "onChanged: location updated "+location);
                onLocationChanged(location);

            }
        });

    }

    private void observeCompass() {

        viewModel.getOrientationData().observe(getViewLifecycleOwner(), new Observer<Double>() {
            @Override
            public void onChanged(Double data) {
                // Each heading update first re-checks how fresh the last fix is, which recolours
                // the indicator and resets the hasParking flag used by the parking button.
                hasParking = updateCompassStatus();
                compassHeading = data;
                compassText.setText(String.valueOf(data));
                updateUi();



            }
        });



        viewModel.getReliability().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                value.booleanValue();
            }
        });

    }


    private void onLocationChanged(Location newLocation) {

        GeomagneticField field = new GeomagneticField(
                (float) newLocation.getLatitude(),
                (float) newLocation.getLongitude(),
                0,
                System.currentTimeMillis()
        );

        this.lastLocation = newLocation;
        // Stamped with the current time so that updateCompassStatus treats the fix as stale after
        // 6000 ms.
        this.lastLocationTime = System.currentTimeMillis();

        updateUi();

    }


    private void updateUi() {
        // Skips all work while the fragment is detached, since the body needs the activity and
        // parkingHost.
        if (!attached) {
            return;
        }
        updateCount++;
        // The parked duration is refreshed even before the first fix arrives.
        if (parkingHost.getParking()!=null)
            pendingTimeText.setText(FormatUtils.formatParkingDuration(parkingHost.getParking().getTime(), getActivity()));
        if (lastLocation == null)
            return;
        latitudeText.setText(String.valueOf(lastLocation.getLatitude()));
        longitudeText.setText(String.valueOf(lastLocation.getLongitude()));
        accuracyText.setText(String.valueOf(lastLocation.getAccuracy()));


        updateNotificationButton();

        // Distance and arrow are redrawn only when both a parking spot and a fix exist; otherwise
        // they keep their previous values.
        if (parkingHost.getParking() != null && lastLocation != null) {
            float distanceFromParking = parkingHost.getParking().distanceTo(lastLocation);

            // bearingTo gives degrees in -180..180; adding 360 to negative values maps the range
            // onto 0..360, e.g. -45 becomes 315.
            float bearingFromParking = lastLocation.bearingTo(parkingHost.getParking());
            if (bearingFromParking < 0)
                bearingFromParking += 360;

            double heading;
            // Without a magnetometer, the heading falls back to the fix's direction of travel.
            if (!hasMagnetometer) {
                Log.e("+++", "No magnetic sensor");
                heading = lastLocation.getBearing();
            } else
                heading = compassHeading;


            distanceText.setText(FormatUtils.formatDistance(distanceFromParking, getActivity()));

            // Rotates the arrow by the bearing relative to the heading. For example, bearing 90
            // and heading 30 give (360 - 90 + 30) % 360 = 300, so the rotation is 360 - 300 = 60
            // degrees clockwise.
            compassImage.setRotation((float) (360 - (360 - bearingFromParking + heading) % 360));

        }
    }


    @Override
    public void onResume() {
        // Shows the last coordinates when permission is held; the distance and parked time are
        // cleared when no spot is saved.
        updateLocationText();
        if (parkingHost.getParking() == null) {
            distanceText.setText("");
            pendingTimeText.setText("");
        }

        OrientationLiveData orl
                = OrientationLiveData.getInstance(getActivity().getApplicationContext());
        // Re-read on each resume; updateUi uses it to pick the heading source.
        hasMagnetometer = orl.hasMagneticSensor();
        super.onResume();
    }

    public AlertDialog createGpsOffDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_gps_off);
        builder.setIcon(R.drawable.ic_no_satellite_variant);
        builder.setTitle(R.string.dialog_title_gps_off);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_button_enable_gps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                // Opens the system location settings so the user can turn GPS on; nothing here
                // re-checks the provider afterwards.
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);

            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();

    }

    /**
     * this dialog is displayed after click setParking if no gps data
     */
    public AlertDialog createNoSignalDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_set_parking_no_signal);
        builder.setIcon(R.drawable.ic_no_satellite_variant);
        builder.setTitle(R.string.dialog_title_set_parking_no_signal);


        // The only button just closes the dialog; the user can retry once a fresh fix has arrived.
        builder.setPositiveButton(R.string.dialog_button_wait, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder.create();

    }

    public AlertDialog createSetParkingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_set_parking_ok);
        builder.setIcon(R.drawable.ic_map_marker1);
        builder.setTitle(R.string.dialog_title_set_parking_ok);
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // saveParking re-checks hasParking, because the fix can go stale while this dialog
                // is open.
                saveParking();

            }
        });
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();

    }



    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean updateCompassStatus() {
            // A fix counts as current for 6000 ms after it was received. One received 5 s ago
            // gives the OK colour and compass3; one received 7 s ago gives the off colour and
            // compass_off3.
            if (lastLocation != null && (System.currentTimeMillis() - lastLocationTime <= 6000)) {
                indicatorLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorOkCarLocator));
                compassImage.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                R.drawable.compass3,
                                null));
                return true;
            }
            else {
                indicatorLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorNoCarLocator));
                compassImage.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(),
                                R.drawable.compass_off3,
                                null));
                return false;
            }
    }

    public void updateNotificationButton() {
        if (getActivity() == null){
            return;
        }

        if (parkingHost.getParking() == null) {
            notificationButton.setVisibility(View.GONE);
            return;
        }
        Long notificationTime = parkingHost.getNotificationTime();
        // A reminder still in the future shows the red alarm icon; a past or zero time shows the
        // black one.
        if (notificationTime > System.currentTimeMillis()) {
            notificationButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alarm_red_400_18dp, null));
        }
        else {
            notificationButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alarm_black_18dp, null));

        }


        // the button is shown only within one day of parking
        if ( parkingHost.getParking().getTime() + 86400000L > System.currentTimeMillis())
            notificationButton.setVisibility(View.VISIBLE);
        else {
            notificationButton.setVisibility(View.GONE);
        }

    }

    /**
     * Passes the current location to the host as the new parking place.
     */
    public void saveParking() {

        // Needs a fix that was at most 6 s old at the last heading update; otherwise nothing is
        // saved and no feedback is given.
        if (hasParking) {

            // The spot is stamped with the save time, which later drives the parked duration and
            // the one-day window for the notification button.
            CarLocation carLocation = new CarLocation("parking", lastLocation.getLatitude(), lastLocation.getLongitude(), System.currentTimeMillis());
            parkingHost.setParking(carLocation);

        }
    }

    public void onParkingButtonClicked() {

        LocationManager manager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);

        // The checks run in this order: GPS provider off shows the settings dialog, no fresh fix
        // shows the wait dialog, and only then comes the confirm dialog that leads to saveParking.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            createGpsOffDialog().show();
        } else if (!hasParking) {
            createNoSignalDialog().show();
        } else {
            createSetParkingDialog().show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindViews();

        // Scoped to the activity, so any fragment of the same activity that asks for
        // CompassViewModel gets this same instance.
        viewModel = new ViewModelProvider(requireActivity(),
                new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()))
                .get(CompassViewModel.class);
        // Observers are registered before the permission request, so they receive values as soon
        // as updates begin.
        observeLocation();
        observeCompass();

        if (!hasLocationPermission()) {
            // Request code 12 is matched again in onRequestPermissionsResult.
            requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    12);
        }


    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        try {
            // The host activity must implement ParkingHost; otherwise the cast fails and attaching
            // throws.
            parkingHost = (ParkingHost) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, updateUi returns immediately.
        attached = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 12)
        {
            // Location updates start only when both requested permissions were granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                // Starts updates directly, because the LiveData's onActive may already have run
                // and returned early while permission was missing.
                LocationLiveData.getInstance(getActivity().getApplicationContext()).requestLocationUpdates();

            }
            else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) {

                        // After a denial for which Android reports that a rationale is due, this
                        // explains the need and re-requests with the same code on OK. When Android
                        // reports no rationale is due, e.g. after the user chose not to be asked
                        // again, nothing is shown.
                        showPermissionRationale(getString(R.string.dialog_need_permission_location),
                        new DialogInterface.OnClickListener() {
                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                // Request the permission
                                requestPermissions(new String[] {
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                        12);
                            }
                        });
                    }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Dialog to define notification time, hour and minute, from parking time.
     * It is used in CarLocatorFragment
     */
    public static class NotificationTimeDialog extends  DialogFragment  {

        /**
         * Interface called from dialog, after click OK to pass data about notification time.
         */
        public interface TimeSetListener {
             /**
              * The time is a duration in ms measured from the parking time, not an absolute time;
              * e.g. 2 h 35 min gives 9300000.
              */
             void onTimeSet(Long time);
        }

        /**
         * Create dialog instance with input data: notification time and parking time
         */
        public static NotificationTimeDialog newInstance(Long notificationTime, Long parkingTime) {
            // Arguments travel in a Bundle so they survive the fragment manager recreating the
            // dialog.
            NotificationTimeDialog fragment = new NotificationTimeDialog();
            Bundle args = new Bundle();
            args.putLong("time notification", notificationTime);
            args.putLong("time parking", parkingTime);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Defaults of 0 make the future-time check below fail, so missing arguments leave both
            // pickers at zero.
            Long notificationTime = 0L;
            Long parkingTime = 0L;
            if (getArguments() != null && getArguments().containsKey("time notification")) {
                notificationTime = getArguments().getLong("time notification");
                parkingTime = getArguments().getLong("time parking");

            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_notification, null);
            String[] minutes = new String[12];
            final NumberPicker hourpicker = (NumberPicker) view.findViewById(R.id.dialog_notification_hour_picker);
            final NumberPicker minutepicker = (NumberPicker) view.findViewById(R.id.dialog_notification_minute_picker);
            TextView notificationText = (TextView) view.findViewById(R.id.dialog_notification_text);

            // Blocking descendant focus keeps the pickers' text fields from taking focus and
            // opening the keyboard.
            hourpicker.setDescendantFocusability(hourpicker.FOCUS_BLOCK_DESCENDANTS);
            minutepicker.setDescendantFocusability(minutepicker.FOCUS_BLOCK_DESCENDANTS);
            hourpicker.setMinValue(0);
            // Hours run from 0 to 24; minutes are chosen by an index from 0 to 11, shown as 0, 5,
            // ..., 55.
            hourpicker.setMaxValue(24);
            minutepicker.setMinValue(0);
            minutepicker.setMaxValue(11);
            for (int i=0; i<12; i++) {
                minutes[i] = String.valueOf(5*i);
            }
            minutepicker.setDisplayedValues(minutes);

            // Only a reminder that is still in the future is shown and preloaded; a past one
            // leaves the pickers at zero.
            if (notificationTime > System.currentTimeMillis()) {


                notificationText.setText(AppPrefs.formatOldNotification(notificationTime-parkingTime, getActivity()));
                notificationText.setVisibility(View.VISIBLE);
                // The offset from parking is split into hours and a 5-minute index. For example, 2
                // h 37 min gives hour 2 and index 37 / 5 = 7, shown as 35, so the remainder is
                // dropped.
                hourpicker.setValue((int) TimeUnit.MILLISECONDS.toHours((notificationTime-parkingTime)));
                minutepicker.setValue((int) (TimeUnit.MILLISECONDS.toMinutes((notificationTime-parkingTime)) % 60)/5);
            }



            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setIcon(R.drawable.ic_alarm_black_18dp);

            builder.setView(view);
            builder.setTitle(R.string.notification_dialog_label);
            builder.setPositiveButton(R.string.notification_dialog_ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // Converts the pickers back to ms: hour 2 with index 7 gives 7200000 + 2100000
                    // = 9300000. The host activity must implement TimeSetListener or the cast
                    // throws.
                    long time = hourpicker.getValue()*60*60*1000+minutepicker.getValue()*5*60*1000;
                    ((TimeSetListener)getActivity()).onTimeSet(time);
                }
            });
            builder.setNegativeButton(R.string.notification_dialog_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });


            return builder.create();
        }
    }

    /**
     * Implemented by the host activity to handle parking from the fragment.
     */
    public interface ParkingHost {
         void setParking(CarLocation parking);
        /**
         * The fragment treats a null result as no saved spot.
         */
        CarLocation getParking();
        long getNotificationTime(); //return date in millis when the notification should be displayed
    }

}
