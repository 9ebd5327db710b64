/*
 * Fixes the names that the content provider, the database helper and callers share: one authority,
 * the base content URI, one path per table, MIME types, and table and column names. Each nested
 * table type builds its collection URI by appending its path to the base URI. It also converts
 * between row ids and item URIs, so a URI made with buildUri can be read back with getIdFromUri.
 */
package pl.belvofen.carlocator.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @class CarLocatorContract
 *
 * Contract class interface constants defining names for URIs, tables, and columns.
 */
public class CarLocatorContract {
    public static final String CONTENT_AUTHORITY = "pl.belvofen.carlocator.app";
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_LOCATION = "location";
    public static final String PATH_CATEGORY = "category";

    /**
     * @class Location
     * Location table definition
     */
    public static final class Location implements BaseColumns {
        public static final Uri CONTENT_URI = CarLocatorContract.CONTENT_URI.buildUpon().appendPath(PATH_LOCATION).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_LOCATION;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_LOCATION;

        public static final String TABLE_NAME = "location";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_PHOTO = "photo";
        public static final String COLUMN_MAP = "map_image";
        public static final String COLUMN_FAVORITE = "favorite";
        public static final String COLUMN_CATEGORY_ID = "category_id";

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static long getIdFromUri(Uri uri) {
            // Reads the last path segment as the id, so location/5 gives 5; a non-numeric last
            // segment makes Long.parseLong throw NumberFormatException.
            return Long.parseLong(uri.getLastPathSegment());
        }
    }

    public static final class Category implements BaseColumns {
        public static final Uri CONTENT_URI = CarLocatorContract.CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_CATEGORY;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_CATEGORY;

        public static final String TABLE_NAME = "category";
        /**
         * Prefixed with category_ so that, unlike Location's name column, it keeps a distinct name
         * when the provider joins both tables in one query.
         */
        public static final String COLUMN_NAME = "category_name";
        public static final String COLUMN_ICON = "category_icon";

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static long getIdFromUri(Uri uri) {
            return Long.parseLong(uri.getLastPathSegment());
        }
    }
}
