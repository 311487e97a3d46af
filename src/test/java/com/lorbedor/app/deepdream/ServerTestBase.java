package com.lorbedor.app.deepdream;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.lorbedor.app.deepdream.activity.LandingActivity;
import com.lorbedor.app.deepdream.app.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.DreamServer;

/**
 * Runs each test against the server stand-in on 127.0.0.1, with the app's API setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    public static final String SIGNATURE = "3082010a0282010100c0ffee";

    protected DreamServer server;

    @Before
    public void startServer() throws Exception {
        // An installed app is signed; Robolectric installs it unsigned.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.lorbedor.app.deepdream").signatures = new Signature[]{new Signature(SIGNATURE)};
        server = new DreamServer(0);
        AppPreferences.getInstance().setApiUrl(server.apiUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item of the activity's options menu, as the action bar's menu makes it. */
    public static MenuItem menuItem(AppCompatActivity activity, int id) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Registers the app with the stand-in as a launch does. */
    protected void register() throws InterruptedException {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        waitFor(landing::isFinishing);
    }
}
