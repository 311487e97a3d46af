/*
 * Drives one scripted session through the real activities and services, step by step, against the
 * server object inherited from ServerTestBase. run moves the app forward and after each step
 * passes the current activity to show. show drains the main looper, prints the action bar title,
 * any open dialog and any toast not yet printed, then has save render the window to a PNG.
 * notification prints the title and text of a posted notification by id. The static toastsShown
 * counter is the only state shared between calls, and it keeps each toast from being printed
 * twice.
 */
package com.lorbedor.app.deepdream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbedor.app.deepdream.activity.FullScreenViewActivity;
import com.lorbedor.app.deepdream.activity.ImagePreviewActivity;
import com.lorbedor.app.deepdream.activity.LandingActivity;
import com.lorbedor.app.deepdream.activity.MainActivity;
import com.lorbedor.app.deepdream.service.ImageDownloadService;
import com.lorbedor.app.deepdream.service.ServiceUpdate;

import devicehost.Media;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command, not a test: runs the app in Robolectric against the server stand-in as a user
 * does (launch, pick a photo, send it to sleep, get its dream back, browse the screens), prints what
 * each screen shows and saves a screenshot of each under target/screens/.
 * mvn test -Dtest=StartApp [-Dmaintenance=true]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    /**
     * Number of toasts show has already printed; ShadowToast's count only grows, so anything above
     * this value is new.
     */
    private static int toastsShown;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the system property maintenance is "true" in any
        // case, so a plain run talks to a server that is not in maintenance.
        server.setMaintenance(Boolean.getBoolean("maintenance"));
        System.out.println("Server stand-in: " + server.apiUrl());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // In maintenance the landing screen stays open with a dialog instead of finishing, so
        // either outcome ends the wait.
        waitFor(() -> landing.isFinishing() || ShadowDialog.getLatestDialog() != null);
        show(landing, "landing");
        // Only a finished landing screen has started MainActivity; null means the maintenance
        // path, where there is nothing further to show.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Main opens with a dialog on top, the welcome one that HomeFragmentTest checks, which is
        // shown and then dismissed before the home buttons are used.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        show(main, "main");
        ShadowDialog.getLatestDialog().dismiss();
        show(main, "main-home");

        // The user picks a photo from the device's gallery and sends it to sleep.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Media is the provider registered just above under the MediaStore authority; the picked
        // Uri it answers for resolves to this written file.
        Media.image = writePhoto(new File(app.getCacheDir(), "gallery-photo.jpg"));
        main.findViewById(R.id.btChoosePhoto).performClick();
        // The click only records a start-for-result; feeding the picker's intent back with
        // RESULT_OK and Media.PICKED is what delivers the photo to the screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Media.PICKED));
        show(main, "photo-chosen");
        main.findViewById(R.id.btUploadPhoto).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        show(main, "uploaded");
        // 959 is the id the upload notification is read under, the same one HomeFragmentTest
        // checks.
        notification(959);
        ShadowDialog.getLatestDialog().dismiss();

        // The ServiceUpdate that the launch started polls and finds the dream; ImageDownloadService
        // notifies with the picture.
        Robolectric.buildService(ServiceUpdate.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        // Moves the main looper's clock on by a second so work the service scheduled with a delay
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A finished dream shows up as ImageDownloadService being started; peek leaves that intent
        // in place for the next line to take.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(ImageDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        waitFor(() -> shadow().getNotification(ImageDownloadService.NOTIF_ID) != null);
        Notification ready = notification(ImageDownloadService.NOTIF_ID);
        // Opens the preview as a tap on the notification would, from the intent saved in its
        // contentIntent.
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(ready.contentIntent).getSavedIntent()).setup().get();
        show(preview, "preview");
        clickText(preview.getWindow().getDecorView(), "Full screen");
        FullScreenViewActivity full = Robolectric.buildActivity(FullScreenViewActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        // The wallpaper button becomes visible only once the image has loaded, so the screenshot
        // shows the picture.
        waitFor(() -> full.findViewById(R.id.llSetWallpaper).getVisibility() == View.VISIBLE);
        show(full, "full-screen");

        String[] items = {"nav_gallery", "nav_dreaming_status", "nav_about", "nav_home"};
        for (String item : items) {
            main.onOptionsItemSelected(menuItem(main, main.getResources().getIdentifier(item, "id", main.getPackageName())));
            // Gives background loads started by the new screen a moment before show drains the
            // looper and takes the screenshot.
            Thread.sleep(300);
            show(main, item);
        }
    }

    private static org.robolectric.shadows.ShadowNotificationManager shadow() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification notification(int id) {
        Notification notification = shadow().getNotification(id);
        System.out.println("   notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                + notification.extras.get(Notification.EXTRA_TEXT));
        return notification;
    }

    /**
     * Idling first runs posted UI work, such as fragment transactions and dialog shows, so the
     * printout matches what a user would see.
     */
    private static void show(AppCompatActivity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + ", title \"" + activity.getSupportActionBar().getTitle() + "\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays recorded after it is dismissed, so isShowing decides whether it
        // is printed; every dialog reached here is taken to be a MaterialDialog.
        if (dialog != null && dialog.isShowing()) {
            MaterialDialog md = (MaterialDialog) dialog;
            System.out.println("   dialog: " + md.getTitleView().getText() + " / " + (md.getContentView() == null ? "" : md.getContentView().getText()));
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("   message: " + ShadowToast.getTextOfLatestToast());
        }
        // A finishing activity is skipped, as with the landing screen once it has handed over to
        // main.
        if (!activity.isFinishing()) {
            save(activity.getWindow().getDecorView(), name);
        }
    }

    private static void save(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens on
        // first use.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
