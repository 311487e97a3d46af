/*
 * Checks the full-screen viewer against images from the test server: loading and sizing, setting
 * the wallpaper, rotating, resizing after a turn to landscape, and the error paths. open builds
 * the screen with the from_ImagePreview marker and the img_url extra, the way the preview screen
 * starts it. expectedWidth and rotation compute the width and read the angle that the assertions
 * compare with.
 */
package com.lorbedor.app.deepdream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.apphelper.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class FullScreenViewActivityTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<FullScreenViewActivity> open(String url) {
        // The marker extra is required; without it the screen shows an error toast and finishes,
        // as the second test checks.
        Intent intent = new Intent(app, FullScreenViewActivity.class).putExtra("from_ImagePreview", "from_ImagePreview").putExtra("img_url", url);
        return Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup();
    }

    /** floor(a x display height / b), the width that resizeImage gives for (a, b). */
    private static int expectedWidth(FullScreenViewActivity full, int a, int b) {
        Point size = new Point();
        full.getWindowManager().getDefaultDisplay().getSize(size);
        // The image view's height must be the display height, the fixed side that the width is
        // scaled against.
        assertEquals(size.y, full.imageView.getLayoutParams().height);
        // Computed in double so no integer division cuts the result short; for example a = 470, b
        // = 320 and a display height of 470 give floor(220900 / 320.0) = floor(690.3) = 690.
        return (int) Math.floor((double) a * size.y / b);
    }

    private static float rotation(FullScreenViewActivity full) {
        Animation animation = full.imageView.getAnimation();
        Transformation transformation = new Transformation();
        // Samples the transformation one millisecond after the animation starts; matrix[0] and
        // matrix[3] hold the cosine and sine of the rotation, so atan2 gives the angle, between
        // -180 and 180 degrees.
        animation.getTransformation(animation.getStartTime() + 1, transformation);
        float[] matrix = new float[9];
        transformation.getMatrix().getValues(matrix);
        return (float) Math.toDegrees(Math.atan2(matrix[3], matrix[0]));
    }

    @Test
    public void loadsSizesSetsWallpaperRotatesAndResizesOnTurn() throws Exception {
        // uploadAndPoll(1) returns one finished item, and its path is the image URL the screen
        // loads.
        String url = uploadAndPoll(1).get(0).getPath();
        ActivityController<FullScreenViewActivity> controller = open(url);
        FullScreenViewActivity full = controller.get();
        waitFor(() -> full.bitmap != null);
        int width = ScreenHelper.getScreenWidth(full);
        int height = ScreenHelper.getScreenHeight(full);
        // In portrait the width must be floor(screenHeight x displayHeight / screenWidth).
        assertEquals(expectedWidth(full, height, width), full.imageView.getLayoutParams().width);

        full.findViewById(R.id.llSetWallpaper).performClick();
        assertEquals(app.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        // The shadow WallpaperManager keeps the bitmap it is given, so a non-null system wallpaper
        // proves the image was set.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        full.findViewById(R.id.llDownloadWallpaper).performClick();
        // Each click on llDownloadWallpaper turns the image a further 90 degrees.
        assertEquals(90, rotation(full), 0.01);
        full.findViewById(R.id.llDownloadWallpaper).performClick();
        // atan2 may report a half turn as either 180 or -180, hence the absolute value.
        assertEquals(180, Math.abs(rotation(full)), 0.01);

        // After the switch to landscape the screen is wider than tall, and the width is recomputed
        // with screen width and height swapped in the formula.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(ScreenHelper.getScreenWidth(full) > ScreenHelper.getScreenHeight(full));
        ViewGroup.LayoutParams params = full.imageView.getLayoutParams();
        assertEquals(expectedWidth(full, ScreenHelper.getScreenWidth(full), ScreenHelper.getScreenHeight(full)), params.width);
    }

    @Test
    public void missingMarkerAndLoadErrorAreReported() throws Exception {
        FullScreenViewActivity full = Robolectric.buildActivity(FullScreenViewActivity.class,
                new Intent(app, FullScreenViewActivity.class).putExtra("img_url", "u")).setup().get();
        assertEquals(app.getString(R.string.there_was_an_error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(full.isFinishing());

        full = open(server.apiUrl() + "missing.jpg").get();
        // A failed load shows two dialogs, the wait dialog and then the error one; confirming the
        // error closes the screen.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(app.getString(R.string.there_was_an_error), ImagePreviewActivityTest.dialogText(true));
        assertTrue(full.isFinishing());

        // The user cancels the wait and leaves before the load fails: no dialog follows.
        ServerSocket silent = silentPort();
        // The load goes to the port held by silentPort and fails only when failLate is called,
        // after the screen is destroyed.
        ActivityController<FullScreenViewActivity> left = open("http://127.0.0.1:" + silent.getLocalPort() + "/late.jpg");
        ShadowDialog.getLatestDialog().cancel();
        left.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        failLate(silent);
        // An unchanged count means the late failure showed no dialog for the destroyed screen.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
