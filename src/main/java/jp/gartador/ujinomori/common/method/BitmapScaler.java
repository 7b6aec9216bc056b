package jp.gartador.ujinomori.common.method;

import android.graphics.Bitmap;

public class BitmapScaler {

    /** The sizes are truncated to whole pixels. */
    public static Bitmap scale(Bitmap bitmap, double width, double height) {
        // For example, 99.9 becomes 99. The true flag asks for filtered, smoother scaling.
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }
}
