/*
 * Starts RootActivityImpl on the test data and checks the stamp card StampFragment lays out in
 * stamp_frame, with its slot positions, labels and images. It also checks the events that reach
 * the activity through onFragmentEvent, the QR reader round trip, the tab bar, and the card after
 * recreation. Slots are found by the tags STAMP_n and STAMP_TEXT_n, and the data file is read
 * again after each action to see what was stored. The static helpers alert and views are shared
 * with MemberLoginTest; alert dismisses what it reads, so each alert is read only once.
 */
package jp.gartador.ujinomori;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.ujinomori.fragment.StampFragment;
import jp.gartador.ujinomori.fragment.login.MemberLoginFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start shows the stamp card, and the card's events reach the host. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsStampsTitleAndStampTab() throws Exception {
        start();
        // Layout positions are scaled by 720/640 = 1.125. For slot 7, in column 2 and row 1: left
        // is (int)(317 × 1.125) + 4 = 356 + 4 = 360, and top is (int)(255 × 1.125) + 4 = 286 + 4 =
        // 290.
        float scale = 720 / 640f;
        for (int i = 0; i < 10; i++) {
            ImageView stamp = stamp(i);
            assertNotNull(stamp.getDrawable());
            // The server's answers (stamps 3 to 8) take the regular mode's 4 px nudge.
            int nudge = i >= 3 && i <= 8 ? 4 : 0;
            assertEquals((int) (new int[]{65, 191, 317, 443, 569}[i % 5] * scale) + nudge, stamp.getLeft());
            assertEquals((int) (new int[]{152, 255}[i / 5] * scale) + nudge, stamp.getTop());
            TextView label = stamp.getRootView().findViewWithTag("STAMP_TEXT_" + i);
            // Labels run 12/01 to 12/10 for slots 0 to 9, zero-padded by %02d.
            assertEquals(String.format("12/%02d", i + 1), label.getText().toString());
        }
        // Exactly ten slots exist; no view carries STAMP_10.
        assertNull(stamp(10));
        // beacon.7 (stamp point 4) and StampPlus (id 5) carry the server's images
        assertEquals(colour(4), shown(stamp(3)));
        assertEquals(colour(5), shown(stamp(4)));
        assertEquals(activity.getString(R.string.ga_stamp), title());
        assertTrue(marked(R.id.tab_stamp) && !marked(R.id.tab_member));
    }

    @Test
    public void lastSlotAnimatesThenCompleteAlertGivesRefreshBack() throws Exception {
        JSONObject data = readData();
        // With 24 saved and 25 stored, only slot 24 is new, and it is the slot whose animation is
        // checked below.
        JSONObject user = data.getJSONArray("users").getJSONObject(0).put("saved_stamp_count", 24);
        while (user.getJSONArray("stamps").length() < 25) {
            user.getJSONArray("stamps").put(new JSONObject().put("key", "normal").put("label", "12/31").put("qr_id", 0));
        }
        writeData(data);
        // Built without settle, so the looper can be stepped by hand in the loop below.
        activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // one task at a time, to see the card while the last stamp animates
        for (int t = 0; t < 3000 && stamp(24) == null; t += 10) {
            Thread.sleep(10);
            while (stamp(24) == null && !shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        View swipe = activity.findViewById(R.id.swipeRefreshLayout);
        assertNotNull(stamp(24).getAnimation());
        // While the last slot animates, pull to refresh is disabled and no alert shows; after
        // settle(1000) the complete alert appears and refresh is enabled again.
        assertFalse(swipe.isEnabled());
        assertNull(alert());
        settle(1000);
        assertEquals(activity.getString(R.string.dialog_complete_stamp), alert());
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void necStampAddGivesServerStampShownOnCard() throws Exception {
        start();
        // The event goes straight to the activity with an empty Bundle, bypassing the NEC view; it
        // stores stamp index 10 with key normal, and that slot gets a drawable.
        activity.onFragmentEvent("StampFragment", "nec_stamp_add", new Bundle());
        settle(1500);
        assertEquals(11, stamps().length());
        assertEquals("normal", stamps().getJSONObject(10).getString("key"));
        assertNotNull(stamp(10).getDrawable());
    }

    @Test
    public void qrButtonStartsReaderWhoseTextAddsQrStamp() throws Exception {
        start();
        for (String text : new String[]{"12", "99"}) {
            // The first ImageButton in the card is taken as the QR button; the SCAN intent it
            // starts gets its result back with the text in SCAN_RESULT.
            views(activity.findViewById(R.id.stamp_frame), ImageButton.class).get(0).performClick();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            settle(1500);
        }
        // "12" gave a QR stamp of master 12 with the master's image; "99", unknown, an error alert
        assertEquals(11, stamps().length());
        assertEquals("QR", stamps().getJSONObject(10).getString("key"));
        assertEquals(12, stamps().getJSONObject(10).getInt("qr_id"));
        assertEquals(colour(3), shown(stamp(10)));
        // The unknown text adds no slot, and its alert is still showing with the error title.
        assertNull(stamp(11));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.dialog_error_title), shadowOf(error).getTitle().toString());
    }

    @Test
    public void tabBarOpensMemberLoginAndBackToCard() throws Exception {
        start();
        activity.findViewById(R.id.tab_member).performClick();
        settle(1000);
        // The tab swaps the fragment in content_frame, and the title and tab marking follow; going
        // back rebuilds the card down to slot 9.
        assertTrue(screen() instanceof MemberLoginFragment);
        assertEquals(activity.getString(R.string.title_zuttoride_login), title());
        assertTrue(marked(R.id.tab_member) && !marked(R.id.tab_stamp));
        activity.findViewById(R.id.tab_stamp).performClick();
        settle(1000);
        assertTrue(screen() instanceof StampFragment);
        assertNotNull(stamp(9));
        assertEquals(activity.getString(R.string.ga_stamp), title());
        assertTrue(marked(R.id.tab_stamp) && !marked(R.id.tab_member));
    }

    @Test
    public void recreatedActivityShowsTheCardAgain() throws Exception {
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        settle(2000);
        // recreate() gives a new activity instance, so the field is read from the controller again
        // before the card is checked.
        activity = controller.recreate().get();
        settle(2000);
        assertNotNull(stamp(9));
    }

    /** The message of the latest alert if showing, which it then closes; else null. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so the isShowing check stops an old alert from
        // being read twice.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Walks the tree depth first, parent before children, in child order; callers rely on that
     * order, such as the first ImageButton for the QR button and the last ImageView for the login
     * button.
     */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private ImageView stamp(int index) {
        View frame = activity.findViewById(R.id.stamp_frame);
        // Null when stamp_frame is not on screen, as while member login shows, so callers can poll
        // for a slot without catching.
        return frame == null ? null : frame.findViewWithTag("STAMP_" + index);
    }

    private JSONArray stamps() throws Exception {
        return readData().getJSONArray("users").getJSONObject(0).getJSONArray("stamps");
    }

    private Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    private boolean marked(int tab) {
        // A tab counts as marked only when its background is a ColorDrawable of rgb(141, 110, 99);
        // any other background class throws ClassCastException here.
        return ((ColorDrawable) activity.findViewById(tab).getBackground()).getColor() == Color.rgb(141, 110, 99);
    }
}
