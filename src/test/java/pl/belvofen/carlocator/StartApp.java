/*
 * Runs the app's start once in Robolectric with native graphics and walks the four main pages. For
 * each page it prints the visible view tree to standard output and draws its pixels to a PNG.
 * Static map downloads are answered locally and location comes from one simulated GPS fix, so the
 * screens render without network access.
 */
package pl.belvofen.carlocator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import staticmap.StaticMapStandIn;

/**
 * The app's start in Robolectric, which stands in for the device (README): MainActivity opens,
 * each page is shown from the menu, and what the screen shows is printed and drawn to
 * target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // After this call, static map URLs get a locally made solid image and every other http or
        // https URL is refused; it runs before MainActivity opens so that requests made during
        // start already go through it.
        StaticMapStandIn.install();
        TestSupport.grantLocation();
        MainActivity activity = TestSupport.startMain();
        // The device's GPS gives one fix.
        TestSupport.fix(52.2297, 21.0122, 5, 0);
        // The first entry is the page MainActivity shows on start, so index 0 is captured without
        // selecting anything.
        int[] pages = {R.id.action_parking, R.id.action_compass, R.id.action_history, R.id.action_categories};
        for (int i = 0; i < pages.length; i++) {
            if (i > 0)
                activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                        .getMenu().findItem(pages[i]));
            TestSupport.idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + TestSupport.page(activity).getClass().getSimpleName());
            print(root, "");
            // The bitmap is sized to the laid-out decor view, and native graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist or the stream throws FileNotFoundException;
            // files are named by page index, screen-0.png to screen-3.png.
            try (FileOutputStream out = new FileOutputStream(new File("target/screen-" + i + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Prints a view and its visible descendants, one line for each view that has an app id or
     * text, indented two spaces per level. A view that is not VISIBLE hides its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only ids whose top byte is 0x7f are looked up by entry name; -1 (no id) and other ids
        // print no name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
