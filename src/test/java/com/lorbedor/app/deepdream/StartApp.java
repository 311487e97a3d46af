package com.lorbedor.app.deepdream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbedor.app.deepdream.activity.LandingActivity;
import com.lorbedor.app.deepdream.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test: runs the app in Robolectric against the server stand-in as a user
 * opens it, prints what each screen shows and saves a screenshot of each under target/screens/.
 * mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void run() throws Exception {
        server.setMaintenance(Boolean.getBoolean("maintenance"));
        System.out.println("Server stand-in: " + server.apiUrl());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        waitFor(() -> landing.isFinishing() || ShadowDialog.getLatestDialog() != null);
        show(landing, "landing");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        show(main, "main");
        ShadowDialog.getLatestDialog().dismiss();
        show(main, "main-home");
        String[] items = {"nav_gallery", "nav_dreaming_status", "nav_about", "nav_home"};
        for (String item : items) {
            main.onOptionsItemSelected(menuItem(main, main.getResources().getIdentifier(item, "id", main.getPackageName())));
            waitFor(() -> true);
            show(main, item);
        }
    }

    private static void show(AppCompatActivity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + ", title \"" + activity.getSupportActionBar().getTitle() + "\"");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            MaterialDialog md = (MaterialDialog) dialog;
            System.out.println("   dialog: " + md.getTitleView().getText() + " / " + (md.getContentView() == null ? "" : md.getContentView().getText()));
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   message: " + ShadowToast.getTextOfLatestToast());
        }
        if (!activity.isFinishing()) {
            save(activity.getWindow().getDecorView(), name);
        }
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
