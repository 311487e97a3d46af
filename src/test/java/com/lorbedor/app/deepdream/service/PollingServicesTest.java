/*
 * Runs the app's polling services under Robolectric against the HTTP server that ServerTestBase
 * holds in server, then checks what they leave behind. The first two tests upload and poll through
 * uploadAndPoll and check the notification that results and the activity its tap opens: one new
 * image goes through ImageDownloadService to a picture notification, and several give a gallery
 * notification. The third turns maintenance on, starts ServiceMaintenanceStatus and moves the main
 * looper's clock forward until the server answers success again.
 */
package com.lorbedor.app.deepdream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.activity.ImagePreviewActivity;
import com.lorbedor.app.deepdream.activity.LandingActivity;
import com.lorbedor.app.deepdream.activity.MainActivity;
import com.lorbedor.app.deepdream.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

public class PollingServicesTest extends ServerTestBase {

    /**
     * Robolectric's application: its shadow queues the services the code starts, and the shadow of
     * its NotificationManager keeps posted notifications by id.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives null while nothing is posted under id, which the waitFor conditions rely on.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Gives the class name of the activity that tapping the notification starts, read from the
     * Intent saved in its PendingIntent shadow.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void oneNewImageIsDownloadedAndNotifiedWithItsPicture() throws Exception {
        Item item = uploadAndPoll(1).get(0);
        Intent download;
        // Other services may be started before the download one, so started intents are taken in
        // order until one names ImageDownloadService.
        do {
            download = shadowOf(app).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(ImageDownloadService.class.getName()));
        assertEquals(item.getPath(), download.getStringExtra("url"));
        assertEquals(item.getTitle(), download.getStringExtra("id"));

        // The download runs by calling onHandleIntent on the test thread rather than through the
        // service's start path.
        Robolectric.buildService(ImageDownloadService.class, download).create().get().onHandleIntent(download);
        waitFor(() -> notification(ImageDownloadService.NOTIF_ID) != null);
        Notification ready = notification(ImageDownloadService.NOTIF_ID);
        assertNotNull(ready.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(ImagePreviewActivity.class.getName(), opens(ready));
        assertNotNull(shadowOf(ready.contentIntent).getSavedIntent().getParcelableExtra("bitmap"));

        // A later download's notification opens that image, not the earlier one.
        download.putExtra("id", "next");
        Robolectric.buildService(ImageDownloadService.class, download).create().get().onHandleIntent(download);
        // Both downloads post under the same id, so waiting for a different object shows that the
        // second one has posted.
        waitFor(() -> notification(ImageDownloadService.NOTIF_ID) != ready);
        assertEquals("next", shadowOf(notification(ImageDownloadService.NOTIF_ID).contentIntent).getSavedIntent().getStringExtra("id"));

        // The analytics report reaches the server separately from the download, so the test waits
        // for it before reading the first record.
        waitFor(() -> !server.recorded("analytic/save").isEmpty());
        Map<String, String> track = server.recorded("analytic/save").get(0);
        assertEquals("install_track", track.get("type"));
        assertTrue(track.get("value").startsWith("device_rooted: false | user_location: "));
    }

    @Test
    public void severalNewImagesNotifyTheGallery() throws Exception {
        uploadAndPoll(2);
        Notification ready = notification(959);
        assertEquals(MainActivity.class.getName(), opens(ready));
        assertEquals("IMG_ARRAY", shadowOf(ready.contentIntent).getSavedIntent().getStringExtra("SHOW"));
    }

    @Test
    public void maintenanceWatchNotifiesOnceTheServerIsBack() throws Exception {
        server.setMaintenance(true);
        ServiceMaintenanceStatus service = Robolectric.buildService(ServiceMaintenanceStatus.class).create().startCommand(0, 0).get();
        // idleFor runs main-looper tasks due within one second of fake time; the real sleep gives
        // work off the main thread time to answer, and idle then runs whatever it posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification(858));

        server.setMaintenance(false);
        // Moves the main looper's clock twenty minutes on, so any delayed task the service left
        // there comes due now that the server reports success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        waitFor(() -> notification(858) != null);
        Intent landing = shadowOf(notification(858).contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("success", landing.getStringExtra("status"));
        assertEquals("The server is ready again.", landing.getStringExtra("message"));
        // The watch ends with success: the service has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
