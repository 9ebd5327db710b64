/*
 * Drives MainActivity's categories page against a real database: the default category the database
 * makes, plus Shop and Forest stored in setUp, with one place filed under Shop. Helpers read the
 * RecyclerView's rows, fill and confirm the category dialog, and swipe a row right with synthetic
 * touch events. The list fills after the page is shown, so checks wait on the main looper before
 * asserting. Tests cover row order and icons, adding and editing through the dialog, and which
 * swipes delete.
 */
package pl.belvofen.carlocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.belvofen.carlocator.location.CarLocation;
import pl.belvofen.carlocator.location.TrackerInfo;

@RunWith(RobolectricTestRunner.class)
public class CategoriesPageTest {
    private final LocationRepository repo = new LocationRepository(TestSupport.app());
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void storeCategories() {
        category("Shop", "icm_shop");
        category("Forest", "icm_tree");
        CarLocation place = new CarLocation("Mall", 52.2, 21.0, 1000);
        // Category 2 is Shop, since the default takes id 1 and Shop is stored first; this place
        // keeps Shop in use.
        place.setCategoryId(2);
        repo.insertPlace(place);
        activity = TestSupport.startMain();
        activity.showPage(3);
        TestSupport.idle();
        list = activity.findViewById(R.id.category_list);
        // The list fills after the page is shown, so setUp waits for all three rows.
        await("Default", "Shop", "Forest");
    }

    private void category(String name, String icon) {
        TrackerInfo category = new TrackerInfo();
        category.label = name;
        category.code = icon;
        repo.insertCategory(category);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(i, R.id.category_item_name));
        return names;
    }

    private void await(String... names) {
        // Runs the main looper until the rows match; if the wait ends without a match, the assert
        // shows the rows found.
        TestSupport.idleUntil(() -> names().equals(Arrays.asList(names)));
        assertEquals(Arrays.asList(names), names());
    }

    private int icon(int row) {
        // Identifies the icon by the resource id its drawable was made from.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.category_item_icon)).getDrawable())
                .getCreatedFromResId();
    }

    private AlertDialog dialog() {
        // Each dialog step reads the newest dialog, the one the last tap opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void save(String name, int icon) {
        ((EditText) dialog().findViewById(R.id.dialog_category_name)).setText(name);
        ((Spinner) dialog().findViewById(R.id.dialog_category_spinner)).setSelection(icon);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private void swipeRight(int row) {
        View item = list.getChildAt(row);
        // Vertical centre of the row, so every event stays on it.
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Ten moves 16 ms apart, each 8% of the list width further right, end 80% across; the up
        // event comes one step after the last move.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE,
                    5 + i * list.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP,
                5 + list.getWidth() * 0.8f, y, 0));
        // Gives the row's slide-out or slide-back two seconds to finish before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idle();
    }

    private int count() {
        try (Cursor categories = repo.queryCategories()) {
            // Counts categories in the database, apart from what the list shows.
            return categories.getCount();
        }
    }

    @Test
    public void listShowsCategoriesInIdOrderWithNameAndIcon() {
        // The id column shows database ids, so row 0 is the default category and row 2 is Forest.
        assertEquals("1", text(0, R.id.id));
        assertEquals("3", text(2, R.id.id));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.id).getVisibility());
        assertEquals(R.drawable.icm_default, icon(0));
        assertEquals(R.drawable.icm_shop, icon(1));
    }

    @Test
    public void listIsRefilledWhenItsViewIsRecreated() {
        // Detaching and reattaching the fragment destroys and recreates its view, which must load
        // the rows again.
        Fragment page = TestSupport.page(activity);
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        TestSupport.idle();
        list = activity.findViewById(R.id.category_list);
        await("Default", "Shop", "Forest");
    }

    @Test
    public void addButtonSavesNamedCategoryWithChosenIcon() {
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.dialog_category_title_new),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The icon spinner offers 19 choices.
        assertEquals(19, ((Spinner) dialog().findViewById(R.id.dialog_category_spinner)).getCount());
        // Position 1 is the fish icon, as the check below shows.
        save("Lake", 1);
        await("Default", "Shop", "Forest", "Lake");
        assertEquals(R.drawable.icm_fish, icon(3));
    }

    @Test
    public void newCategoryWithEmptyNameStoresNothing() {
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idle();
        save("", 5);
        // Still only the default, Shop and Forest.
        assertEquals(3, count());
    }

    @Test
    public void tappingRowEditsThatCategory() {
        list.getChildAt(2).performClick();
        TestSupport.idle();
        EditText name = dialog().findViewById(R.id.dialog_category_name);
        assertEquals("Forest", name.getText().toString());
        // The dialog opens on the row's current name and its icon's position, 2 for icm_tree.
        assertEquals(2, ((Spinner) dialog().findViewById(R.id.dialog_category_spinner)).getSelectedItemPosition());
        save("Park", 10);
        await("Default", "Shop", "Park");
        assertEquals(R.drawable.icm_p, icon(2));
        // Editing changed the row in place rather than adding one.
        assertEquals(3, count());
    }

    @Test
    public void swipingRightDeletesUnusedCategory() {
        swipeRight(2);
        await("Default", "Shop");
        // Forest has no places, so the swipe removes it from the database too.
        assertEquals(2, count());
    }

    @Test
    public void swipeKeepsCategoryInUseAndTheDefaultOne() {
        // Shop holds the place stored in setUp, so it stays, a toast says why, and the row slides
        // back to zero offset.
        swipeRight(1);
        await("Default", "Shop", "Forest");
        assertEquals(activity.getString(R.string.cant_delete_category_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, list.getChildAt(1).getTranslationX(), 0f);

        ShadowToast.reset();
        // The default category also stays, but without a toast.
        swipeRight(0);
        await("Default", "Shop", "Forest");
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(3, count());
    }
}
