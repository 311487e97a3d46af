/*
 * Downloads one image whose URL arrives in the starting intent and announces it with a
 * notification. onHandleIntent reads the url and id extras and hands them to makeImageRequest,
 * which queues a Volley ImageRequest on the application-wide request queue. When the bitmap
 * arrives, createNotification shows it as a big picture and puts a reduced copy into the intent
 * that opens the preview screen.
 */
package com.lorbedor.app.deepdream.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.activity.ImagePreviewActivity;
import com.lorbedor.app.deepdream.app.MyApplication;

public class ImageDownloadService extends IntentService {

    public static final String TAG = ImageDownloadService.class.getSimpleName();
    /**
     * Fixed notification id, so each new image notification replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIF_ID = 82;
    long timestamp;

    public ImageDownloadService() {
        super("ImageDownloadService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("id");

            // The same URL is passed twice: once as the address to fetch and once to forward into
            // the notification's intent, while the id extra travels on as the image id.
            makeImageRequest(url, url, title);
        }
    }

    public void makeImageRequest(String url, final String imageUrl, final String imageId) {
        // A maximum width and height of 0 let Volley decode at full size, and a null config leaves
        // the decoder's default pixel format. The request runs asynchronously, so this method
        // returns before the image arrives, and the empty error listener means a failed download
        // produces no notification.
        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {

                    @Override
                    public void onResponse(Bitmap response) {
                        createNotification(response, imageUrl, imageId);

                    }
                }, 0, 0, null,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        MyApplication.getInstance().getRequestQueue().add(imageRequest);
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    final void createNotification(Bitmap bmp, String url, String id) {
        // Integer division to one fifth, so a 1000x800 image becomes 200x160. This smaller copy
        // goes into the intent extras, while the full bitmap is used for the expanded notification
        // picture.
        Bitmap bmpResized = Bitmap.createScaledBitmap(bmp, (bmp.getWidth() / 5), (bmp.getHeight() / 5), false);
        Intent notifIntent = new Intent(this, ImagePreviewActivity.class);
        notifIntent.putExtra("url", url);
        notifIntent.putExtra("id", id);
        notifIntent.putExtra("bitmap", bmpResized);


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so tapping opens the most recent image.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_image_ready))
                .setContentText(getString(R.string.notification_clickhere))

                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                .setContentIntent(pendingIntent)
                .build();

        // Removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(NOTIF_ID, n);
    }
}
