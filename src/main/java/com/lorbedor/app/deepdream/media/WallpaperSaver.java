/*
 * Wraps WallpaperManager and MediaStore so the caller gets a toast instead of an exception.
 * Success and failure each show a long toast built from the app's strings.
 */
package com.lorbedor.app.deepdream.media;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorbedor.app.deepdream.R;

/**
 * Sets a bitmap as the wallpaper or saves it to the gallery, and tells the user how it went.
 */
public class WallpaperSaver {

    private final Context context;

    public WallpaperSaver(Context context) {
        this.context = context;
    }

    public void setAsWallpaper(Bitmap bitmap) {
        try {
            // setBitmap can throw IOException; any exception here becomes the error toast.
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            tell(R.string.wallpaper_set);
        } catch (Exception e) {
            e.printStackTrace();
            tell(R.string.there_was_an_error_try_again);
        }
    }

    public void saveToGallery(Bitmap bitmap) {
        try {
            // insertImage returns null instead of throwing when the image cannot be stored, so
            // null is checked as well as exceptions.
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                    "DeepDream_" + System.currentTimeMillis(), null);
            tell(uri != null ? R.string.saved_to_gallery : R.string.there_was_an_error_try_again);
        } catch (Exception e) {
            e.printStackTrace();
            tell(R.string.there_was_an_error_try_again);
        }
    }

    private void tell(int message) {
        Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show();
    }
}
