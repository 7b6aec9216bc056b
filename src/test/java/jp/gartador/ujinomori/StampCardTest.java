package jp.gartador.ujinomori;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jp.gartador.ujinomori.fragment.StampFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The stamp card: each stamp kind's image, image requests and cache, pull to refresh, mode change. */
public class StampCardTest extends AppTestBase {

    /**
     * Searches only inside stamp_frame, so a tag elsewhere in the window is never matched.
     */
    private View view(String tag) {
        return activity.findViewById(R.id.stamp_frame).findViewWithTag(tag);
    }

    /** Each slot shows its colour, and its label shows exactly when it has an image. */
    private void assertCard(JSONArray stamps, int... colours) throws Exception {
        // Only as many slots as colours given are checked. An empty slot's label must be
        // INVISIBLE, not GONE.
        for (int i = 0; i < colours.length; i++) {
            assertEquals("stamp " + i, colours[i], shown((ImageView) view("STAMP_" + i)));
            TextView label = (TextView) view("STAMP_TEXT_" + i);
            assertEquals(stamps.getJSONObject(i).getString("label"), label.getText().toString());
            assertEquals("label " + i, colours[i] == NONE ? View.INVISIBLE : View.VISIBLE, label.getVisibility());
        }
    }

    /** The alerts shown so far, each of which must be the maintenance alert. */
    private int maintenanceAlerts() {
        // Fails on any other alert. The count covers every dialog shown so far in the test, not
        // just the latest start.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals(activity.getString(R.string.dialog_maintenance),
                    shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        return ShadowDialog.getShownDialogs().size();
    }

    private static JSONObject user(JSONObject data) throws Exception {
        return data.getJSONArray("users").getJSONObject(0);
    }

    private static JSONObject stamp(String key, int qrId) throws Exception {
        return new JSONObject().put("key", key).put("label", key).put("qr_id", qrId);
    }

    private void setMaintenance(boolean on) throws Exception {
        writeData(readData().put("maintenance", on));
    }

    /** A finger drawn down the card from its top. */
    private void startPullDown() {
        View swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Down at y 10 near the top, then a move to y 600 after 50 ms, with no ACTION_UP. The
        // finger is left down.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
    }

    private void pullDown() {
        startPullDown();
        settle(3500);
    }

    /** The shipped card: normal, install, introduce, beacon.7, StampPlus, three QR, beacon.9, normal. */
    private int[] shippedCard() {
        int normal = colour("stamp/stamp_nomal.png");
        // The image for id 3 fills all three QR slots.
        int qr = colour(3);
        return new int[]{normal, colour("stamp/stamp_install.png"), colour("stamp/stamp_friends.png"),
                colour(4), colour(5), qr, qr, qr, normal, normal};
    }

    @Test
    public void serverImagesAreAskedOncePerIdFillMatchingSlotsAndAreCached() throws Exception {
        // Ids 4 (beacon.7), 5 (StampPlus), 3 (the three QR slots) and 6 (beacon.9) are each
        // asked once, and each maintenance answer reaches the host as its alert.
        setMaintenance(true);
        start();
        // Four ids are asked for, one maintenance alert each.
        assertEquals(4, maintenanceAlerts());

        // Image 3 fills all three QR slots; beacon.9's empty answer gives the normal image.
        setMaintenance(false);
        start();
        JSONArray stamps = user(readData()).getJSONArray("stamps");
        int[] card = shippedCard();
        assertCard(stamps, card);

        // A new start takes the images from the cache and asks only for id 6, whose empty answer
        // was not kept; its maintenance answer leaves that slot empty.
        setMaintenance(true);
        start();
        // Only id 6 is asked for again: 4 earlier alerts + 1 = 5.
        assertEquals(5, maintenanceAlerts());
        // Slot 8 is beacon.9.
        card[8] = NONE;
        assertCard(stamps, card);
    }

    @Test
    public void cardLeftWhileRefreshingOrAwaitingAnImageShowsBothOnReturn() throws Exception {
        start();
        StampFragment card = (StampFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        JSONObject data = readData();
        // Stamp 10 is only in the data; the card shows it after the refresh.
        user(data).getJSONArray("stamps").put(stamp("normal", 0));
        writeData(data);
        startPullDown();
        settle(500);
        // The card is left while the refresh is still running.
        activity.findViewById(R.id.tab_member).performClick();
        settle(3500);
        // beacon.9's image, answered while the member login is shown
        card.onStampResult(BitmapFactory.decodeFile("stubs/server/stamp_images/4.png"), "9");
        settle(100);
        activity.findViewById(R.id.tab_stamp).performClick();
        settle(1000);
        assertEquals(colour(4), shown((ImageView) view("STAMP_8")));
        assertEquals(colour("stamp/stamp_nomal.png"), shown((ImageView) view("STAMP_10")));
    }

    @Test
    public void unmatchedQrMasterOrBeaconGivesTheNormalImageWithoutAsking() throws Exception {
        JSONObject data = readData().put("maintenance", true);
        // None of these match a known key form, master or beacon image. So nothing is asked, and
        // maintenance gives no alert.
        JSONArray stamps = new JSONArray().put(stamp("qr,99", 0)).put(stamp("qr.98", 0))
                .put(stamp("QR", 97)).put(stamp("beacon.55", 0));
        user(data).put("stamps", stamps);
        writeData(data);
        start();
        assertEquals(0, maintenanceAlerts());
        int normal = colour("stamp/stamp_nomal.png");
        assertCard(stamps, normal, normal, normal, normal);
    }

    @Test
    public void pullDownShowsNewStampsAndLaysTheCardOutAgainForANewMode() throws Exception {
        start();
        JSONObject data = readData();
        JSONArray stamps = user(data).getJSONArray("stamps");
        // Eight normal stamps fill slots 10 to 17, so the expected colours for those slots copy
        // slot 0.
        for (int i = 10; i < 18; i++) {
            stamps.put(stamp("normal", 0));
        }
        writeData(data);
        pullDown();
        int[] card = Arrays.copyOf(shippedCard(), 18);
        Arrays.fill(card, 10, 18, card[0]);
        assertCard(stamps, card);

        // "gold" is "4×4": 16 slots, stamp 4 in column 0, the gold title, no slot 17.
        user(data).put("mode", "gold");
        writeData(data);
        pullDown();
        ViewGroup frame = activity.findViewById(R.id.stamp_frame);
        assertEquals(colour("stamp/title_gold.png"), shown((ImageView) frame.getChildAt(0)));
        // Column 0 in a 4-wide grid: 66 × 1.125 = 74.25, which is 74 px.
        assertEquals((int) (66 * 1.125), ((FrameLayout.LayoutParams) view("STAMP_4").getLayoutParams()).leftMargin);
        // beacon.9's id was asked once already, and its empty answer is not kept, so its new slot
        // is not asked again while the screen lives.
        card[8] = NONE;
        // The gold layout has 16 slots, so stamps 16 and 17 in the data get no view.
        assertCard(stamps, Arrays.copyOf(card, 16));
        assertNull(view("STAMP_16"));
    }
}
