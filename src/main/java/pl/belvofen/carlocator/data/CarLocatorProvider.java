package pl.belvofen.carlocator.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * @class CarLocatorProvider
 *
 * RDBMS content provider database class
 */
public class CarLocatorProvider extends ContentProvider {
    // The URI Matcher used by this content provider.
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * This builder is shared by all instances and calls; its tables are set once in the static
     * block below.
     */
    private static final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    private CarLocatorDbHelper dbHelper;

    static {
        // Location rows are LEFT JOINed with their category, so a location with no matching
        // category still appears, with null category columns.
        queryBuilder.setTables(CarLocatorContract.Location.TABLE_NAME + " LEFT JOIN " + CarLocatorContract.Category.TABLE_NAME + " ON " + CarLocatorContract.Location.TABLE_NAME + "."
        + CarLocatorContract.Location.COLUMN_CATEGORY_ID + " = " + CarLocatorContract.Category.TABLE_NAME + "." + CarLocatorContract.Category._ID);
    }

    /**
     * These codes are what uriMatcher.match returns. They must stay distinct and must differ from
     * NO_MATCH.
     */
    static final int LOCATION = 100;
    static final int LOCATION_ID = 101;
    static final int CATEGORY_ID = 102;
    static final int CATEGORY = 103;

    static UriMatcher buildUriMatcher() {
        // 1) The code passed into the constructor represents the code to return for the root URI
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authority = CarLocatorContract.CONTENT_AUTHORITY;

        // 2) Use the addURI("authority", "path", code) function to associate each URI with the
        // integer code. Remember, you can use the * symbol to match a string of any values, and
        // use the # symbol to match a string of numeric characters.
        matcher.addURI(authority, CarLocatorContract.PATH_LOCATION, LOCATION);
        // "#" only matches numeric segments, which keeps the later Long.parseLong in getIdFromUri
        // from failing.
        matcher.addURI(authority, CarLocatorContract.PATH_LOCATION + "/#", LOCATION_ID);

        matcher.addURI(authority, CarLocatorContract.PATH_CATEGORY, CATEGORY);
        matcher.addURI(authority, CarLocatorContract.PATH_CATEGORY + "/#", CATEGORY_ID);

        return matcher;
    }

    /**
     * @method queryCategoryById
     * Run query for Category table by id
     * @param projection - array of columns
     * @param id - table id
     * @return Cursor object
     */
    private Cursor queryCategoryById(String[] projection, long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The path constant equals the table name "category", so this qualifies _ID with the
        // table.
        String categoryId = CarLocatorContract.PATH_CATEGORY + "." + CarLocatorContract.Category._ID + "=?";

        return db.query(CarLocatorContract.Category.TABLE_NAME, projection,
                categoryId, new String[]{Long.toString(id)},null, null, null);
    }

    /**
     * @method queryLocations
     * Run query for Location table
     * @param projection - array of columns
     * @param sortOrder - order string
     * @param selection - selection string
     * @param args - selection args
     * @return Cursor object
     */
    private Cursor queryLocations(String[] projection, String sortOrder, String selection, String[] args) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        return queryBuilder.query(db, projection,
                /* selection */ selection,
                /* selectionArgs */ args,
                /* groupBy */ null,
                /* having */ null,
                /* sortOrder */ sortOrder);
    }

    /**
     * @method queryLocationById
     * Run query for Location table by id
     * @param projection - array of columns
     * @param id - table id
     * @return Cursor object
     */
    private Cursor queryLocationById(String[] projection, long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The column is qualified because both joined tables have an _ID column, and an
        // unqualified _ID would be ambiguous.
        String locationId = CarLocatorContract.PATH_LOCATION + "." + CarLocatorContract.Location._ID + "=?";

        return queryBuilder.query(db, projection,
                /* selection */ locationId,
                /* selectionArgs */ new String[]  {Long.toString(id)},
                /* groupBy */ null,
                /* having */ null,
                /* sortOrder */ null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Keep track of how many rows were deleted
        int rowsDeleted;

        // Try to match the URI to a directory or item
        final int match = uriMatcher.match(uri);
        switch (match) {
            case LOCATION: {
                // With a null selection SQLite's delete does not return a count, so "1" is used to
                // delete all rows and still get the number removed.
                if (selection == null)
                    selection = "1";
                rowsDeleted = db.delete(CarLocatorContract.Location.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case CATEGORY: {
                if (selection == null)
                    selection = "1";
                rowsDeleted = db.delete(CarLocatorContract.Category.TABLE_NAME, selection, selectionArgs);
                break;
            }
            default:
                // Item URIs such as location/# are not accepted for delete; callers must pass a
                // selection on the directory URI.
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
        // Notify observers only when rows were deleted
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Use the Uri Matcher to determine what kind of URI this is.
        final int match = uriMatcher.match(uri);

        switch (match) {
            case LOCATION:
                return CarLocatorContract.Location.CONTENT_TYPE;
            case LOCATION_ID:
                return CarLocatorContract.Location.CONTENT_ITEM_TYPE;
            case CATEGORY:
                return CarLocatorContract.Category.CONTENT_TYPE;
            case CATEGORY_ID:
                return CarLocatorContract.Category.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        Uri returnUri;

        switch (match) {
            case LOCATION:
                long _id = db.insert(CarLocatorContract.Location.TABLE_NAME, null, values);
                // db.insert returns -1 on failure, so any non-positive id is reported as a failed
                // insert.
                if (_id > 0) {
                    returnUri = CarLocatorContract.Location.buildUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case CATEGORY:
                long categoryId = db.insert(CarLocatorContract.Category.TABLE_NAME, null, values);
                if (categoryId > 0) {
                    returnUri = CarLocatorContract.Category.buildUri(categoryId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers of the directory URI are told on every successful insert.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new CarLocatorDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retCursor;
        switch (uriMatcher.match(uri)) {
            // "location"
            case LOCATION: {
                retCursor = queryLocations(projection, sortOrder, selection, selectionArgs);
                break;
            }

            // "location/#"
            case LOCATION_ID: {
                // The UriMatcher has already ensured that the last segment is numeric.
                long locationId = CarLocatorContract.Location.getIdFromUri(uri);
                retCursor = queryLocationById(projection, locationId);
                break;
            }

            // "category"
            case CATEGORY: {
                retCursor = dbHelper.getReadableDatabase().query(
                        CarLocatorContract.Category.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            // "category/#"
            case CATEGORY_ID: {
                long categoryId = CarLocatorContract.Category.getIdFromUri(uri);
                retCursor = queryCategoryById(projection, categoryId);
                break;
            }

            // By default, we assume a bad URI
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // This registers the cursor for changes to the queried URI, so notifyChange on that URI
        // makes loaders re-query.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = uriMatcher.match(uri);
        int updatedRows;

        switch (match) {
            case LOCATION:
                updatedRows = db.update(CarLocatorContract.Location.TABLE_NAME, values, selection, selectionArgs);
                break;
            case CATEGORY:
                updatedRows = db.update(CarLocatorContract.Category.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri : " + uri);
        }

        // Observers are notified even when no row was changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRows;
    }
}
