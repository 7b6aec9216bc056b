/*
 * Drives the member login screen opened from the member tab. It covers the delayed build behind
 * the progress view, the empty-input checks, sign in and what it stores, keyboard hiding on Enter,
 * and the name lock once a member exists. Fields are told apart by hint text, and the login button
 * is the last ImageView in zuttoride_login_frame, both found through StartTest.views, so changing
 * hints or image order breaks the helpers. Results are read back from the data file's members
 * array, AppPreferences and RootActivityImpl.memberInfo.
 */
package jp.gartador.ujinomori.fragment.login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import jp.gartador.ujinomori.AppTestBase;
import jp.gartador.ujinomori.R;
import jp.gartador.ujinomori.RootActivityImpl;
import jp.gartador.ujinomori.fragment.StampFragment;
import jp.gartador.ujinomori.preferences.AppPreferences;

import static android.os.Looper.getMainLooper;
import static jp.gartador.ujinomori.StartTest.alert;
import static jp.gartador.ujinomori.StartTest.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The member login screen, reached from the tab bar. */
public class MemberLoginTest extends AppTestBase {
    /**
     * assertLockedName expects NAME, so the member stored by enter(NAME, MOBILE) is what locks the
     * name field.
     */
    private static final String NAME = "宇治 花子";
    private static final String MOBILE = "09012345678";

    @Test
    public void screenBuildsAfterDelayWithProgressMeanwhile() {
        start();
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.GONE, progress.getVisibility());
        activity.findViewById(R.id.tab_member).performClick();
        // idle() runs only tasks already due without moving the clock, so the screen is caught
        // mid-delay, with progress visible and the frame still empty.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(0, ((ViewGroup) frame()).getChildCount());
        settle(1000);
        assertEquals(View.GONE, progress.getVisibility());
        List<ImageView> images = views(frame(), ImageView.class);
        // After the delay the frame holds exactly three images, each with a non-zero intrinsic
        // width, plus two enabled text fields.
        assertEquals(3, images.size());
        for (ImageView image : images) {
            assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
        }
        assertEquals(2, views(frame(), EditText.class).size());
        assertTrue(field(R.string.mobile_member_login).isEnabled() && field(R.string.user_name_login).isEnabled());
        // Texts are joined one per line in tree order, so the two notice strings must sit in
        // adjacent TextViews, first before second.
        String texts = "";
        for (TextView text : views(frame(), TextView.class)) {
            texts += text.getText() + "\n";
        }
        assertTrue(texts.contains(activity.getString(R.string.notice_login_1) + "\n" + activity.getString(R.string.notice_login_2)));
    }

    @Test
    public void leftWithinDelayThenRestoredFromSavedStateStillBuilds() {
        start();
        View progress = activity.findViewById(R.id.progress);
        activity.findViewById(R.id.tab_member).performClick();
        // Leaving after 300 ms, inside the build delay, must still let the progress view hide once
        // the card is back.
        settle(300);
        activity.findViewById(R.id.tab_stamp).performClick();
        settle(1000);
        assertEquals(View.GONE, progress.getVisibility());
        open();
        FragmentManager manager = activity.getFragmentManager();
        Fragment shown = manager.findFragmentById(R.id.content_frame);
        // A new fragment takes the shown one's arguments and saved instance state, so it starts as
        // a restored fragment would, and it must still build both fields.
        MemberLoginFragment restored = new MemberLoginFragment();
        restored.setArguments(shown.getArguments());
        restored.setInitialSavedState(manager.saveFragmentInstanceState(shown));
        manager.beginTransaction().replace(R.id.content_frame, restored).commit();
        settle(1000);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(2, views(frame(), EditText.class).size());
    }

    @Test
    public void emptyNameOrMobileShowsNotInputAlert() throws Exception {
        start();
        open();
        // An empty name and a mobile of a single space each give the not-input alert, so
        // whitespace alone counts as no input.
        for (String[] entry : new String[][]{{"", MOBILE}, {NAME, " "}}) {
            enter(entry[0], entry[1]);
            assertEquals(activity.getString(R.string.dialog_not_input_zuttoride), alert());
        }
        settle(500);
        // A refused entry stores no member in the data file and no user in the preferences.
        assertEquals(0, members().length());
        assertEquals("", AppPreferences.getInstance(activity).getArrayUser());
    }

    @Test
    public void signInStoresTokenAndMemberThenLocksNameAndRefusesSameMobile() throws Exception {
        start();
        open();
        enter(NAME, MOBILE);
        settle(1500);
        AppPreferences preferences = AppPreferences.getInstance(activity);
        // The token kept in the preferences under the mobile equals the one the data file holds
        // for the new member, and the mobile is one of the comma-separated stored users.
        assertEquals(members().getJSONObject(0).getString("token"), preferences.getZuttorideToken(MOBILE));
        assertTrue(Arrays.asList(preferences.getArrayUser().split(",")).contains(MOBILE));
        // memberInfo is static on RootActivityImpl, so its contents are shared by every activity
        // instance in the same run.
        assertEquals(NAME, RootActivityImpl.memberInfo.members.get(0).getName());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof StampFragment);
        assertNull(alert());
        open();
        assertLockedName();
        // Null leaves the disabled name field alone; the same mobile again gives the duplicate
        // alert and adds no second member.
        enter(null, MOBILE);
        assertEquals(activity.getString(R.string.dialog_member_duplicate), alert());
        settle(500);
        assertEquals(1, members().length());
    }

    @Test
    public void enterInFieldHidesKeyboardAndKeepsText() {
        start();
        open();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        for (int hint : new int[]{R.string.mobile_member_login, R.string.user_name_login}) {
            EditText field = field(hint);
            field.requestFocus();
            keyboard.showSoftInput(field, 0);
            field.setText("0774");
            // Enter is sent through the activity as a down and up pair; after each, the keyboard
            // is hidden and the typed text is kept.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
            assertEquals("0774", field.getText().toString());
        }
    }

    @Test
    public void afterRestartNameIsLockedToStoredMember() throws Exception {
        start();
        open();
        enter(NAME, MOBILE);
        settle(1500);
        // The name is still locked after a second start(), not only on the screen where the member
        // signed in.
        start();
        open();
        assertLockedName();
    }

    private View frame() {
        return activity.findViewById(R.id.zuttoride_login_frame);
    }

    private void open() {
        activity.findViewById(R.id.tab_member).performClick();
        settle(1000);
    }

    private EditText field(int hint) {
        for (EditText field : views(frame(), EditText.class)) {
            // String.valueOf turns a missing hint into "null", so a field without a hint never
            // matches; when nothing matches null is returned and callers throw
            // NullPointerException.
            if (activity.getString(hint).equals(String.valueOf(field.getHint()))) {
                return field;
            }
        }
        return null;
    }

    /** Types the name (unless null) and the mobile, then clicks the login button. */
    private void enter(String name, String mobile) {
        if (name != null) {
            field(R.string.user_name_login).setText(name);
        }
        field(R.string.mobile_member_login).setText(mobile);
        List<ImageView> images = views(frame(), ImageView.class);
        images.get(images.size() - 1).performClick();
    }

    private void assertLockedName() {
        EditText name = field(R.string.user_name_login);
        // The locked field is disabled but still shows the stored NAME.
        assertFalse(name.isEnabled());
        assertEquals(NAME, name.getText().toString());
    }

    private JSONArray members() throws Exception {
        return readData().getJSONArray("users").getJSONObject(0).getJSONArray("members");
    }
}
