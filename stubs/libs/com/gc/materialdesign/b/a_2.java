package com.gc.materialdesign.b;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the snackbar of a material design library that no registry serves: shows the
 * message at the bottom of the screen through the framework's Toast.
 */
public class a_2 {

    private final Activity activity;
    private final String text;

    public a_2(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    public void show() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
