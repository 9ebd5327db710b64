/*
 * Reads and writes categories and saved places through the app's ContentResolver, using the
 * CarLocatorContract URIs. Rows become TrackerInfo categories or CarLocation places, and objects
 * go back as ContentValues keyed by the same column names. Each call opens and closes its own
 * cursor, except queryCategories, which hands its cursor to the caller. Nothing is cached between
 * calls.
 */
package pl.belvofen.carlocator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.CarLocation;
import pl.belvofen.carlocator.location.TrackerInfo;

public class LocationRepository {

    Context context;

    public LocationRepository( Context context ) {

        this.context = context;
    }

    /**
     * The cursor must already sit on a row. Most fields are read by fixed column position, so the
     * location query's projection order must match. The category name and icon are looked up by
     * column name. Column 1 is used both for the constructor and for setName.
     */
    public static CarLocation cursorToPlace( Cursor data ) {
        CarLocation place = new CarLocation( data.getString( 1 ),
                                             data.getDouble( 4 ),
                                             data.getDouble( 5 ),
                                             data.getLong( 3 )
                                          );
        place.setAddress( data.getString( 6 ) );
        place.setDescription( data.getString( 2 ) );
        place.setId( data.getLong( 0 ) );
        place.setFavorite( data.getInt( 9 ) );
        place.setName( data.getString( 1 ) );
        place.setCategoryId( data.getLong( 10 ) );
        place.setCategoryName( data.getString( data.getColumnIndex( "category_name" ) ) );
        place.setCategoryIcon( data.getString( data.getColumnIndex( "category_icon" ) ) );
        return place;
    }

    /**
     * The id is left out, so the same values serve an insert, which gets a new id, and an update,
     * which matches by id.
     */
    public ContentValues toContentValues( TrackerInfo category ) {
        ContentValues contentValues = new ContentValues();
        contentValues.put( "category_name", category.label );
        contentValues.put(  "category_icon", category.code );

        return contentValues;
    }

    /**
     * The selection embeds the numeric id directly. Deleting an id with no row removes nothing.
     */
    public void removeCategory( long categoryId ) {
        context.getContentResolver()
               .delete(  CarLocatorContract.Category.CONTENT_URI,
                         "_id=" + categoryId,
                         null
                      );

    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryCategories() {

        return context.getContentResolver()
                      .query( CarLocatorContract.Category.CONTENT_URI,
                                                    null,
                                                    null,
                                                    null,
                                                    "_id"
                            );
    }

    /**
     * Refills the given list in place. When all is true, a synthetic entry with id 0, the "all"
     * label and the icm_default code comes first. It is followed by every category row in _id
     * order.
     */
    public void  loadCategories( ArrayList<TrackerInfo> categories,
                                          boolean all) {

        Cursor data = queryCategories();
        categories.clear();

        if(all) {
            TrackerInfo allCategory = new TrackerInfo();
            allCategory.setId( 0 );
            allCategory.setLabel( context.getString( R.string.category_all ) );
            allCategory.setCode( "icm_default" );
            categories.add( allCategory );
        }

        while (data.moveToNext()) {
            TrackerInfo category = new TrackerInfo();
            category.setId( data.getLong( data
                                                  .getColumnIndex(
                                                          "_id" ) ) );
            category.setLabel(  data.getString(data.getColumnIndex("category_name")) );
            category.setCode(   data.getString(data.getColumnIndex("category_icon")) );
            categories.add( category );
        }
        data.close();

    }

    /**
     * Returns null when the id matches no row. Otherwise the place is built from the first row.
     */
    public CarLocation getPlace( long placeId ) {
        Cursor data = context.getContentResolver()
                             .query( CarLocatorContract.Location.buildUri( placeId ),
                                     null,
                                     null,
                                     null,
                                     null
                                   );
        if (data.getCount() == 0) {
            data.close();
            return null;
        }

        data.moveToFirst();
        CarLocation place = cursorToPlace( data );
        data.close();
        return place;

    }

    public void insertCategory( TrackerInfo category ) {
        context.getContentResolver()
               .insert( CarLocatorContract.Category.CONTENT_URI, toContentValues( category ) );
    }

    /**
     * The projection is count(*) aliased as count, so the provider returns one row with the number
     * of places in the category. A null or empty cursor yields 0.
     */
    public long countPlacesInCategory( long categoryId ) {
        Cursor   cursor = null;
        ContentResolver resolver = context.getContentResolver();

        cursor = resolver.query(CarLocatorContract.Location.CONTENT_URI,
                                                new String[]{"count(*) as count"},
                                                "category_id=" + categoryId,
                                                null,
                                                null);
        if(cursor != null && cursor.moveToNext()) {
            long count = cursor.getLong(cursor.getColumnIndex("count"));
            cursor.close();

            return count;
        }
        if(cursor != null)
            cursor.close();
        return 0;
    }

    /**
     * Rewrites the name and icon of the row whose _id equals category.id.
     */
    public void updateCategory( TrackerInfo category ) {

        context.getContentResolver()
               .update( CarLocatorContract.Category.CONTENT_URI, toContentValues( category ),
                        "_id=" + category.id, null
                      );
    }

    public long insertPlace( CarLocation place ) {
        ContentValues contentValues = new ContentValues();
        contentValues.put( "name", place.getName() );
        contentValues.put( "description", place.getDescription() );
        contentValues.put( "time", place.getTime() );

        contentValues.put(  "latitude", place.getLatitude() );
        contentValues.put( "longitude", place.getLongitude() );

        contentValues.put( "address", place.getAddress() );
        contentValues.put(  "favorite", place.getFavorite() );
        contentValues.put(  "category_id", place.getCategoryId() );

        Uri uri =  context.getContentResolver()
                          .insert( CarLocatorContract.Location.CONTENT_URI,
                                                        contentValues
                                );
        // The new row id is taken from the URI that the insert returns.
        long id = CarLocatorContract.Location.getIdFromUri( uri );
        // The new row id is written back into the place.
        place.setId( id );
        return id;
    }

    /**
     * Changes only the favorite column of the place with the given id.
     */
    public void setFavorite( int favorite, long placeId ) {
        ContentValues favContentValues = new ContentValues();
        favContentValues.put( "favorite", favorite );
        context.getContentResolver()
               .update( CarLocatorContract.Location.CONTENT_URI,
                                              favContentValues,
                                              "_id=?",
                                              new String[]{ Long.toString( placeId ) }
                       );
    }

    /**
     * Only the name, description and category are written. The time, coordinates, address and
     * favorite flag stay as stored.
     */
    public void updatePlace(CarLocation place ) {
        ContentValues placeUpdateContentValues = new ContentValues();
        placeUpdateContentValues.put( "name", place.getName() );
        placeUpdateContentValues.put( "description", place.getDescription() );
        placeUpdateContentValues.put( "category_id", place.getCategoryId() );

        context.getContentResolver()
               .update( CarLocatorContract.Location.CONTENT_URI,
                        placeUpdateContentValues, "_id=?",
                        new String[]{ Long.toString( place.getId() ) }
                      );
    }
}
