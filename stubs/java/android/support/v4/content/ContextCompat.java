// Stand-in for the Android support library's ContextCompat, which no registry here serves.
// It hands the call on to the platform's own Context permission check (API 23 and later).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * The library throws IllegalArgumentException for a null permission; this stub does not check.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
