/*
 * Runs a ten-minute background cycle for a signed-in user that fetches the list of processed
 * images and sends an install-tracking record. mTasks, driven by a Handler, skips the work when
 * offline or when no token id is stored, and always reposts itself until onDestroy removes it.
 * getProcessedImg stores the returned images in AppPreferences. When the server flags a new image,
 * a single image is handed to ImageDownloadService through startDownloadService, while several
 * produce one notification that opens MainActivity on the image list. installTrack posts a
 * form-encoded analytics record built from stored preferences.
 */
package com.lorbedor.app.deepdream.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.activity.MainActivity;
import com.lorbedor.app.deepdream.api.ApiClient;
import com.lorbedor.app.deepdream.api.ProcessedImageListener;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.model.Item;
import com.lorbedor.app.deepdream.f.ConnectivityHelper;
import com.lorbedor.app.deepdream.f.RootDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUpdate extends Service {

    public static final String TAG = ServiceUpdate.class.getSimpleName();
    Context context;
    /**
     * 10 * 60 * 1000 = 600,000 ms between cycles.
     */
    static long ms_interval = 10 * 60 * 1000; // 10 minutes
    private Notification notification;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Handler objHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first cycle comes after one second. START_STICKY lets the system recreate the
        // service after it is killed, which restarts the cycle.
        objHandler.postDelayed(mTasks, 1000);
        return START_STICKY;
    }

    Runnable mTasks = new Runnable() {
        public void run() {
            if (ConnectivityHelper.isOnline(context)) {
                // Both calls send requests built around the token id, so nothing is sent before
                // one is stored.
                if (AppPreferences.getInstance().getTokenId() != null) {
                    getProcessedImg();
                    installTrack();
                }
            }
            // Rescheduled on every run, online or not, so only onDestroy ends the loop.
            objHandler.postDelayed(mTasks, ms_interval);
        }
    };

    @Override
    public void onDestroy() {
        objHandler.removeCallbacks(mTasks);
        super.onDestroy();
    }

    /**
     * The extras use the keys ImageDownloadService reads: url and id.
     */
    final void startDownloadService(String url, String title) {
        Intent intent = new Intent(this, ImageDownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("id", title);
        this.startService(intent);
    }

    final void getProcessedImg() {
        new ApiClient().fetchProcessedImages(new ProcessedImageListener() {
            @Override
            public void onProcessedImg(JSONObject response) {

                try {

                    if (response.getString("status").equals("success")) {
                        // This top-level flag decides whether the user is alerted. Each entry also
                        // carries its own new_image value, which is stored as the item's read
                        // status.
                        boolean newImage = response.getBoolean("new_image");
                        List<Item> items = new ArrayList<Item>();

                        JSONArray jsonArray = response.getJSONArray("images");

                        if (jsonArray.length() >= 0) {

                            // JSONArray.isNull returns true for a missing index, so an empty array
                            // skips the loop and everything after it. Past this check at least one
                            // item exists.
                            if (!jsonArray.isNull(0)) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String id = obj.getString("id");
                                    String url = obj.getString("url");
                                    boolean readStatus = obj.getBoolean("new_image");

                                    Item item = new Item(id, url, readStatus);

                                    items.add(item);


                                }
                                if (items.size() >= 1) {
                                    AppPreferences.getInstance().saveProcessedImages(items);
                                }

                                if (newImage) {

                                    // A single image is downloaded right away; several only raise a notification.
                                    if (items.size() <= 1) {
                                        // Because the list is non-empty here, size() <= 1 means
                                        // exactly one item, so get(0) is that image and its path
                                        // and title become the download URL and id. With three
                                        // items the else branch runs instead and only the generic
                                        // notification appears.
                                        Item itm = items.get(0);
                                        String path = itm.getPath();
                                        String title = itm.getTitle();
                                        startDownloadService(path, title);

                                    } else if (items.size() >= 1) {
                                        createNotification();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

                // Error types are told apart, but no branch acts, so a failed fetch leaves the
                // stored list unchanged and the next cycle tries again.
                if (error instanceof NoConnectionError) {
                } else if (error instanceof TimeoutError) {
                } else if (error instanceof ServerError) {
                }
            }

            @Override
            public void onResponseError(String error) {

            }
        });
    }

    final void installTrack() {

        String url = AppPreferences.getInstance().getApiUrl() + "analytic/save";
        // Volley sends the map from getParams as a form-encoded POST body. The request runs
        // asynchronously and its reply is only printed.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");
                    System.out.println("status: " + status);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                // Values are read from AppPreferences when Volley builds the body, so they reflect
                // the preferences at send time rather than when the cycle ran.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token_id", AppPreferences.getInstance().getTokenId());
                params.put("uuid", AppPreferences.getInstance().getSid());
                params.put("user_id", AppPreferences.getInstance().getUserId());
                params.put("type", "install_track");
                // String.format turns the boolean into true or false, giving for example
                // device_rooted: false | user_location: followed by the stored country |
                // device_IMEI: followed by the stored IMEI.
                params.put("value", String.format("device_rooted: %s | user_location: %s | device_IMEI: %s", RootDetector.isDeviceRooted(), AppPreferences.getInstance().getCountry(), AppPreferences.getInstance().getImei()));

                return params;
            }

        };

        // Adding request to request queue
        MyApplication.getInstance().getRequestQueue().add(strReq);

    }

    final void createNotification() {
        Log.i(TAG, ".\n" + ".\n" + ".\n" + ".\n" + "createNotification " + ".\n" + ".\n" + ".\n" + ".\n");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("SHOW", "IMG_ARRAY");

        // Flags 0 keeps an existing matching pending intent as it is. Its only extra, SHOW set to
        // IMG_ARRAY, never changes.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.notification_image_ready))
                .setContentText(getString(R.string.notification_clickhere))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build();


        // Auto-cancel on tap. The id 959 differs from ImageDownloadService's 82, so the list
        // notification and a single-image notification can both be shown at once.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(959, n);
    }
}
