/*
 * Creates photo files in the app's external Pictures directory, named by prefix and current time.
 * It rewrites a picked or captured photo as a JPEG there before upload. Failures come back as null
 * rather than as exceptions.
 */
package com.lorbedor.app.deepdream.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The photo files: where the camera writes, and the compressed JPEG that is uploaded.
 */
public class MediaFiles {

    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * A new JPEG file's Uri for the camera to write to; type 1 is an image.
     */
    public static Uri createMediaUri(Context context, int type) {
        // A type other than MEDIA_TYPE_IMAGE changes only the prefix; the file still ends in .jpg.
        return Uri.fromFile(newFile(context, type == MEDIA_TYPE_IMAGE ? "IMG_" : "FILE_"));
    }

    /**
     * Compresses the photo at the Uri into a new JPEG file and returns its path, or null when the
     * photo can't be read.
     */
    public static String compressToPath(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode, and the next check turns that
            // into a null result.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return null;
            }
            File file = newFile(context, "DD_");
            FileOutputStream out = new FileOutputStream(file);
            // Quality 80 re-encodes the full decoded image; its pixel size is not changed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The same for an image picked from the gallery, read through the ContentResolver.
     */
    public static String compressFromIntent(Context context, Intent intent, Uri uri) {
        return compressToPath(context, uri);
    }

    private static File newFile(Context context, String prefix) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Example: prefix "DD_" at 1700 ms gives DD_1700.jpg.
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }
}
