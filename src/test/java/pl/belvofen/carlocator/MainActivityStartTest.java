/*
 * Starting MainActivity lands on the parking page: the parking button and compass are present, the
 * toolbar carries the app name and the history and rate menu items, and the category spinner used
 * by the history page is hidden.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void opensOnParkingPageWithToolbarAndMenu() {
        MainActivity activity = TestSupport.startMain();

        assertTrue(TestSupport.page(activity) instanceof CarLocatorFragment);
        assertNotNull(activity.findViewById(R.id.loc_parking_button));
        assertNotNull(activity.findViewById(R.id.loc_compass_image));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_spinner).getVisibility());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_history));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_rate));
    }
}
