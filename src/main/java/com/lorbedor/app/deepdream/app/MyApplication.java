/*
 * Creates the process-wide instance and AppPreferences in onCreate, before any activity or service
 * runs, and builds the shared RequestQueue lazily on first use.
 */
package com.lorbedor.app.deepdream.app;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: sets up AppPreferences and holds the one Volley RequestQueue.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreferences.init(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * synchronized so that two first callers on different threads cannot build two queues.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }
}
