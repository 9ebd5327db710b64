/*
 * Checks the data layer below the pages: the content provider's URIs for places and categories,
 * the database's creation and its upgrade from version 1, the move of a parking kept in old
 * preferences, and FormatUtils' distance and parking-time text. The tests rely on a fresh
 * database, whose first query, through the resolver or LocationRepository, creates it with the
 * default category at id 1. The count and value helpers query through the same resolver and close
 * their cursors.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static pl.belvofen.carlocator.TestSupport.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import pl.belvofen.carlocator.data.CarLocatorContract.Category;
import pl.belvofen.carlocator.data.CarLocatorContract.Location;
import pl.belvofen.carlocator.location.CarLocation;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final ContentResolver resolver = app().getContentResolver();

    @Test
    public void providerInsertsQueriesJoinsUpdatesAndDeletesLocationsAndCategories() {
        ContentValues shop = new ContentValues();
        shop.put("category_name", "Shop");
        shop.put("category_icon", "icm_shop");
        // getIdFromUri reads the new row's id back from the URI insert returns.
        long categoryId = Category.getIdFromUri(resolver.insert(Category.CONTENT_URI, shop));
        ContentValues place = new ContentValues();
        place.put("name", "Fiat");
        place.put("latitude", 52.5);
        // Files the place under the new category so the item query can show its columns joined in.
        place.put("category_id", categoryId);
        long placeId = Location.getIdFromUri(resolver.insert(Location.CONTENT_URI, place));

        try (Cursor c = resolver.query(Location.buildUri(placeId), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            // Column 0 is the row id.
            assertEquals(placeId, c.getLong(0));
            assertEquals("Fiat", c.getString(c.getColumnIndex("name")));
            // The item query joins the category, so its name and icon come with the place.
            assertEquals("Shop", c.getString(c.getColumnIndex("category_name")));
            assertEquals("icm_shop", c.getString(c.getColumnIndex("category_icon")));
        }
        assertEquals("Shop", value(Category.buildUri(categoryId), "category_name"));

        ContentValues renamed = new ContentValues();
        renamed.put("name", "Opel");
        // Updates take the collection URI with a selection.
        assertEquals(1, resolver.update(Location.CONTENT_URI, renamed, "_id=?", args(placeId)));
        ContentValues garden = new ContentValues();
        garden.put("category_name", "Garden");
        assertEquals(1, resolver.update(Category.CONTENT_URI, garden, "_id=?", args(categoryId)));
        assertEquals("Opel", value(Location.buildUri(placeId), "name"));
        // Renaming the category shows in the joined place row without touching the place.
        assertEquals("Garden", value(Location.buildUri(placeId), "category_name"));
        assertEquals(1, count(Location.CONTENT_URI, "category_id=?", args(categoryId)));

        assertEquals(1, resolver.delete(Location.CONTENT_URI, "_id=?", args(placeId)));
        assertEquals(1, resolver.delete(Category.CONTENT_URI, "_id=?", args(categoryId)));
        assertEquals(0, count(Location.CONTENT_URI, null, null));
        // Only the default category is left.
        assertEquals(1, count(Category.CONTENT_URI, null, null));
    }

    @Test
    public void providerRejectsUnknownUrisAndItemDeletesAndTypesLocations() {
        // A path the provider has no match for.
        Uri unknown = Uri.parse("content://pl.belvofen.carlocator.app/parking");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(unknown, new ContentValues(), null, null));
        // Deleting by item URI is refused for both tables; deletes go through the collection URI
        // with a selection.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(Location.buildUri(1), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(Category.buildUri(1), null, null));

        assertEquals(Location.CONTENT_TYPE, resolver.getType(Location.CONTENT_URI));
        // Collection and item URIs report different MIME types.
        assertEquals(Location.CONTENT_ITEM_TYPE, resolver.getType(Location.buildUri(3)));
    }

    @Test
    public void freshInstallMovesOldParkingIntoDefaultCategoryAsCurrentParking() {
        // Writes an old version's parking, every value stored as a string, before the database
        // exists.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_current_parking_location_id", "7")
                .putString("pref_current_parking_location_name", "Fiat")
                .putString("pref_current_parking_location_lat", "52.25")
                .putString("pref_current_parking_location_lng", "21.5")
                .putString("pref_current_parking_location_time", "123456")
                .putString("pref_current_parking_location_description", "red")
                .putString("pref_current_parking_location_address", "Polna 2")
                .commit();

        // Starting the activity makes the first query, which creates the database, moves the
        // parking in and makes it current, so the toolbar subtitle joins name and description.
        MainActivity activity = TestSupport.startMain();
        assertEquals("Fiat - red", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle()));
        assertEquals(1, count(Location.CONTENT_URI, null, null));
        CarLocation parking = activity.getParking();
        assertEquals("Fiat", parking.getName());
        assertEquals("red", parking.getDescription());
        assertEquals("Polna 2", parking.getAddress());
        assertEquals(52.25, parking.getLatitude(), 0);
        assertEquals(21.5, parking.getLongitude(), 0);
        assertEquals(123456, parking.getTime());
        // The moved parking lands in the default category.
        assertEquals(1, parking.getCategoryId());
        assertEquals("Default", parking.getCategoryName());
        // The move adds no category beyond the default.
        assertEquals(1, count(Category.CONTENT_URI, null, null));
    }

    @Test
    public void freshInstallWithoutOldParkingMakesOnlyDefaultCategory() {
        // This count is the first query, which creates the database.
        assertEquals(0, count(Location.CONTENT_URI, null, null));
        assertEquals(1, count(Category.CONTENT_URI, null, null));
        assertEquals("Default", value(Category.buildUri(1), "category_name"));
        assertEquals("icm_default", value(Category.buildUri(1), "category_icon"));
        // With nothing to move, no current parking is set; MainActivity.loadParking reads 0 as
        // none.
        assertEquals(0, AppPrefs.getCurrentParkingLocationId(app()));
    }

    @Test
    public void upgradeFromVersionOneAddsCategoriesWithExistingRowsInDefault() {
        // Builds a version-1 file by hand: a location table without a category column, holding one
        // row.
        File file = app().getDatabasePath("carlocator.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT,"
                + " time INTEGER, latitude REAL, longitude REAL, address TEXT, photo TEXT, map_image TEXT,"
                + " favorite INTEGER);");
        ContentValues old = new ContentValues();
        old.put("name", "Fiat");
        long id = v1.insert("location", null, old);
        // Stamping version 1 makes the next open through the app's database run its upgrade.
        v1.setVersion(1);
        v1.close();

        // Opening through the repository upgrades the file; the old row must then read as filed
        // under the default category.
        CarLocation place = new LocationRepository(app()).getPlace(id);
        assertEquals("Fiat", place.getName());
        assertEquals(1, place.getCategoryId());
        assertEquals("Default", place.getCategoryName());
        assertEquals(1, count(Category.CONTENT_URI, null, null));
    }

    @Test
    public void distanceShowsMetersKilometersYardsFeetOrNothingForUnknownUnit() {
        // Metres below 1000 drop the fraction: 999.9 shows as 999m.
        assertEquals("999m", FormatUtils.formatDistance(999.9f, app()));
        // From 1000 m it switches to kilometres with one decimal.
        assertEquals("1.0km", FormatUtils.formatDistance(1000f, app()));
        assertEquals("1.5km", FormatUtils.formatDistance(1500f, app()));
        setUnits("yard");
        // 100 m is about 109.4 yards, shown as 109yd.
        assertEquals("109yd", FormatUtils.formatDistance(100f, app()));
        setUnits("feet");
        // 10 m is about 32.8 feet, shown as 32ft.
        assertEquals("32ft", FormatUtils.formatDistance(10f, app()));
        setUnits("mile");
        // A unit the formatter does not know gives an empty string.
        assertEquals("", FormatUtils.formatDistance(10f, app()));
    }

    @Test
    public void parkingDurationShowsClockUnderADayAndDaysWithHoursPastIt() {
        long now = System.currentTimeMillis();
        // 3,723,000 ms is 1 h 2 min 3 s.
        assertEquals("01:02:03", FormatUtils.formatParkingDuration(now - 3_723_000L, app()));
        // One second under a day still shows as a clock.
        assertEquals("23:59:59", FormatUtils.formatParkingDuration(now - TimeUnit.DAYS.toMillis(1) + 1000, app()));
        // 26 h 5 min shows as days and hours; the minutes are dropped.
        assertEquals("1 days 2 hours", FormatUtils.formatParkingDuration(
                now - TimeUnit.HOURS.toMillis(26) - TimeUnit.MINUTES.toMillis(5), app()));
    }

    private void setUnits(String unit) {
        // commit writes synchronously, so the next format call reads the new unit.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_units_key), unit).commit();
    }

    private static String[] args(long id) {
        return new String[] {Long.toString(id)};
    }

    private int count(Uri uri, String selection, String[] args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    private String value(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(column));
        }
    }
}
