/*
 * Checks that MainActivity puts the right fragment into fragment_container and sets the action bar
 * title for each navigation item, and that the SHOW extra set to IMG_ARRAY opens the gallery at
 * once. shown returns the class of the fragment that currently fills the container.
 */
package com.lorbedor.app.deepdream.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lorbedor.app.deepdream.R;
import com.lorbedor.app.deepdream.ServerTestBase;
import com.lorbedor.app.deepdream.fragment.AboutFragment;
import com.lorbedor.app.deepdream.fragment.DreamingStatus;
import com.lorbedor.app.deepdream.fragment.GridFragment;
import com.lorbedor.app.deepdream.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ServerTestBase {

    private static Class<?> shown(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment.getClass();
    }

    @Test
    public void menuShowsEachScreenWithItsTitle() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeFragment.class, shown(main));
        // Each row holds a menu id, the fragment it must show and the title it must set; the list
        // ends on home, so the last switch returns to the first screen.
        Object[][] entries = {
                {R.id.nav_gallery, GridFragment.class, "DeepDream"},
                {R.id.nav_dreaming_status, DreamingStatus.class, "Dreaming Status"},
                {R.id.nav_about, AboutFragment.class, "About"},
                {R.id.nav_home, HomeFragment.class, "Home"}};
        for (Object[] entry : entries) {
            main.onOptionsItemSelected(menuItem(main, (Integer) entry[0]));
            // Idling the main looper lets the fragment transaction run before the container is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entry[1], shown(main));
            assertEquals(entry[2], main.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void showImgArrayOpensTheGallery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("SHOW", "IMG_ARRAY");
        assertEquals(GridFragment.class, shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
    }
}
