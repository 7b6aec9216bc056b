package jp.gartador.ujinomori.common.cache.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stamp images from the server, kept as PNG files in the app's cache folder under their stamp
 * key, so they outlive a restart.
 */
public class StampImageCache {

    public static Bitmap get(Context context, String key) {
        File file = file(context, key);
        // A missing file gives null. decodeFile also gives null for a file it can't read.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static void put(Context context, String key, Bitmap bitmap) {
        File file = file(context, key);
        // The folder is created on the first put.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    private static File file(Context context, String key) {
        // The key is used as the file name, e.g. "s1" becomes cache/stamp_images/s1.png.
        return new File(new File(context.getCacheDir(), "stamp_images"), key + ".png");
    }
}
