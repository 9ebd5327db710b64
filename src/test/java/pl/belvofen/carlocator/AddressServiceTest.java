/*
 * Checks CarLocationAddressService, which looks up a stored place's address through Geocoder and
 * saves a map image for it under files/map_images/map<id>.jpg. Work reaches it two ways:
 * MainActivity.setParking sends one new place, and opening the history page sends an intent that
 * fills older places. The run helper parcels each sent intent as the system would, calls
 * onHandleIntent on the test thread, then drains the main looper so MainActivity's reload can be
 * checked. The geocoder answer is static and shared across tests, so each test that geocodes sets
 * it first. StaticMapStandIn is reset before and after each test so its served count starts at
 * zero.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.belvofen.carlocator.TestSupport.app;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.belvofen.carlocator.location.CarLocation;
import staticmap.StaticMapStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressServiceTest.AnsweringGeocoder.class)
public class AddressServiceTest {

    /**
     * Robolectric's ShadowGeocoder keeps its addresses per Geocoder instance, and the service makes
     * its own; this one answers every instance with the test's addresses.
     */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so it outlives a test; a test that reaches the geocoder without setting it sees
         * whatever the previous one left.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and the result limit, so every lookup gets the same list.
            return answer;
        }
    }

    @Before
    public void installMapStandIn() {
        // The tests below count and inspect map requests through StaticMapStandIn, so its install
        // must succeed first.
        assertTrue(StaticMapStandIn.install());
        StaticMapStandIn.reset();
    }

    @After
    public void resetMapStandIn() {
        StaticMapStandIn.reset();
    }

    @Test
    public void newParkingGetsAddressAndMapAndMainActivityReloadsIt() throws IOException {
        AnsweringGeocoder.answer = List.of(address("Marszalkowska 1", "Warszawa"));
        MainActivity activity = TestSupport.startMain();
        // Drops services started while the activity came up, so the next started service is the
        // one setParking sends.
        shadowOf(app()).clearStartedServices();
        CarLocation place = new CarLocation("gps", 52.25, 21.5, 1000L);

        activity.setParking(place);
        // setParking stores the place, gives it an id and starts the address service; that intent
        // is run here.
        run(shadowOf(app()).getNextStartedService());

        // insertPlace gave the place its id, which also names the map file.
        long id = place.getId();
        assertEquals("Marszalkowska 1, Warszawa", new LocationRepository(app()).getPlace(id).getAddress());
        byte[] map = Files.readAllBytes(mapFile(id).toPath());
        // The file's content is checked, not only that it exists.
        assertEquals((byte) 0xFF, map[0]);
        assertEquals((byte) 0xD8, map[1]);
        assertEquals(1, StaticMapStandIn.servedCount());
        // The map request is centred on the place's own coordinates, printed as 52.25 and 21.5.
        assertTrue(StaticMapStandIn.lastRequestUrl().contains("center=52.25,21.5&"));
        // The service's change reaches MainActivity through its receiver or observer, which reload
        // the parking from the database, so the activity now holds a fresh object carrying the
        // address.
        assertNotSame(place, activity.getParking());
        assertEquals("Marszalkowska 1, Warszawa", activity.getParking().getAddress());
    }

    @Test
    public void historyFillsOnlyPlacesWithoutMapAndOnlyWhileOnline() throws IOException {
        AnsweringGeocoder.answer = List.of(address("Polna 2", "Krakow"));
        LocationRepository repo = new LocationRepository(app());
        // Neither place has a map file yet; the second gets a one-byte file next, so only the
        // first should be filled.
        long bare = repo.insertPlace(new CarLocation("gps", 50.0, 19.0, 1000L));
        long mapped = repo.insertPlace(new CarLocation("gps", 51.0, 17.0, 2000L));
        File kept = mapFile(mapped);
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {7});
        MainActivity activity = TestSupport.startMain();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(app()).clearStartedServices();
        // Opening the history page starts the service that fills places missing a map.
        activity.showPage(0);
        TestSupport.idle();
        // The same intent is run twice below, first offline, then online.
        Intent sent = shadowOf(app()).getNextStartedService();

        // With no active network the run must change nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        run(sent);
        assertNull(repo.getPlace(bare).getAddress());
        assertFalse(mapFile(bare).exists());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run(sent);
        assertEquals("Polna 2, Krakow", repo.getPlace(bare).getAddress());
        assertTrue(mapFile(bare).length() > 0);
        // The place that already had a map keeps its null address and its one-byte file, so the
        // whole place is skipped, not just its download.
        assertNull(repo.getPlace(mapped).getAddress());
        assertEquals(1, kept.length());
        // Only the bare place's map was requested.
        assertEquals(1, StaticMapStandIn.servedCount());
    }

    @Test
    public void noGeocoderResultOrFailedDownloadStillSavesAddressAndLeavesNoImage() {
        LocationRepository repo = new LocationRepository(app());
        AnsweringGeocoder.answer = Collections.emptyList();
        long unnamed = repo.insertPlace(new CarLocation("gps", 50.0, 19.0, 1000L));
        run(placeIntent(repo.getPlace(unnamed)));
        // An empty geocoder result still saves an address, as an empty string rather than null,
        // and the map download still happens.
        assertEquals("", repo.getPlace(unnamed).getAddress());
        assertTrue(mapFile(unnamed).exists());

        // With no locality the address is the first line alone, without a trailing separator.
        AnsweringGeocoder.answer = List.of(address("Polna 2", null));
        // Makes the next map request fail.
        StaticMapStandIn.setFailing(true);
        long failed = repo.insertPlace(new CarLocation("gps", 51.0, 17.0, 2000L));
        run(placeIntent(repo.getPlace(failed)));
        assertEquals("Polna 2", repo.getPlace(failed).getAddress());
        // A failed download leaves no file, even though the address was saved.
        assertFalse(mapFile(failed).exists());
    }

    @Test
    public void downloadBrokenMidwayLeavesNoImageSoTheHistoryFetchesItAgain() throws IOException {
        // A URL whose stream yields two bytes and then throws, as a connection reset partway
        // through a download would.
        URL broken = new URL(null, "test:map", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8}),
                                new InputStream() {
                                    @Override
                                    public int read() throws IOException {
                                        throw new IOException("connection reset");
                                    }
                                });
                    }
                };
            }
        });
        ServiceController<CarLocationAddressService> service =
                Robolectric.buildService(CarLocationAddressService.class).create();
        // Called directly for id 5; the partly written map5.jpg must be removed, since the history
        // pass fills only places with no map file.
        service.get().downloadMapImage(broken, 5);
        service.destroy();
        assertFalse(mapFile(5).exists());
    }

    /**
     * Builds an address with one address line; a null locality stays null.
     */
    private static Address address(String line, String locality) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality(locality);
        return address;
    }

    /** As MainActivity.setParking sends it. */
    private static Intent placeIntent(CarLocation place) {
        return new Intent(app(), CarLocationAddressService.class).putExtra("car_location", place);
    }

    private static File mapFile(long id) {
        // The path the service saves maps to, one file per place id.
        return new File(app().getFilesDir(), "map_images/map" + id + ".jpg");
    }

    /** Delivers the intent as a parcelled copy, as the system would, and runs the service on it. */
    private static void run(Intent sent) {
        // Fails fast if the intent targets another component.
        assertEquals(CarLocationAddressService.class.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's extras need the app's class loader to unparcel the CarLocation.
        received.setExtrasClassLoader(CarLocation.class.getClassLoader());
        ServiceController<CarLocationAddressService> service =
                Robolectric.buildService(CarLocationAddressService.class, received).create();
        // Calls onHandleIntent on the test thread so the work finishes before the asserts; the
        // controller only creates and destroys the service around it.
        service.get().onHandleIntent(received);
        service.destroy();
        // Lets queued main-looper work, such as MainActivity's reload, run before the caller
        // checks it.
        TestSupport.idle();
    }
}
