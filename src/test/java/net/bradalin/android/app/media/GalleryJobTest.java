/*
 * Checks the image gallery opened from a folder listing. The pager holds only the folder's images,
 * in the sort order stored for that folder. Each page shows a reduced bitmap first and the full
 * one after a delay, a file that fails to decode raises a toast, and the current page survives
 * pause, resume and recreation. The helpers read the gallery's fragments and adapter directly.
 * width returns 0 until a page holds a TileBitmapDrawable, so the awaits can poll for each loading
 * stage.
 */
package net.bradalin.android.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.bradalin.android.app.files.BradalinFilesActivity;
import net.bradalin.android.app.files.File;
import net.bradalin.android.foundation.app.AppTestBase;
import net.bradalin.android.foundation.app.Constants;
import net.bradalin.android.foundation.ui.gallery.TileBitmapDrawable;
import net.bradalin.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class GalleryJobTest extends AppTestBase {

    /**
     * Scans the attached fragments for the ImageFragment showing name, returning null when that
     * page is not attached.
     */
    private static ImageFragment page(BradalinGalleryActivity a, String name) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof ImageFragment && ((ImageFragment) f).file.name.equals(name)) {
                return (ImageFragment) f;
            }
        }
        return null;
    }

    /**
     * Returns 0 for "not loaded yet": a missing page, or a drawable that is not a
     * TileBitmapDrawable. Otherwise it returns the drawable's intrinsic width, 1024 for the first
     * stage of the 2000-pixel image and 2000 once it is full size.
     */
    private static int width(BradalinGalleryActivity a, String name) {
        ImageFragment f = page(a, name);
        return f == null || !(f.view.getDrawable() instanceof TileBitmapDrawable) ? 0
                : f.view.getDrawable().getIntrinsicWidth();
    }

    /**
     * File names in adapter order, which is the pager's page order.
     */
    private static List<String> names(BradalinGalleryActivity a) {
        List<String> rv = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            rv.add(a.adapter.getFileForPosition(i).name);
        }
        return rv;
    }

    /** A folder image opens the sorted pager, thumbnail then full image; a bad image alerts; recreation keeps the page. */
    @Test
    public void folderImagesPageThumbnailThenFullImage() throws Exception {
        // The image is 2000x1500, wider than the 1024-pixel first stage, so the two stages can be
        // told apart.
        BufferedImage big = new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB);
        java.io.File a = new java.io.File(data, "home/Photos/a.png");
        a.getParentFile().mkdirs();
        ImageIO.write(big, "png", a);
        image("home/Photos/b.png", 0xcc3333);
        // c.png has a PNG name but text content, so decoding it fails.
        file("home/Photos/c.png", "not an image");
        file("home/Photos/list.txt", "a, b, c");
        signIn();
        // Name order with direction -1 sorts descending, which gives c, b, a in the pager.
        app.prefs().setFileComparatorDescription("home:/Photos", "name", -1);
        Intent i = new Intent(app, BradalinFilesActivity.class)
                .putExtra(Constants.ARG_MOUNT, "home")
                .putExtra(Constants.ARG_PATH, "/Photos");
        BradalinFilesActivity files = Robolectric.buildActivity(BradalinFilesActivity.class, i).setup().get();
        GridView grid = files.findViewById(R.id.filelist);
        // Four entries: the listing still shows list.txt, which the pager leaves out.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        int p = 0;
        while (!((File) grid.getAdapter().getItem(p)).name.equals("a.png")) {
            p++;
        }
        grid.performItemClick(null, p, 0);

        // The gallery is built from the intent that the grid click started.
        ActivityController<BradalinGalleryActivity> c = Robolectric.buildActivity(BradalinGalleryActivity.class,
                shadowOf(files).getNextStartedActivity()).setup();
        BradalinGalleryActivity g = c.get();
        await(() -> width(g, "a.png") > 0);
        assertEquals(List.of("c.png", "b.png", "a.png"), names(g));
        // The pager opens on the clicked image, which is index 2 in c, b, a.
        assertEquals(2, g.pager.getCurrentItem());
        assertEquals(1024, width(g, "a.png"));
        // Advancing the main looper by FULL_RES_LOAD_DELAY lets the full-size load begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageFragment.FULL_RES_LOAD_DELAY));
        await(() -> width(g, "a.png") == 2000);
        // Pausing and resuming must not move the pager.
        c.pause().resume();
        assertEquals(2, g.pager.getCurrentItem());

        g.pager.setCurrentItem(0);
        // Showing c.png raises the load-error toast, yet the page still ends up with a drawable.
        await(() -> app.getString(R.string.error_image_load).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> width(g, "c.png") > 0);
        assertNotNull(page(g, "c.png").view.getDrawable());

        // After recreation the new activity rebuilds its adapter and stays on page 0.
        c.recreate();
        BradalinGalleryActivity r = c.get();
        await(() -> r.adapter != null);
        assertEquals(0, r.pager.getCurrentItem());
        assertEquals("c.png", r.adapter.getFileForPosition(0).name);
    }
}
