/*
 * Creates and upgrades the SQLite database behind the content provider, which holds parking
 * locations and their categories under the names from the contract. A fresh install builds both
 * tables and moves any single parking spot kept in default preferences into the location table. It
 * then records the new row id back in preferences and adds category 1 as the default. Upgrading
 * from version 1 instead adds the category table, the default category, and a category column
 * whose existing rows all point to category 1. Category id 1 is the shared link: both paths assign
 * it to location rows and create the category row with that id.
 */
package pl.belvofen.carlocator.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import pl.belvofen.carlocator.AppPrefs;
import pl.belvofen.carlocator.R;
import pl.belvofen.carlocator.location.CarLocation;

/**
 * @class CarLocatorDbHelper
 * RDBMS table definitions
 */
public class CarLocatorDbHelper extends SQLiteOpenHelper {
    /**
     * Kept because the creation and upgrade callbacks receive only the database, yet the migration
     * and the default category need string resources and preferences.
     */
    private Context context;

    public CarLocatorDbHelper(Context context) {
        // Version 2 means a database stored with version 1 is passed to onUpgrade(db, 1, 2), the
        // only upgrade path handled below.
        super(context, "carlocator.db", null, 2);
        this.context = context;
    }

    private void createCategoryTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + CarLocatorContract.Category.TABLE_NAME + " (" + // Table's name
                CarLocatorContract.Category._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CarLocatorContract.Category.COLUMN_NAME + " TEXT, " +
                CarLocatorContract.Category.COLUMN_ICON + " TEXT" +
                " );");
    }

    private CarLocation readParkingLocationFromPrefs(Context context) {

        CarLocation location = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored current id is copied into the place's id below; it defaults to "1" when
        // absent.
        String currentId = prefs.getString(context.getString(R.string.pref_current_parking_location_id), "1");

        String provider = prefs.getString(context.getString(R.string.pref_current_parking_location_name), "");
        String latitude = prefs.getString(context.getString(R.string.pref_current_parking_location_lat), "no");
        String longitude = prefs.getString(context.getString(R.string.pref_current_parking_location_lng), "no");
        String time = prefs.getString(context.getString(R.string.pref_current_parking_location_time), "");
        String description = prefs.getString(context.getString(R.string.pref_current_parking_location_description), "");
        String address = prefs.getString(context.getString(R.string.pref_current_parking_location_address), "");


        // The "no" defaults mark missing coordinates, so a null result means nothing is migrated.
        // When both coordinates exist, time must parse as a long, since an empty string would make
        // Long.valueOf throw.
        if (!latitude.equals("no") && !longitude.equals("no")) {
            location = new CarLocation(provider, Double.valueOf(latitude), Double.valueOf(longitude), Long.valueOf(time));
            location.setDescription(description);
            location.setName(provider);
            location.setId(Long.valueOf(currentId));
            location.setAddress(address);
        }

        return location;
    }

    private void insertDefaultCategory(SQLiteDatabase db) {
        ContentValues defaultCategory = new ContentValues();

        // The id is set explicitly to 1 because migrated and upgraded location rows store
        // category_id 1 and rely on this row existing.
        defaultCategory.put(CarLocatorContract.Category._ID, 1);
        defaultCategory.put(CarLocatorContract.Category.COLUMN_NAME, context.getString(R.string.default_category));
        defaultCategory.put(CarLocatorContract.Category.COLUMN_ICON, "icm_default");

        db.insert(CarLocatorContract.Category.TABLE_NAME, null, defaultCategory);
    }

    private void migrateParkingLocation(SQLiteDatabase db) {

        CarLocation location = readParkingLocationFromPrefs(context);
        if (location != null) {
            ContentValues parkValues = new ContentValues();
            parkValues.put(CarLocatorContract.Location.COLUMN_NAME, location.getProvider());
            parkValues.put(CarLocatorContract.Location.COLUMN_DESCRIPTION, location.getDescription());
            parkValues.put(CarLocatorContract.Location.COLUMN_TIME, location.getTime());
            parkValues.put(CarLocatorContract.Location.COLUMN_LATITUDE, location.getLatitude());
            parkValues.put(CarLocatorContract.Location.COLUMN_LONGITUDE, location.getLongitude());
            parkValues.put(CarLocatorContract.Location.COLUMN_ADDRESS, location.getAddress());
            // Photo, map image and favorite are not carried over and stay NULL; the category is
            // the default one that onCreate inserts next.
            parkValues.put(CarLocatorContract.Location.COLUMN_CATEGORY_ID, 1L);

            // The row id comes from AUTOINCREMENT rather than from the id read out of preferences;
            // insert returns -1 on failure, and that value would then be stored.
            Long currentParkingLocationId = db.insert(CarLocatorContract.Location.TABLE_NAME, null, parkValues);

            AppPrefs.setCurrentParkingLocationId(context, currentParkingLocationId);
        }
    }

    private void addCategoryColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + CarLocatorContract.Location.TABLE_NAME + " ADD COLUMN " + CarLocatorContract.Location.COLUMN_CATEGORY_ID + " INTEGER;");
        // Rows that existed before the column was added hold NULL in it, so they are all set to 1
        // to join to the default category.
        db.execSQL("UPDATE " + CarLocatorContract.Location.TABLE_NAME + " SET " + CarLocatorContract.Location.COLUMN_CATEGORY_ID + "= 1;");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + CarLocatorContract.Location.TABLE_NAME + " (" + // Table's name
                CarLocatorContract.Location._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                // Table columns
                CarLocatorContract.Location.COLUMN_NAME + " TEXT, " +
                CarLocatorContract.Location.COLUMN_DESCRIPTION + " TEXT, " +
                CarLocatorContract.Location.COLUMN_TIME + " INTEGER, " +
                CarLocatorContract.Location.COLUMN_LATITUDE + " REAL, " +
                CarLocatorContract.Location.COLUMN_LONGITUDE + " REAL, " +
                CarLocatorContract.Location.COLUMN_ADDRESS + " TEXT, " +
                CarLocatorContract.Location.COLUMN_PHOTO + " TEXT, " +
                CarLocatorContract.Location.COLUMN_MAP + " TEXT, " +
                CarLocatorContract.Location.COLUMN_FAVORITE + " INTEGER, " +
                CarLocatorContract.Location.COLUMN_CATEGORY_ID + " INTEGER" +
                " );");

        createCategoryTable(sqLiteDatabase);
        migrateParkingLocation(sqLiteDatabase);
        insertDefaultCategory(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any other version pair leaves the schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            createCategoryTable(sqLiteDatabase);
            insertDefaultCategory(sqLiteDatabase);
            addCategoryColumn(sqLiteDatabase);
        }
    }
}
