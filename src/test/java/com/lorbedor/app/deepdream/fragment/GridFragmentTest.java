/*
 * Checks the gallery grid in MainActivity: with nothing stored it has no adapter, then it shows
 * one cell per stored image with its picture loaded, and a tap opens the preview with that image's
 * URL and id. openGallery opens MainActivity with the SHOW extra that selects the grid and returns
 * the grid view.
 */
package com.lorbedor.app.deepdream.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.activity.ImagePreviewActivity;
import com.lorbedor.app.deepdream.activity.MainActivity;
import com.lorbedor.app.deepdream.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class GridFragmentTest extends ServerTestBase {

    private static GridView openGallery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SHOW", "IMG_ARRAY");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.grid_view);
    }

    @Test
    public void galleryShowsStoredImagesAndOpensThePreview() throws Exception {
        // Before any upload no adapter is set at all, rather than an empty one.
        assertNull(openGallery().getAdapter());

        List<Item> items = uploadAndPoll(2);
        GridView grid = openGallery();
        assertEquals(2, grid.getAdapter().getCount());
        // Cell pictures load in the background, so the test waits for the second cell's drawable
        // before checking it.
        waitFor(() -> ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets the item's path as grid_img_url and its title as grid_img_id.
        assertEquals(items.get(1).getPath(), preview.getStringExtra("grid_img_url"));
        assertEquals(items.get(1).getTitle(), preview.getStringExtra("grid_img_id"));
    }
}
