/*
 * Polls a server status endpoint until it reports success, then tells the user. onStartCommand
 * schedules the Runnable mTasks on a Handler, and each run checks connectivity, calls
 * getMaintenanceStatus and reposts itself, so polling repeats until the service stops. A success
 * reply posts a notification that opens LandingActivity with the status and message. stopSelf then
 * ends the service, and onDestroy removes any pending run so the loop ends.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.activity.LandingActivity;
import com.lorbedor.app.deepdream.app.AppPreferences;
import com.lorbedor.app.deepdream.app.MyApplication;
import com.lorbedor.app.deepdream.f.ConnectivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMaintenanceStatus extends Service {

    public static final String TAG = ServiceMaintenanceStatus.class.getSimpleName();
    Context context;
    /**
     * 20 * 60 * 1000 = 1,200,000 ms between polls.
     */
    static long ms_interval = 20 * 60 * 1000; // 20 minutes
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

    /**
     * Created during construction, so it is bound to the thread that builds the service, which is
     * the main thread, and mTasks runs there.
     */
    Handler objHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first check comes after one second, and later checks are rescheduled by mTasks
        // itself. START_STICKY asks the system to recreate the service if it is killed, which
        // restarts the loop through onStartCommand.
        objHandler.postDelayed(mTasks, 1000);
        return START_STICKY;
    }

    Runnable mTasks = new Runnable() {
        public void run() {
            if (ConnectivityHelper.isOnline(context)) {
                getMaintenanceStatus();
            }
            // Rescheduled whether or not the device was online, so an offline device is checked
            // again after the full interval.
            objHandler.postDelayed(mTasks, ms_interval);
        }
    };

    @Override
    public void onDestroy() {
        // Drops any pending run. Without this the Handler would keep calling into a destroyed
        // service.
        objHandler.removeCallbacks(mTasks);
        super.onDestroy();
    }

    final void getMaintenanceStatus() {
        String url = AppPreferences.getInstance().getApiUrl() + "account/check_server_status";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException when a key is missing. That exception
                            // is caught below, so a malformed reply just waits for the next poll.
                            if (response.getString("status").equals("success")) {
                                String status = response.getString("status");
                                String message = response.getString("message");

                                createNotification(status, message);
                                // Stopping here ends the polling through onDestroy, so the
                                // notification is shown once per service start.
                                stopSelf();
                            } else if (response.getString("status").equals("maintenance")) {
                                // Still in maintenance: the next poll asks again.
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyApplication.getInstance().getRequestQueue().add(jsonObjReq);
    }

    final void createNotification(String status, String message) {
        Intent intent = new Intent(this, LandingActivity.class);
        intent.putExtra("status", status);
        intent.putExtra("message", message);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_smilly)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.notification_app_ready))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build();


        n.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 858, separate from the image notifications, so a repeated call replaces rather
        // than stacks.
        mNM.notify(858, n);
    }
}
