/*
 * Gives the compass screen lazily created access to the process-wide OrientationLiveData and
 * LocationLiveData singletons. It fetches them with the application context, so they hold no
 * activity. getReliability creates the orientation instance if needed, and its flag comes from
 * that same instance.
 */
package pl.belvofen.carlocator;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

public class CompassViewModel
        extends AndroidViewModel {

    private OrientationLiveData orientationData;
    private LocationLiveData    locationRepository;
    public CompassViewModel( Application application ) {
        super( application );
    }

    public OrientationLiveData getOrientationData() {
        if (null == orientationData) {
            orientationData = OrientationLiveData.getInstance( getApplication().getApplicationContext()
                                                             );
        }
        return orientationData;
    }

    public LocationLiveData getLocationRepository() {
        if (null == locationRepository) {
            locationRepository = LocationLiveData.getInstance( getApplication().getApplicationContext()
                                                             );
        }
        return locationRepository;
    }


    /**
     * This is the accuracy flag of the same orientation singleton, so it works whether or not
     * getOrientationData was called first.
     */
    public LiveData<Boolean> getReliability(){
          if (null == orientationData) {
            orientationData = OrientationLiveData.getInstance( getApplication().getApplicationContext() );
        }
        return  orientationData.reliable;
    }

}
