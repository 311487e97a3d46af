/*
 * Hosts the app's screens one fragment at a time. onCreate picks the first fragment, and each
 * later menu choice replaces it, so screens never stack on one another.
 */
package com.lorbedor.app.deepdream.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.fragment.AboutFragment;
import com.lorbedor.app.deepdream.fragment.DreamingStatus;
import com.lorbedor.app.deepdream.fragment.GridFragment;
import com.lorbedor.app.deepdream.fragment.HomeFragment;

/**
 * The app's screen: one fragment at a time in fragment_container, chosen from the menu. The
 * intent extra SHOW=IMG_ARRAY (ServiceUpdate's notification) opens the Dream gallery.
 */
public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs only on a fresh start. After a rotation or process restore, the fragment manager
        // puts back the fragment shown before, and replacing here would discard it.
        if (savedInstanceState == null) {
            if ("IMG_ARRAY".equals(getIntent().getStringExtra("SHOW"))) {
                showFragment(GridFragment.newInstance("photosList"));
            } else {
                showFragment(new HomeFragment());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title is set before the switch, so it changes for any selected item, including those
        // passed on to super.
        getSupportActionBar().setTitle(item.getTitle());
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new HomeFragment());
                return true;
            case R.id.nav_gallery:
                showFragment(GridFragment.newInstance("photosList"));
                return true;
            case R.id.nav_dreaming_status:
                showFragment(new DreamingStatus());
                return true;
            case R.id.nav_about:
                showFragment(new AboutFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment) {
        // replace is not added to the back stack, so Back leaves the activity instead of returning
        // to the previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
