// Stand-in for the Echoss stamp SDK's manager, which can't be had here. The SDK's licence check is
// a licence server; this stand-in always refuses: each try calls OnInitError, and tries repeat at
// the given interval until stopEchossLibAutoRetry. No key passes it.
package com.stamp12cm.echosdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class EchossManager {

    public interface OnEchossManagerListener {
        void OnInit(String result, String reason);

        void OnInitError(String errorCode, String errorMessage);
    }

    private static Handler handler;
    private static Runnable retry;

    /** The two flags are SDK options that this stand-in does not use. */
    public static void initEchossLibAutoRetry(Activity activity, final String licenseKey, boolean option1, boolean option2,
                                              final OnEchossManagerListener listener, final int retryIntervalMillis) {
        stopEchossLibAutoRetry();
        handler = new Handler(Looper.getMainLooper());
        retry = new Runnable() {
            @Override
            public void run() {
                String[] refusal = checkLicence(licenseKey);
                listener.OnInitError(refusal[0], refusal[1]);
                if (retry == this) {
                    handler.postDelayed(this, retryIntervalMillis);
                }
            }
        };
        handler.post(retry);
    }

    public static void stopEchossLibAutoRetry() {
        if (retry != null) {
            handler.removeCallbacks(retry);
            retry = null;
        }
    }

    /** The licence server's answer: code and message of its refusal, whatever the key. */
    static String[] checkLicence(String licenseKey) {
        return new String[]{"A001", "licence refused: " + licenseKey};
    }
}
