/*
 * Checks the preview screen in its two launch modes. From a gallery cell the grid_img_url and
 * grid_img_id extras make it load the image; from a notification the url, id and bitmap extras
 * hand it a ready bitmap. preview builds and sets up the screen for an intent, and fromGrid builds
 * the gallery-style intent. The static dialogText reads and, if asked, confirms the latest
 * MaterialDialog, and FullScreenViewActivityTest uses it too.
 */
package com.lorbedor.app.deepdream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class ImagePreviewActivityTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private ImagePreviewActivity preview(Intent intent) {
        return Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
    }

    private Intent fromGrid(String url, String id) {
        return new Intent(app, ImagePreviewActivity.class).putExtra("from_grid", "from_grid")
                .putExtra("grid_img_url", url).putExtra("grid_img_id", id);
    }

    /** The shown dialog's text; ok presses its button. */
    static String dialogText(boolean ok) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The text is read before the button is pressed, because the press may dismiss the dialog;
        // the latest dialog must be a MaterialDialog with a content view.
        String text = dialog.getContentView().getText().toString();
        if (ok) {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        return text;
    }

    @Test
    public void gridImageLoadsSavesAndOpensFullScreen() throws Exception {
        Item item = uploadAndPoll(1).get(0);
        // The item's title is passed as the grid image id, and the download report later sends it
        // to the server as image_id.
        ImagePreviewActivity preview = preview(fromGrid(item.getPath(), item.getTitle()));
        waitFor(() -> preview.bitmap != null);
        assertEquals(64, preview.bitmap.getWidth());

        clickText(preview.cardView, "Save");
        assertEquals(app.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast());
        // The toast appears right after the click, while the download report reaches the server in
        // the background, so the test waits before reading server.recorded.
        waitFor(() -> !server.recorded("photo/download").isEmpty());
        assertEquals(item.getTitle(), server.recorded("photo/download").get(0).get("image_id"));

        clickText(preview.cardView, "Full screen");
        Intent full = shadowOf(preview).getNextStartedActivity();
        // Full screen passes on the from_ImagePreview marker and the same URL, both of which
        // FullScreenViewActivity needs to open.
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("from_ImagePreview", full.getStringExtra("from_ImagePreview"));
        assertEquals(item.getPath(), full.getStringExtra("img_url"));
    }

    @Test
    public void loadErrorAndNoImageDialogsCloseTheScreen() throws Exception {
        ImagePreviewActivity preview = preview(fromGrid(server.apiUrl() + "missing.jpg", "9"));
        // A URL the server does not have leads to two dialogs, the wait dialog and then the error
        // one; confirming the error closes the screen.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(app.getString(R.string.there_was_an_error), dialogText(true));
        assertTrue(preview.isFinishing());

        // The user cancels the wait and leaves before the load fails: no dialog follows.
        ServerSocket silent = silentPort();
        ActivityController<ImagePreviewActivity> left = Robolectric.buildActivity(ImagePreviewActivity.class,
                fromGrid("http://127.0.0.1:" + silent.getLocalPort() + "/late.jpg", "9")).setup();
        // The wait dialog is cancelled and the screen destroyed before failLate, so the late
        // failure finds no screen to report on.
        ShadowDialog.getLatestDialog().cancel();
        left.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        failLate(silent);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // An intent with no extras has nothing to show, so the screen says the image will come by
        // notification and closes once this is confirmed.
        preview = preview(new Intent(app, ImagePreviewActivity.class));
        assertEquals(app.getString(R.string.no_img_toshow) + "\n" + app.getString(R.string.notification_willbe_shown), dialogText(true));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void notificationBitmapShowsAndShares() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ImagePreviewActivity preview = preview(new Intent(app, ImagePreviewActivity.class)
                .putExtra("url", "u").putExtra("id", "1").putExtra("bitmap", bitmap));
        // From a notification the screen shows the bitmap passed in the intent, 20 pixels wide,
        // with Holder visible at once.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.Holder).getVisibility());
        assertEquals(20, preview.bitmap.getWidth());

        clickText(preview.getWindow().getDecorView(), app.getString(R.string.share));
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser that wraps an ACTION_SEND intent carrying the image as
        // EXTRA_STREAM and text that begins with share_desc_p1.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_desc_p1)));

        // Without a bitmap extra there is nothing to share, so an error dialog appears, and it is
        // read without pressing OK.
        preview = preview(new Intent(app, ImagePreviewActivity.class).putExtra("url", "u"));
        clickText(preview.getWindow().getDecorView(), app.getString(R.string.share));
        assertEquals(app.getString(R.string.there_was_an_error), dialogText(false));
    }
}
