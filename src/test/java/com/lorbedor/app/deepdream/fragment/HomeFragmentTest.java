/*
 * Checks the home screen's photo flow inside MainActivity: the welcome dialog, the upload
 * permission, taking or picking a photo and showing it on a card, the card's buttons, and
 * uploading. openHome builds the activity and waits until HomeFragment has loaded its static
 * upload permission. click, answer and pickFromGallery press a button and feed a result back to
 * the screen it started, and card returns the photo card. HomeFragment's static fields outlive a
 * single screen, so each test resets them first.
 */
package com.lorbedor.app.deepdream.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.activity.MainActivity;
import com.lorbedor.app.deepdream.app.AppPreferences;

import devicehost.Media;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

public class HomeFragmentTest extends ServerTestBase {

        private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void resetUploadPermission() {
        // Registers the Media provider under the MediaStore authority so picked Uris resolve, and
        // clears HomeFragment's static flags, which would otherwise keep the previous test's
        // values.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        HomeFragment.uploadPermissionLoaded = false;
        HomeFragment.canUpload = false;
    }

    private HomeFragment openHome() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The permission loads in the background; pressing buttons before the flag turns true
        // would test the denied state by accident.
        waitFor(() -> HomeFragment.uploadPermissionLoaded);
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Intent click(int button) {
        main.findViewById(button).performClick();
        // Takes the start-for-result that the click recorded; if the click started nothing for
        // result, the call returns null and reading intent throws.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Clicks the button and answers the screen that it starts. */
    private Intent answer(int button, int resultCode, Intent data) {
        Intent request = click(button);
        // The result is delivered under the request's own code, as the system does when the
        // started screen returns.
        shadowOf(main).receiveResult(request, resultCode, data);
        return request;
    }

    private Intent pickFromGallery() throws Exception {
        Media.image = writePhoto(new File(app.getCacheDir(), "picked.jpg"));
        // Media.PICKED is the Uri the provider answers for, and it points to the photo just
        // written.
        return answer(R.id.btChoosePhoto, Activity.RESULT_OK, new Intent().setData(Media.PICKED));
    }

    private LinearLayout card() {
        // The card is the first child of material_listview, and its second child holds the photo.
        return (LinearLayout) ((LinearLayout) main.findViewById(R.id.material_listview)).getChildAt(0);
    }

    @Test
    public void welcomeDialogShowsOnce() throws Exception {
        openHome();
        assertEquals("Welcome to DeepDream", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // Opening home a second time shows no new dialog, because the welcome dialog is shown only
        // once.
        openHome();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void uploadPermissionDecidesTheButtons() throws Exception {
        openHome();
        main.findViewById(R.id.btTakePhoto).performClick();
        // Before register() the device may not upload, so the button answers with denied_upload.
        assertEquals(app.getString(R.string.denied_upload), ShadowToast.getTextOfLatestToast());
        register();
        // The flag is cleared so that openHome waits for a fresh permission load after
        // registering.
        HomeFragment.uploadPermissionLoaded = false;
        openHome();
        assertTrue(HomeFragment.canUpload);
    }

    @Test
    public void takenPhotoShowsOnTheCard() throws Exception {
        register();
        openHome();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an app that handles ACTION_IMAGE_CAPTURE, so the take-photo button has a
        // camera to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        answer(R.id.btTakePhoto, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.photo_not_taken), ShadowToast.getTextOfLatestToast());
        // RESULT_OK with no photo file written reports takephoto_failed.
        answer(R.id.btTakePhoto, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.takephoto_failed), ShadowToast.getTextOfLatestToast());
        answer(R.id.btTakePhoto, Activity.RESULT_FIRST_USER, null);
        // Any other result code also shows a toast, which makes three in all.
        assertEquals(3, ShadowToast.shownToastCount());

        main.findViewById(R.id.btTakePhoto).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent capture = started.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the file the capture intent asked the camera to fill.
        writePhoto(new File(output.getPath()));
        // The screen may be recreated while the camera is open.
        main = controller.recreate().get();
        // The result goes to the recreated activity under the original request code; the home
        // screen must still find the photo, hide the buttons and show the card.
        shadowOf(main).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(View.GONE, main.findViewById(R.id.frame_bts).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_cardView).getVisibility());
        assertNotNull(((ImageView) card().getChildAt(1)).getDrawable());
    }

    @Test
    public void pickedPhotoShowsOnTheCardAndItsButtonsWork() throws Exception {
        register();
        openHome();
        answer(R.id.btChoosePhoto, Activity.RESULT_CANCELED, null);
        // Cancelling the picker reports image_not_loaded, and another non-OK code reports
        // loadgallery_failed.
        assertEquals(app.getString(R.string.image_not_loaded), ShadowToast.getTextOfLatestToast());
        answer(R.id.btChoosePhoto, Activity.RESULT_FIRST_USER, null);
        assertEquals(app.getString(R.string.loadgallery_failed), ShadowToast.getTextOfLatestToast());

        assertEquals(Intent.ACTION_PICK, pickFromGallery().getAction());
        assertNotNull(((ImageView) card().getChildAt(1)).getDrawable());
        // The change-image button on the card starts a new ACTION_PICK.
        clickText(card(), app.getString(R.string.change_img_label));
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        pickFromGallery();
        clickText(card(), app.getString(R.string.cancel_label));
        // Cancel removes the card and brings the buttons back; idling lets any work posted by the
        // click run before the views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_bts).getVisibility());
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.material_listview)).getChildCount());

        // A picker whose provider gives no cursor.
        answer(R.id.btChoosePhoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Media.image)));
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.material_listview)).getChildCount());
    }

    @Test
    public void uploadQueuesTheImageThenFailsWithoutServer() throws Exception {
        register();
        openHome();
        pickFromGallery();
        main.findViewById(R.id.btUploadPhoto).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // A successful upload shows a toast, a dialog saying the image is queued and notification
        // 959 saying it went to sleep, and it records in AppPreferences that the upload was shown.
        assertEquals(app.getString(R.string.successfully_uploaded_img), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.img_in_queue_wait_for_notification),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        Notification sleeping = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(959);
        assertEquals(app.getString(R.string.img_gone_sleep), sleeping.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(AppPreferences.getInstance().isHomeUploadShown());

        // With the server stopped the next upload fails with failed_upload_image, the second
        // toast.
        server.stop();
        pickFromGallery();
        main.findViewById(R.id.btUploadPhoto).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(app.getString(R.string.failed_upload_image), ShadowToast.getTextOfLatestToast());

        // The user leaves the home screen before the upload fails.
        ServerSocket silent = silentPort();
        // Uploads now go to the port held by silentPort, so the request stays pending until
        // failLate.
        AppPreferences.getInstance().setApiUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
        pickFromGallery();
        main.findViewById(R.id.btUploadPhoto).performClick();
        Dialog uploading = ShadowDialog.getLatestDialog();
        // Switching to About replaces the home screen while the upload is still pending.
        main.onOptionsItemSelected(menuItem(main, R.id.nav_about));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        failLate(silent);
        // The uploading dialog is closed and no failure toast follows, so the count stays at two.
        assertFalse(uploading.isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
