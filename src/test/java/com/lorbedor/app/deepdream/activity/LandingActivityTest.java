/*
 * Checks the launch screen's outcomes: registering the device, keeping an existing token, working
 * offline, and stopping at a maintenance message. launch builds the screen and waits for it to
 * finish, which happens on every path except maintenance. The tests then read AppPreferences and
 * the intents recorded on the application to see which service and which activity were started.
 */
package com.lorbedor.app.deepdream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.service.ServiceMaintenanceStatus;
import com.lorbedor.app.deepdream.service.ServiceUpdate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LandingActivityTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private LandingActivity launch() throws InterruptedException {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        waitFor(landing::isFinishing);
        return landing;
    }

    @Test
    public void launchRegistersStartsServiceUpdateAndOpensMain() throws Exception {
        launch();
        // A fresh registration stores a token, the user id "1" from the test server, and a sid
        // with the DD_ID_ prefix that ConnectivityHelper.getUniqueId builds.
        assertNotNull(AppPreferences.getInstance().getTokenId());
        assertEquals("1", AppPreferences.getInstance().getUserId());
        assertTrue(AppPreferences.getInstance().getSid().startsWith("DD_ID_"));
        // Services and activities are recorded on the application in start order, so each getNext
        // call takes the earliest one still recorded.
        assertEquals(ServiceUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alreadyRegisteredKeepsItsToken() throws Exception {
        // A stored token skips registration, so the same token is still there after the launch.
        AppPreferences.getInstance().setTokenId("kept");
        launch();
        assertEquals("kept", AppPreferences.getInstance().getTokenId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineWarnsAndStillOpensMain() throws Exception {
        // A null active network makes the device count as offline: the screen shows no_internet,
        // registers nothing and still opens main.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(AppPreferences.getInstance().getTokenId());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maintenanceShowsMessageAndWatchesServer() throws Exception {
        server.setMaintenance(true);
        // Built without launch because in maintenance the screen never finishes.
        Robolectric.buildActivity(LandingActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("The server is in maintenance. Please come back later.", ((TextView) dialog.getContentView()).getText().toString());
        // Instead of opening main, it starts ServiceMaintenanceStatus and starts no activity at
        // all.
        assertEquals(ServiceMaintenanceStatus.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
