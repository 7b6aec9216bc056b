// Stand-in for the Android support library's ActivityCompat, which no registry here serves.
// It hands the permission request on to the platform's own Activity call (API 23 and later).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
