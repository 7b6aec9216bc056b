/*
 * Checks the NEC stamp view that StampFragment lays over the card when the config's nec_stamp flag
 * is on. It covers the READ_PHONE_STATE request, the SDK start and its retries, and how the
 * fragment answers init and authorize results. Every test calls startNec first, which writes the
 * flag before building RootActivityImpl and keeps the ActivityController so a test can pause,
 * resume or restart it. press builds a multi-pointer ACTION_DOWN on the view, and alert reads the
 * message of the latest alert dialog.
 */
package jp.gartador.ujinomori;

import android.Manifest;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import jp.gartador.ujinomori.common.base.BaseFragment;
import jp.gartador.ujinomori.fragment.StampFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The NEC stamp area, its permission, the Echoss SDK start and the answers it gives. */
public class NecStampTest extends AppTestBase {
    /**
     * Set only by startNec, so the lifecycle calls in the tests need startNec to have run first.
     */
    private ActivityController<RootActivityImpl> controller;

    /** Starts the app as a user does with nec_stamp on, keeping the controller to pause it. */
    private StampFragment startNec(boolean granted) throws Exception {
        // The flag is written before buildActivity, so the first StampFragment already starts with
        // nec_stamp on.
        JSONObject data = readData();
        data.getJSONObject("config").put("nec_stamp", true);
        writeData(data);
        if (granted) {
            // The grant comes before setup, so the activity finds the permission already held;
            // with granted false nothing is granted, and the request path is taken instead.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // setup() runs create, start, postCreate, resume and visible; after settle, whatever sits
        // in content_frame is cast, so any other first screen makes the cast throw
        // ClassCastException.
        controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        activity = controller.get();
        settle(2000);
        return (StampFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A touch with the given number of points at once on the NEC view; true when the view takes it. */
    private boolean press(int points) {
        View nec = activity.findViewById(R.id.necView);
        // Makes one PointerProperties and one PointerCoords per point, with ids 0 to points-1;
        // pointer i sits 20 px right of the centre per index, so press(3) touches at x, x+20 and
        // x+40 on one row.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points];
        for (int i = 0; i < points; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = nec.getWidth() / 2f + 20 * i;
            coords[i].y = nec.getHeight() / 2f;
        }
        // Down and event time are the same instant; the trailing arguments are metaState 0,
        // buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0 and flags 0.
        long now = SystemClock.uptimeMillis();
        boolean taken = nec.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, points,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The dispatch result is kept, then settle runs before returning, so a dialog posted by
        // the touch can already be read by alert().
        settle(100);
        return taken;
    }

    /**
     * getLatestAlertDialog gives null when no alert was shown, so calling this first throws
     * NullPointerException; it neither checks isShowing nor dismisses the dialog.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void necViewOverCardStartsSdkAndPressShowsAuthorizeError() throws Exception {
        startNec(true);
        View nec = activity.findViewById(R.id.necView);
        ViewGroup card = (ViewGroup) nec.getParent();
        assertTrue(nec.isShown());
        // As the card's last child, the NEC view is drawn over its siblings and is offered touches
        // before them, and it spans the card's full height.
        assertSame(nec, card.getChildAt(card.getChildCount() - 1));
        assertEquals(card.getHeight(), nec.getHeight());
        // The SDK was started with the config's licence key, which its licence server refused.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed EchosSDK Initialization!"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("demo-licence-key"));
        // A finger's touch is no stamp; a stamp's several points are.
        assertFalse(press(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Three points get the authorize error here, not the initializing message that follows
        // onInitResult(false).
        assertTrue(press(3));
        assertEquals(activity.getString(R.string.dialog_necstamp_authorize_error), alert());
    }

    @Test
    public void withoutPermissionAsksOncePerStartAndSdkStaysOff() throws Exception {
        startNec(false);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The test pins both the request code and the single permission asked for.
        assertEquals(1002, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        // A pause and resume in the same start does not ask again, since the last request is still
        // the same object.
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Denied once, the rationale is to be shown; each answer resumes the card.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Only a full stop, restart and start makes a new request, even with the rationale flag
        // now true.
        controller.pause().stop().restart().start().resume();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        settle(500);
        // No toast appears at all, whereas with the permission the SDK start toasts its failure,
        // as the first test shows.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void authorizeAnswersShowErrorOrAddStamp() throws Exception {
        StampFragment stamp = startNec(true);
        for (String code : new String[]{"A001", "A002", "9999"}) {
            // Any code with false, listed or not, shows the authorize error, and each call adds
            // one dialog, giving three.
            stamp.onAuthorizeResult(code, false);
            assertEquals(activity.getString(R.string.dialog_necstamp_authorize_error), alert());
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // The host hears the event through a listener that records its arguments.
        Bundle[] sent = new Bundle[1];
        // fragmentListener is reached by reflection, so renaming that field breaks this test; the
        // replacement keeps the Bundle and still forwards to the activity, so the stamp is really
        // added.
        Field listener = BaseFragment.class.getDeclaredField("fragmentListener");
        listener.setAccessible(true);
        listener.set(stamp, new BaseFragment.FragmentListener() {
            public void onNavigate(String tag, String name, Bundle args) {
            }

            public void onFragmentEvent(String tag, String event, Bundle args) {
                sent[0] = args;
                activity.onFragmentEvent(tag, event, args);
            }
        });
        View card = activity.findViewById(R.id.content_frame);
        assertNull(card.findViewWithTag("STAMP_10"));
        stamp.onAuthorizeResult("0000", true);
        settle(2000);
        // The success answer sends RESULT true, stores an eleventh stamp, adds slot STAMP_10 and
        // shows no dialog, as the count stays at three.
        assertTrue(sent[0].getBoolean("RESULT"));
        assertEquals(11, readData().getJSONArray("users").getJSONObject(0).getJSONArray("stamps").length());
        assertNotNull(card.findViewWithTag("STAMP_10"));
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void initErrorShowsAlertAndPressThenShowsInitializing() throws Exception {
        // No user path leaves the ready NEC view uninitialised; only onInitResult(false) does.
        startNec(true).onInitResult(false);
        // After the init error alert, a three-point press shows the initializing message instead
        // of the authorize error.
        assertEquals(activity.getString(R.string.dialog_necstamp_init_error), alert());
        press(3);
        assertEquals(activity.getString(R.string.dialog_necstamp_initializing), alert());
    }

    @Test
    public void pauseStopsSdkRetry() throws Exception {
        startNec(true);
        // Counting starts after startNec, so only later retries count: at least one more toast
        // appears within 3500 ms, and none after pause.
        int shown = ShadowToast.shownToastCount();
        settle(3500);
        assertTrue(ShadowToast.shownToastCount() > shown);
        controller.pause();
        shown = ShadowToast.shownToastCount();
        settle(3500);
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
