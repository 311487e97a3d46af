/*
 * Gives each Robolectric test a fresh DreamServer on a free port and points AppPreferences at it.
 * Helpers drive the app as a user would: launching to register, uploading photos, starting
 * ServiceUpdate and waiting. Volley does its network work on its own threads but delivers
 * callbacks through the main looper, which Robolectric runs only when idled, so every wait here
 * idles that looper in a loop.
 */
package com.lorbedor.app.deepdream;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.lorbedor.app.deepdream.activity.LandingActivity;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.model.Item;
import com.lorbedor.app.deepdream.network.ImageUploadRequest;
import com.lorbedor.app.deepdream.service.ServiceUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.DreamServer;

/**
 * Runs each test against the server stand-in on 127.0.0.1, with the app's API setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Installed before each test as the package's only signature, so everything that reads the
     * app's signature sees this one value.
     */
    public static final String SIGNATURE = "3082010a0282010100c0ffee";

    protected DreamServer server;

    @Before
    public void startServer() throws Exception {
        // An installed app is signed; Robolectric installs it unsigned.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lorbedor.app.deepdream").signatures = new Signature[]{new Signature(SIGNATURE)};
        // Port 0 lets the system choose a free port, and the URL is taken from the server
        // afterwards.
        server = new DreamServer(0);
        AppPreferences.getInstance().setApiUrl(server.apiUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. The loop does not fail on timeout, so the
        // test's own assertions report it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs callbacks posted by the step that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A port on 127.0.0.1 that takes requests and answers none until failLate closes it. */
    public static ServerSocket silentPort() throws Exception {
        // Listens on loopback only with a backlog of 1. A connection is accepted, but nothing ever
        // reads or answers it.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** Closes the silent port, so that its requests fail now, and runs their callbacks. */
    public static void failLate(ServerSocket silent) throws Exception {
        silent.close();
        // The pause lets Volley's network threads see the closed connection and post their errors
        // before the looper runs.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item of the activity's options menu, as the action bar's menu makes it. */
    public static MenuItem menuItem(AppCompatActivity activity, int id) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        // The activity's own onCreateOptionsMenu fills the popup's menu, so ids and titles match
        // the real menu.
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Registers the app with the stand-in as a launch does. */
    protected void register() throws InterruptedException {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // On the maintenance path the activity finishes only after OK is clicked, so there this
        // waits the full ten seconds.
        waitFor(landing::isFinishing);
    }

    /** Clicks the view under root that shows text. */
    public static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match; when there is none, get(0) throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    /** Writes a 64 x 48 JPEG photo to file. */
    public static File writePhoto(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Registers, uploads count photos and lets ServiceUpdate poll once, as the app does: returns
     * the processed images that the poll stored.
     */
    protected List<Item> uploadAndPoll(int count) throws Exception {
        register();
        AppPreferences preferences = AppPreferences.getInstance();
        AtomicInteger uploaded = new AtomicInteger();
        for (int i = 0; i < count; i++) {
            File photo = writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".jpg"));
            // Uploads go straight through ImageUploadRequest with only token_id as a field,
            // "img_post" as the file part, and no error listener or progress. Map.of rejects null
            // values, so if registration stored no token this throws NullPointerException.
            MyApplication.getInstance().getRequestQueue().add(new ImageUploadRequest(preferences.getApiUrl() + "photo/upload",
                    null, response -> uploaded.incrementAndGet(), photo, photo.length(),
                    Map.of("token_id", preferences.getTokenId()), null, "img_post", false, null));
        }
        waitFor(() -> uploaded.get() == count);
        // Starts ServiceUpdate as the system would. idleFor then advances the main looper's clock
        // by one second, so tasks posted with that delay or less run.
        Robolectric.buildService(ServiceUpdate.class).create().startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until the poll has stored a non-empty list, so a poll that finds nothing times out
        // and returns an empty list.
        waitFor(() -> !preferences.getProcessedImages().isEmpty());
        return preferences.getProcessedImages();
    }
}
