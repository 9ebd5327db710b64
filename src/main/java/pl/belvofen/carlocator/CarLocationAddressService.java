/*
 * Fills in a saved car location's address and map picture on the IntentService worker thread.
 * processLocation reverse-geocodes the coordinates and downloads a static map image to
 * files/map_images/map<id>.jpg. It then writes the address into that row of the location provider.
 * An intent with check_all_db, handled only while a network is up, scans every stored location and
 * processes each one whose image file does not exist yet. An intent with car_location processes
 * that one location and sends the updated object back through a local broadcast. The cached image
 * file is what marks a location as done.
 */
package pl.belvofen.carlocator;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import pl.belvofen.carlocator.data.CarLocatorContract;
import pl.belvofen.carlocator.location.CarLocation;

public class CarLocationAddressService extends IntentService {

    public CarLocationAddressService() {
        super("service");
    }
    
    /**
     * The address is saved even when the URL cannot be built or the download fails, and then it
     * may hold an empty string.
     */
    public void processLocation(CarLocation carLocation) {
        carLocation.setAddress(getAddressText(carLocation));
        try {
            // The coordinates are inserted in their default decimal form, and the map is centered
            // on them.
            URL mapUrl =
                new URL("https://maps.googleapis.com/maps/api/staticmap?center="
                    + carLocation.getLatitude() + "," + carLocation.getLongitude() +
                    "&zoom=17&size=400x400&format=jpg&maptype=hybrid&key=" + getString(R.string.google_maps_key));
            downloadMapImage(mapUrl, carLocation.getId());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        saveAddress(carLocation);
    }

    /**
     * Asks the geocoder for at most one result and joins its first address line with the locality.
     * For example, "Main St 5" and "Springfield" give "Main St 5, Springfield". A geocoder
     * IOException or no result leaves both parts empty, so the method returns "".
     */
    public String getAddressText(CarLocation carLocation) {
        Geocoder gc = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        String addressText = "";
        String cityText = "";
        try {
            addresses = gc.getFromLocation(carLocation.getLatitude(), carLocation.getLongitude(), 1);
            if(addresses != null && addresses.size() >= 1) {
                addressText = addresses.get(0).getAddressLine(0);
                cityText = addresses.get(0).getLocality();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The locality is added only when it is non-null, non-empty and not the literal text
        // "null".
        if (cityText != null && !cityText.equals("null") && !cityText.equals("")) {
            addressText = addressText + ", " + cityText;
        }
        return addressText;
    }

    /**
     * Must build the same path as downloadMapImage, because onHandleIntent uses this file's
     * existence to decide whether a location still needs processing. For example, id 42 maps to
     * map_images/map42.jpg.
     */
    public File getMapImageFile(long carLocationId) {
        File file = getApplicationContext().getFilesDir();
        File mapDir = new File(file.toString() + "//map_images");
        String imageFileName = "map" + Long.toString(carLocationId) + ".jpg";
        File imageFile = new File(mapDir, imageFileName);
        return imageFile;
    }
    
    public void downloadMapImage(URL url, long carLocationId) {
        File file = getApplicationContext().getFilesDir();
        File mapDir = new File(file.toString() + "//map_images");
        if (!mapDir.exists()) {
            // Creates the image folder, and any missing parent folders, on first use.
            mapDir.mkdirs();
        }
        String imageFileName = "map" + Long.toString(carLocationId) + ".jpg";
        File imageFile = new File(mapDir, imageFileName);

        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = url.openConnection().getInputStream();
            out = new FileOutputStream(imageFile);

            int n = 0;
            byte[] buffer = new byte[1024];
            // Copies the stream in 1024-byte chunks until read returns -1 at end of stream. Only
            // the n bytes actually read are written each time.
            while (-1!=(n=in.read(buffer))) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial image would pass the existence check in onHandleIntent and never be
            // fetched again.
            imageFile.delete();
        } finally {
            // Each stream is closed in its own try block, so a failing close on the output does
            // not stop the input from being closed.
            if(out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Changes only the address column of the row whose _id matches the location's id. Other
     * columns are left as they are.
     */
    public void saveAddress(CarLocation carLocation) {
        ContentValues values = new ContentValues();
        values.put("address",
                carLocation.getAddress());
        String[] selectionArgs = { Long.toString(carLocation.getId()) };
        getContentResolver().update(
                CarLocatorContract.Location.CONTENT_URI,
                values,
                "_id=?",
                selectionArgs);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The extras are read without a null check, so every intent sent here must carry a Bundle
        // with one of the two keys.
        if (extras.containsKey("check_all_db")) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                // Passing null for every argument queries all rows and all columns with no
                // selection.
                Cursor c = getContentResolver().query(
                        CarLocatorContract.Location.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
                while (c.moveToNext()) {
                    // Column 0 is read as the row id, so the provider's first column must be _id.
                    File f = getMapImageFile(c.getLong(0));
                    if (!f.exists()) {
                        CarLocation carLocation = LocationRepository.cursorToPlace(c);
                        processLocation(carLocation);
                    }
                }
                // The cursor is closed here after the whole scan. Each row is processed
                // synchronously on this worker thread.
                c.close();
            }
        } else if (extras.containsKey("car_location")) {
            CarLocation carLocation = extras.getParcelable("car_location");
            processLocation(carLocation);
            // Receivers of this local broadcast get the location with its address already filled
            // in.
            Intent r = new Intent("pl.belvofen.carlocator.intent.update_address");
            Bundle b = new Bundle();
            b.putParcelable("car_location", carLocation);
            r.putExtras(b);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(r);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
