// Stand-in for the Echoss stamp SDK's layout, which can't be had here, and for the stamp device
// that is pressed on it: once init has given it the display metrics, a touch that lands with a
// stamp's several points at once is a stamp, whose authorisation goes to the same refusing licence
// server as EchossManager's; a finger's touch is left to the views below. The touch settings are
// kept by the real SDK and have no effect here.
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class EchossLayout extends FrameLayout {

    private static final int STAMP_POINTS = 3;

    protected DisplayMetrics metrics;

    public EchossLayout(Context context) {
        super(context);
    }

    public EchossLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public void enableMultiTouch(boolean enable) {
    }

    public void applyStampingEffect(boolean apply) {
    }

    public void ignoreMultitouchZoomAction(boolean ignore) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (metrics == null || event.getPointerCount() < STAMP_POINTS) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onStampAuthorized(EchossManager.checkLicence(null)[0]);
        }
        return true;
    }

    /** Called with the authorisation code of a stamp pressed on the layout. */
    protected void onStampAuthorized(String code) {
    }
}
