package pl.belvofen.carlocator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.CarLocation;
import pl.belvofen.carlocator.location.TrackerInfo;
import pl.belvofen.carlocator.notification.NotifyService;

/**
 * Hosts the four pages (history, parking, compass, categories) in one container under a toolbar,
 * and holds the current parking place for them.
 */
public class MainActivity extends AppCompatActivity implements CarLocatorFragment.ParkingHost,
        CarLocatorFragment.NotificationTimeDialog.TimeSetListener, CategoryListFragment.OnCategoryEditListener {

    /**
     * Null when the stored current id is 0; it is the shared object that the pages read through
     * getParking.
     */
    private CarLocation parking;
    private Toolbar toolbar;

    /**
     * The address service and the description dialog change the stored place; the held copy is
     * reloaded from the database.
     */
    private final BroadcastReceiver placeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadParking();
            refreshToolbar();
        }
    };

    /**
     * The history may delete the current parking; the change comes later through the main
     * looper, so it never runs inside the query that creates the database.
     */
    private final ContentObserver placeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadParking();
            refreshToolbar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        IntentFilter filter = new IntentFilter("pl.belvofen.carlocator.intent.update_address");
        filter.addAction("pl.belvofen.carlocator.intent.update_description");
        // LocalBroadcastManager delivers only within this process, so only the app's own senders
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(placeUpdateReceiver, filter);
        // Passing true also reports changes on item URIs under the location URI, such as one place
        // deleted from the history.
        getContentResolver().registerContentObserver(CarLocatorContract.Location.CONTENT_URI, true, placeObserver);
        // The first query creates the database, which moves an old version's parking in and makes
        // it the current one, so it comes before the current id is read.
        new LocationRepository(this).queryCategories().close();

        // Written once, where 0 means not yet set; remindRate counts its three days from it.
        if (AppPrefs.getInstallTime(this) == 0)
            AppPrefs.setInstallTime(this, System.currentTimeMillis());
        // After recreation the fragment manager restores the shown page itself, so a page is only
        // added on a fresh start; the held parking is not saved, so it is reloaded.
        if (savedInstanceState == null) {
            showPage(1);
            // Only on a fresh start, so a rotation never brings the rating dialog back.
            remindRate();
        } else {
            loadParking();
            refreshToolbar();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeUpdateReceiver);
        getContentResolver().unregisterContentObserver(placeObserver);
        super.onDestroy();
    }

    /**
     * Shows the rating dialog three days after the install, or after the last "remind me later".
     */
    private void remindRate() {
        // The later time counts. If installed on day 0 and postponed on day 5, the dialog can show
        // again from day 8.
        long since = Math.max(AppPrefs.getInstallTime(this), AppPrefs.getRemindRateTime(this));
        if (AppPrefs.isRemindRate(this) && System.currentTimeMillis() - since >= TimeUnit.DAYS.toMillis(3))
            RateAppDialogFragment.newRateDialog(1).show(getSupportFragmentManager(), "rate");
    }

    /**
     * 0 history, 1 parking, 2 compass, 3 categories; any other page is empty.
     */
    public void showPage(int page) {
        // The current parking may have been changed or deleted in the history.
        loadParking();
        Fragment fragment;
        switch (page) {
            case 0: fragment = new ListActivityFragment(); break;
            case 1: fragment = new CarLocatorFragment(); break;
            case 2: fragment = new CompassFragment(); break;
            case 3: fragment = new CategoryListFragment(); break;
            default: fragment = new EmptyFragment();
        }
        findViewById(R.id.toolbar_spinner).setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        // Replace drops the previous page. The commit runs later on the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        refreshToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_history) showPage(0);
        else if (id == R.id.action_parking) showPage(1);
        else if (id == R.id.action_compass) showPage(2);
        else if (id == R.id.action_categories) showPage(3);
        else if (id == R.id.action_settings) startActivity(new Intent(this, SettingsActivity.class));
        else if (id == R.id.action_info) startActivity(new Intent(this, InfoActivity.class));
        else if (id == R.id.action_rate) RateAppDialogFragment.newRateDialog(2).show(getSupportFragmentManager(), "rate");
        else return super.onOptionsItemSelected(item);
        return true;
    }

    private void loadParking() {
        long id = AppPrefs.getCurrentParkingLocationId(this);
        // Id 0 means there is no current parking, and no query is made.
        parking = id == 0 ? null : new LocationRepository(this).getPlace(id);
    }

    @Override
    public void setParking(CarLocation place) {
        // The default category, pinned to id 1 by CarLocatorDbHelper.
        place.setCategoryId(1);
        // The insert comes first because the id read on the next line comes from it.
        new LocationRepository(this).insertPlace(place);
        AppPrefs.setCurrentParkingLocationId(this, place.getId());
        parking = place;

        Intent intent = new Intent(this, CarLocationAddressService.class);
        // The service gets a parcelled copy. Its result comes back through the broadcast, and
        // loadParking then replaces the held object.
        intent.putExtra("car_location", place);
        startService(intent);
        refreshToolbar();
    }

    @Override
    public CarLocation getParking() {
        return parking;
    }

    @Override
    public long getNotificationTime() {
        return AppPrefs.getNotificationTime(this);
    }

    /**
     * The reminder is the parking time plus the offset chosen in the dialog.
     */
    @Override
    public void onTimeSet(Long offset) {
        // Parking and offset must both be non-null. Times are in milliseconds: a car parked at
        // 1000 with an offset of 3600000 gives an alarm at 3601000.
        long time = parking.getTime() + offset;
        AppPrefs.setNotificationTime(this, time);
        Intent intent = new Intent(this, NotifyService.class);
        // From API 26 a service can't be started from the background, so the alarm starts it as a
        // foreground service.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    @Override
    public void onCategoryEdit(TrackerInfo item) {
        CategoryDialogFragment.editCategoryDialog(item).show(getSupportFragmentManager(), "edit_category");
    }

    public void enableMyLocation() {
        LocationLiveData.getInstance(getApplicationContext()).requestLocationUpdates();
    }

    public void updateCarInfo(String name, String description) {
        // This changes only the held object; the database is not written.
        if (parking == null)
            return;
        parking.setName(name);
        parking.setDescription(description);
    }

    public void refreshToolbar() {
        if (parking == null) {
            toolbar.setSubtitle(null);
            return;
        }
        String description = parking.getDescription();
        // For example "Fiat - red", or just "Fiat" when the description is null or empty.
        toolbar.setSubtitle(description == null || description.isEmpty()
                ? parking.getName() : parking.getName() + " - " + description);
    }
}
