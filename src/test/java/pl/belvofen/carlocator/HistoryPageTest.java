/*
 * Robolectric tests drive the history list page of MainActivity (page 0). Before each test the
 * repository is seeded with a second category and three places, Home, Mall and Lake, and Home is
 * marked as the current parking. Each test calls open(), which shows the page and waits until the
 * rows read "Home Mall Lake". The helpers then read or click views inside a row by row index and
 * view id. Most checks poll with idleUntil or await, because row contents can change only after
 * further looper idling.
 */
package pl.belvofen.carlocator;

import static android.text.format.DateUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import pl.belvofen.carlocator.location.CarLocation;
import pl.belvofen.carlocator.location.TrackerInfo;

/**
 * The tall screen qualifier lets the ListView lay out all three rows as children; names() and the
 * row helpers only see rows that have child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class HistoryPageTest {
    /**
     * Ids of views inside one list row, passed to view(), image() and click().
     */
    private static final int STAR = R.id.list_location_item_favorite, ICON = R.id.list_location_item_category_icon,
            MAP = R.id.list_location_item_map, DELETE = R.id.list_location_item_button_delete;
    private final LocationRepository repo = new LocationRepository(TestSupport.app());
    /**
     * Row ids returned by insertPlace, plus Mall's timestamp, which is needed to build the
     * expected date text.
     */
    private long mallTime, home, mall, lake;
    private MainActivity activity;
    private ListView list;
    private Toolbar toolbar;

    @Before
    public void storePlacesInTwoCategories() {
        // Glide keeps a process-wide instance, so it is torn down here to keep one test's image
        // loading from carrying into the next.
        com.bumptech.glide.Glide.tearDown();
        TestSupport.grantLocation();
        TrackerInfo shop = new TrackerInfo();
        shop.label = "Shop";
        shop.code = "icm_shop";
        // The tests treat category id 2 as this Shop category (icm_shop icon) and id 1 as the
        // default one (icm_default icon).
        repo.insertCategory(shop);
        long now = ShadowSystemClock.currentTimeMillis();
        mallTime = now - 3 * DAY_IN_MILLIS;
        // Ages give newest-first order Home (now), Mall (3 days), Lake (9 days). Categories: Home
        // 2, Mall 1, Lake 2. Favourites: Mall and Lake.
        lake = place("Lake", 49.5, now - 9 * DAY_IN_MILLIS, 2, 1);
        home = place("Home", 50.5, now, 2, 0);
        mall = place("Mall", 51.5, mallTime, 1, 1);
        // Makes Home the current parking, which highlights row 0 and feeds the toolbar subtitle.
        AppPrefs.setCurrentParkingLocationId(TestSupport.app(), home);
    }

    /**
     * Inserts a place at longitude 21.5 with the address "<name> street", and returns its new id.
     */
    private long place(String name, double latitude, long time, long category, int favorite) {
        CarLocation place = new CarLocation(name, latitude, 21.5, time);
        place.setAddress(name + " street");
        place.setCategoryId(category);
        place.setFavorite(favorite);
        return repo.insertPlace(place);
    }

    /**
     * The activity is started only once, so a second call (after a settings change) reuses it. The
     * list is looked up again in case the page rebuilt its views.
     */
    private void open() {
        if (activity == null)
            activity = TestSupport.startMain();
        toolbar = activity.findViewById(R.id.toolbar);
        activity.showPage(0);
        TestSupport.idle();
        list = activity.findViewById(R.id.fragment_list_list_view);
        await("Home Mall Lake");
    }

    /**
     * Joins the names of laid-out rows only, so filtered-out places simply drop from the string.
     */
    private String names() {
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++)
            names += " " + text(i, R.id.list_location_item_name);
        return names.trim();
    }

    /**
     * Polls first, then asserts, so a timeout fails with the expected and actual names.
     */
    private void await(String names) {
        TestSupport.idleUntil(() -> names().equals(names));
        assertEquals(names, names());
    }

    private View view(int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    private String text(int row, int id) {
        return ((TextView) view(row, id)).getText().toString();
    }

    private int image(int row, int id) {
        return shadowOf(((ImageView) view(row, id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int row, int id) {
        view(row, id).performClick();
        TestSupport.idle();
    }

    /**
     * Clicks the whole row through the list's item click, unlike click(), which clicks a view
     * inside the row.
     */
    private void tap(int row) {
        shadowOf(list).performItemClick(row);
        TestSupport.idle();
    }

    // Rows 0 and 1: 2 when highlighted as the current parking, plus 1 when the button bar shows.
    private String types() {
        String types = "";
        // Only rows 0 and 1 are encoded, one digit each. For example "21" means row 0 is
        // highlighted with buttons hidden, and row 1 is plain with its buttons shown.
        for (int row = 0; row < 2; row++)
            types += (list.getChildAt(row).getBackground() != null ? 2 : 0)
                    + (view(row, R.id.list_location_item_button_park).getVisibility() == View.VISIBLE ? 1 : 0);
        return types;
    }

    /**
     * Path of a place's stored map image. The parent folder is created so a test can write the
     * file before the activity starts.
     */
    private File map(long id) {
        File file = new File(TestSupport.app().getFilesDir(), "map_images/map" + id + ".jpg");
        file.getParentFile().mkdirs();
        return file;
    }

    private void setting(int key, boolean on) {
        // commit() writes synchronously, so the page reads the new value on its next refresh.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(key), on).commit();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int favouritesIcon() {
        return shadowOf(toolbar.getMenu().findItem(R.id.action_filter_favorite).getIcon()).getCreatedFromResId();
    }

    @Test
    public void listShowsEveryPlaceNewestFirstWithItsDetails() {
        open();
        // Home was stored at the current time, so its date reads "Today"; older places use the
        // numeric date. Both are followed by two spaces.
        assertTrue(text(0, R.id.list_location_item_date).startsWith("Today  "));
        assertTrue(text(1, R.id.list_location_item_date).startsWith(formatDateTime(activity, mallTime,
                FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE) + "  "));
        assertEquals("Mall street", text(1, R.id.list_location_item_address));
        assertEquals("51.5 21.5", text(1, R.id.list_location_item_latitude) + " "
                + text(1, R.id.list_location_item_longitude));
        // Home is in category 2 (shop icon) and Mall in category 1 (default icon). Home is not a
        // favourite and Mall is, which gives the plain and shining stars.
        assertEquals(Arrays.asList(R.drawable.icm_shop, R.drawable.icm_default), Arrays.asList(image(0, ICON), image(1, ICON)));
        assertEquals(Arrays.asList(R.drawable.ic_star, R.drawable.ic_star_shine), Arrays.asList(image(0, STAR), image(1, STAR)));
        // Row 0 is Home, the current parking, so it carries the highlight colour.
        assertEquals(activity.getColor(R.color.colorCurrentItem),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void spinnerAndStarFilterByCategoryAndFavourites() {
        open();
        Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        assertEquals("All", ((TrackerInfo) spinner.getItemAtPosition(0)).label);
        // Position 2 keeps category 2 only, so Home and Lake remain. Turning on the favourites
        // filter then leaves Lake alone.
        spinner.setSelection(2);
        await("Home Lake");
        toolbar.getMenu().performIdentifierAction(R.id.action_filter_favorite, 0);
        await("Lake");
        assertEquals("favorite=1 AND category_id=2", ((ListActivityFragment) TestSupport.page(activity)).buildSelection());
        assertEquals(R.drawable.ic_star_shine, favouritesIcon());
        // Back on "All" the favourites filter is still on, so Home drops out. Toggling the filter
        // again restores every row and the plain star icon.
        spinner.setSelection(0);
        await("Mall Lake");
        toolbar.getMenu().performIdentifierAction(R.id.action_filter_favorite, 0);
        await("Home Mall Lake");
        assertEquals(R.drawable.ic_star, favouritesIcon());
    }

    @Test
    public void tappingRowTogglesItsButtonsOverTheFourRowTypes() {
        open();
        // Starts as "20": Home is highlighted and row 1 is plain. Tapping row 1 twice shows and
        // then hides its buttons. Tapping row 0 adds buttons to the highlighted row, giving 3.
        assertEquals("20", types());
        tap(1);
        assertEquals("21", types());
        tap(1);
        assertEquals("20", types());
        tap(0);
        assertEquals("30", types());
    }

    @Test
    public void rowButtonsToggleStarNavigateShareAndParkHere() {
        open();
        // Home starts unstarred, so one click marks it a favourite.
        click(0, STAR);
        TestSupport.idleUntil(() -> image(0, STAR) == R.drawable.ic_star_shine);
        assertEquals(R.drawable.ic_star_shine, image(0, STAR));

        click(1, R.id.list_location_item_button_navigate);
        // With no app able to handle navigation, the page shows a toast instead of starting an
        // activity.
        assertEquals(activity.getString(R.string.no_navigation_application), ShadowToast.getTextOfLatestToast());

        // Registering a handler for Mall's navigation URI (51.5,21.5) in the Maps package lets the
        // next click start exactly this intent.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=51.5,21.5"))
                .setPackage("com.google.android.apps.maps");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(navigation, new ResolveInfo());
        click(1, R.id.list_location_item_button_navigate);
        assertTrue(navigation.filterEquals(shadowOf(activity).getNextStartedActivity()));

        click(1, R.id.list_location_item_button_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is built from Mall's address and coordinates, and wrapped in a chooser
        // intent.
        assertEquals(activity.getString(R.string.share_text, "Mall street", "51.5", "21.5"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 (Lake) must be tapped first to show its button bar. Parking there switches to the
        // parking page and makes Lake the parking.
        tap(2);
        click(2, R.id.list_location_item_button_park);
        assertTrue(TestSupport.page(activity) instanceof CarLocatorFragment);
        assertEquals(lake, activity.getParking().getId());
    }

    @Test
    public void editSavesNameDescriptionAndCategoryIntoRowAndToolbar() {
        open();
        click(0, R.id.list_location_item_button_edit);
        EditText name = dialog().findViewById(R.id.dialog_description_name);
        Spinner category = dialog().findViewById(R.id.dialog_description_category);
        assertEquals("Home", name.getText().toString());
        // The dialog opens with Home's name and the category spinner at position 1. Choosing
        // position 0 afterwards gives the default icon.
        assertEquals(1, category.getSelectedItemPosition());

        name.setText("Office");
        ((EditText) dialog().findViewById(R.id.dialog_description_description)).setText("level 2");
        category.setSelection(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("Office Mall Lake");
        assertEquals(R.drawable.icm_default, image(0, ICON));
        // Home is the current parking, so the toolbar subtitle shows the edited name and
        // description joined by " - ".
        assertEquals("Office - level 2", toolbar.getSubtitle().toString());
    }

    @Test
    public void deleteAsksWhileConfirmationIsOnAndRemovesRowMapImageAndParking() throws Exception {
        // Map images exist for Home and Mall, so deletion can be seen removing them.
        assertTrue(map(home).createNewFile() && map(mall).createNewFile());
        open();
        click(1, DELETE);
        // Cancelling keeps both the row and its image. Confirming then removes Mall and its image,
        // while Home stays the current parking.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("Home Mall Lake");
        assertTrue(map(mall).exists());
        click(1, DELETE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("Home Lake");
        assertFalse(map(mall).exists());
        assertEquals(home, AppPrefs.getCurrentParkingLocationId(activity));

        setting(R.string.pref_history_delete_confirm_key, false);
        // With confirmation off, the latest dialog stays the same object after the click, which
        // shows that no new dialog appeared.
        AlertDialog asked = dialog();
        click(0, DELETE);
        assertSame(asked, dialog());
        await("Lake");
        assertFalse(map(home).exists());
        // Deleting the current parking resets the stored parking id to 0 and clears the toolbar
        // subtitle.
        assertEquals(0, AppPrefs.getCurrentParkingLocationId(activity));
        assertNull(toolbar.getSubtitle());
    }

    @Test
    public void rowsShowTheirMapImageOrNoImageWhileTheSettingIsOn() throws Exception {
        // Only Home gets a real 40x40 JPEG. Mall has no file, so it keeps the no_image
        // placeholder.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", map(home));
        open();
        TestSupport.idleUntil(() -> image(0, MAP) != R.drawable.no_image);
        assertNotEquals(R.drawable.no_image, image(0, MAP));
        assertEquals(R.drawable.no_image, image(1, MAP));

        // After the show-map setting is turned off, reopening the page hides the map view in each
        // row.
        setting(R.string.pref_history_show_map_key, false);
        open();
        assertEquals(View.GONE, view(0, MAP).getVisibility());
    }
}
