/*
 * Publishes location fixes from the fused location provider as one process-wide LiveData. Updates
 * are requested when the first observer becomes active and removed when the last one goes
 * inactive, and each result delivers its newest fix through setValue. requestLocationUpdates can
 * also be called directly, as the fragment does after a permission grant.
 */
package pl.belvofen.carlocator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationLiveData extends LiveData<Location> {

    private static LocationLiveData  sInstance;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    /**
     * Only the context from the first getInstance call is kept, for the instance's whole lifetime;
     * later calls get the same instance whatever context they pass.
     */
    private Context context;

    private LocationLiveData(Context context) {

        this.context = context;
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    setValue(locationResult.getLastLocation());
                }
            }
        };
    }

    public static LocationLiveData getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new LocationLiveData(context);
        }
        return sInstance;
    }



    @Override
    protected void onActive() {
        requestLocationUpdates();
        super.onActive();
    }

    @Override
    protected void onInactive() {
        fusedClient.removeLocationUpdates(locationCallback);
        super.onInactive();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // A 500 ms interval keeps fixes well inside the 6000 ms window the fragment uses to judge
        // a fix fresh.
        mLocationRequest.setInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    public void requestLocationUpdates() {
        // Returns without requesting only when neither permission is granted; either one is enough
        // here, unlike the fragment's check, which needs both.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
    }


}
