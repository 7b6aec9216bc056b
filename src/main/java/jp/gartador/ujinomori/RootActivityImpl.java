/*
 * Hosts the app's screens and carries their requests to the server. onCreate copies the bundled
 * template assets into internal storage when that folder is missing, points both template URL
 * settings at it, and sends CONFIG_REQUEST. Each answer arrives in onApiResponse on the main
 * thread, which chains the config answer into STAMP_REQUEST and opens the stamp screen on the
 * first card answer. The parsed config, profile and members sit in static fields that screens
 * read, so they are null until those answers arrive. Fragment events, navigation names and the QR
 * reader's result all end in further requests through the same ApiClient.
 */
package jp.gartador.ujinomori;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import jp.gartador.ujinomori.common.base.BaseFragment;
import jp.gartador.ujinomori.common.view.SideMenu;
import jp.gartador.ujinomori.common.view.TitleBar;
import jp.gartador.ujinomori.fragment.StampFragment;
import jp.gartador.ujinomori.fragment.login.MemberLoginFragment;
import jp.gartador.ujinomori.model.AppConfig;
import jp.gartador.ujinomori.model.BeaconData;
import jp.gartador.ujinomori.model.MemberInfo;
import jp.gartador.ujinomori.model.StampData;
import jp.gartador.ujinomori.model.UserProfile;
import jp.gartador.ujinomori.network.api.ApiClient;
import jp.gartador.ujinomori.preferences.AppPreferences;

/**
 * The launcher activity. It readies the template images and the screen figures, loads the shop's
 * config and the user's card from the server, then shows the stamp card between the title bar and
 * the tab bar, and carries out what its screens hand it.
 */
public class RootActivityImpl extends Activity
        implements BaseFragment.FragmentListener, jp.gartador.ujinomori.common.fragment.BaseFragment.Navigator {

    /** The template images and the stamp grid are laid out for this width. */
    private static final float BASE_WIDTH = 640f;
    /**
     * Ties the QR reader's result in onActivityResult to the launch in onNavigate; any other
     * request code is ignored there.
     */
    private static final int REQUEST_QR = 1001;
    /**
     * Intent action of an external QR reader app; its result carries the scanned text under the
     * SCAN_RESULT extra.
     */
    private static final String QR_SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    /**
     * Static so screens can read them without holding the activity; each is replaced whole by a
     * fresh server answer and is null until its first one.
     */
    public static AppConfig appConfig;
    public static UserProfile userProfile;
    public static MemberInfo memberInfo;

    /**
     * stampData is replaced by each card answer, beaconData by the config answer.
     */
    public StampData stampData;
    public BeaconData beaconData;
    /**
     * One client for every request; each answer comes back through onApiResponse on the main
     * thread.
     */
    public ApiClient apiManager;
    public TitleBar titleBar;
    public View tabBar;
    public SideMenu sideMenu;
    public View drawer;
    /**
     * fontScale and densityDpi are filled by initScreenInfo in onCreate, before any request is
     * sent.
     */
    public float fontScale;
    public int densityDpi;
    /**
     * Checked when a STAMP_ADD answer arrives: the stamp screen reloads only while this is true.
     */
    public boolean isStampScreen;
    public int screenType;
    public String loginMobile;

    /**
     * screenWidth is the full display width from getRealSize; windowWidth is the app window's
     * width from getSize, which can be smaller when system bars take room.
     */
    private float screenWidth;
    private float windowWidth;
    private String currentScreen;
    /**
     * Created once by selectTab and then reused; while it is null no card has been shown, which is
     * how a card answer knows to open the stamp screen.
     */
    private StampFragment stampFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are built anew from the server's answers, so no saved screen is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_root);
        titleBar = new TitleBar(findViewById(R.id.title_bar));
        sideMenu = new SideMenu(titleBar);
        tabBar = findViewById(R.id.tab_bar);
        drawer = findViewById(R.id.drawer);
        // Each tab's view tag is its key, STAMP or MEMBER, and the trailing comma makes the
        // one-item list that selectTab splits. The non-null args makes selectTab open the screen,
        // and only the login screen receives these arguments.
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View tab) {
                Bundle args = new Bundle();
                args.putBoolean("ICON_MENU", true);
                selectTab(tab.getTag() + ",", args);
            }
        };
        findViewById(R.id.tab_stamp).setOnClickListener(tabListener);
        findViewById(R.id.tab_member).setOnClickListener(tabListener);

        // Runs before any request, so the scale getters hold real values by the time the first
        // screen lays out.
        initScreenInfo();
        File template = new File(getFilesDir(), "template");
        try {
            // The copy runs only when the folder is missing, so assets are not recopied while the
            // folder exists.
            if (!template.isDirectory()) {
                copyAssets("template", template);
            }
        } catch (IOException e) {
            // A failed copy is only logged: start-up goes on, and the URLs below still point at
            // the folder.
            Log.e("RootActivityImpl", "template copy failed", e);
        }
        // Both URL settings get the same folder with a trailing slash, so callers can append a
        // file name directly.
        AppPreferences.getInstance(getApplicationContext()).setUrlCommon(template.getAbsolutePath() + "/");
        AppPreferences.getInstance(getApplicationContext()).setUrlCommonCommon(template.getAbsolutePath() + "/");

        apiManager = new ApiClient(this);
        // Stays up until an answer comes; the error branch of onApiResponse hides it.
        showLoading(true);
        // The empty param makes ApiClient.get build a URL ending in "?"; the answer starts the
        // config-then-card chain in onApiResponse.
        apiManager.request("CONFIG_REQUEST", this, "", null);
    }

    /**
     * AssetManager.list returns no names for a single file, so that case copies the bytes. A
     * folder recurses into each child under the same relative name, e.g. template/a/b.png lands at
     * files/template/a/b.png.
     */
    private void copyAssets(String path, File target) throws IOException {
        String[] names = getAssets().list(path);
        if (names.length == 0) {
            // Parent folders are created for each file as it is written, so folders appear only as
            // files land in them.
            target.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return;
        }
        for (String name : names) {
            copyAssets(path + "/" + name, new File(target, name));
        }
    }

    /**
     * Takes the server's answer to a request of the given type: config and beacons, or the user's
     * card, or a member's sign-in token. An "error" answer is shown as an alert.
     */
    public void onApiResponse(String type, JSONObject answer, Bundle extra) {
        AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());
        // The stored user id is kept per app id, so the id is turned to text to serve as the key.
        String appId = String.valueOf(preferences.getId());
        try {
            // The error check comes before the type, so it wins for every request type, including
            // the error answers ApiClient builds from a failed connection or an unparsable body.
            if (answer.has("error")) {
                showLoading(false);
                showAlert(getString(R.string.dialog_error_title), answer.getString("error"), getString(R.string.dialog_button_ok));
            } else if (type.equals("CONFIG_REQUEST")) {
                // Any missing key throws into the catch below, which only logs, so the card
                // request is then never sent.
                appConfig = new AppConfig(answer.getJSONObject("config"));
                beaconData = new BeaconData(answer.getJSONArray("beacons"));
                // Asks for the card of the user id stored under this app id; the card answer saves
                // its id back under the same key.
                apiManager.request("STAMP_REQUEST", this, "users_id=" + preferences.getUserId(appId), null);
            } else if (type.equals("MEMBER_LOGIN")) {
                // extra is the Bundle that replaceFragment handed to request, returned unchanged,
                // so it still holds the name and mobile the user entered.
                String mobile = extra.getString("USER_MOBILE");
                preferences.setZuttorideToken(mobile, answer.getString("token"));
                String users = preferences.getArrayUser();
                // Builds a comma list: "" becomes "A", then "A" becomes "A,B". A mobile already in
                // the list is appended again.
                preferences.setArrayUser(users.isEmpty() ? mobile : users + "," + mobile);
                // Adds the member locally without fetching the card again; memberInfo must already
                // hold a card answer.
                memberInfo.members.add(new MemberInfo.Member(extra.getString("USER_NAME")));
                // A fresh Bundle rather than null, so selectTab also switches the content to the
                // stamp screen.
                selectTab("STAMP,", new Bundle());
            } else {
                // STAMP_REQUEST and STAMP_ADD answer with the user's card.
                userProfile = new UserProfile(answer.getJSONObject("user"));
                // Each card answer replaces the user, the members and the stamps together.
                memberInfo = new MemberInfo(answer.getJSONArray("members"));
                stampData = new StampData(answer.getJSONArray("stamps"), answer.getJSONObject("modes"));
                // Saving the server's id means later launches ask for this same card.
                preferences.setUserId(appId, String.valueOf(userProfile.getUserId()));
                // On the first card the stamp screen opens. After that, only a STAMP_ADD answer
                // that arrives while the stamp screen shows reloads it; a STAMP_REQUEST answer
                // just refreshes the data.
                if (stampFragment == null) {
                    selectTab("STAMP,", new Bundle());
                } else if (type.equals("STAMP_ADD") && isStampScreen) {
                    stampFragment.reload(false);
                }
            }
        } catch (JSONException e) {
            Log.e("RootActivityImpl", "bad answer to " + type, e);
        }
    }

    @Override
    public void onFragmentEvent(String tag, String event, Bundle args) {
        String ok = getString(R.string.dialog_button_ok);
        // Events other than these three are ignored.
        if (event.equals("maintenance")) {
            showAlert(getString(R.string.dialog_confirm_title), getString(R.string.dialog_maintenance), ok);
        } else if (event.equals("complete_stamp")) {
            showAlert(getString(R.string.dialog_confirm_title), getString(R.string.dialog_complete_stamp), ok);
            // Reloads the existing stamp screen from the data it already has, without a new
            // request; stampFragment must exist.
            stampFragment.reload(false);
        } else if (event.equals("nec_stamp_add")) {
            // The answer returns as STAMP_ADD, and onApiResponse stores the new card and reloads
            // the screen.
            apiManager.request("STAMP_ADD", this, "users_id=" + userProfile.getUserId(), null);
        }
    }

    /** "move_qrcode" starts the QR reader, another program; the text it reads comes back in onActivityResult. */
    @Override
    public void onNavigate(String tag, String name, Bundle args) {
        // Other names do nothing here.
        if (name.equals("move_qrcode")) {
            try {
                // Throws ActivityNotFoundException when no installed app handles the action, which
                // becomes an alert instead of a crash.
                startActivityForResult(new Intent(QR_SCAN_ACTION), REQUEST_QR);
            } catch (ActivityNotFoundException e) {
                showAlertDialog(getString(R.string.dialog_qr_reader_missing));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, an empty result or another request code sends nothing.
        if (requestCode == REQUEST_QR && resultCode == RESULT_OK && data != null) {
            // The scanned text is URL-encoded so that characters such as & or = inside it stay
            // within the qr value.
            apiManager.request("STAMP_ADD", this, "users_id=" + userProfile.getUserId()
                    + "&qr=" + Uri.encode(data.getStringExtra("SCAN_RESULT")), null);
        }
    }

    /** "zuttoride_login" signs the member in with the sign-in service. */
    @Override
    public void replaceFragment(String tag, String name, Bundle args) {
        // The name and mobile are encoded into the query. args rides along as extra so that
        // onApiResponse can file the returned token under the mobile.
        if (name.equals("zuttoride_login")) {
            apiManager.request("MEMBER_LOGIN", this, "users_id=" + userProfile.getUserId()
                    + "&name=" + Uri.encode(args.getString("USER_NAME"))
                    + "&mobile=" + Uri.encode(args.getString("USER_MOBILE")), args);
        }
    }

    /**
     * Marks the tabs named in the comma list keys. With args it also opens the screen of the
     * first of them, the member login with args as its arguments.
     */
    public void selectTab(String keys, Bundle args) {
        // "STAMP," splits to [STAMP] because split drops trailing empty items, so names.get(0) is
        // the first key.
        List<String> names = Arrays.asList(keys.split(","));
        // A tab is marked when its tag is in the list; one colour marks it and another the rest,
        // so "" unmarks both.
        for (View tab : new View[]{findViewById(R.id.tab_stamp), findViewById(R.id.tab_member)}) {
            tab.setBackgroundColor(names.contains(tab.getTag()) ? Color.rgb(141, 110, 99) : Color.rgb(62, 39, 35));
        }
        // A null args only recolours the tabs and leaves the content as it is.
        if (args == null) {
            return;
        }
        Fragment screen;
        // Any first key other than MEMBER, even an unknown one, opens the stamp screen.
        if (names.get(0).equals("MEMBER")) {
            // A new login screen is made each time so it carries the given args, while the stamp
            // screen is kept and reused.
            screen = new MemberLoginFragment();
            screen.setArguments(args);
            setCurrentScreen("member_login");
        } else {
            if (stampFragment == null) {
                stampFragment = new StampFragment();
            }
            screen = stampFragment;
        }
        // No back-stack entry is added, so Back does not return to the screen that was replaced.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
    }

    public void setTabBarVisible(boolean visible) {
        tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCurrentScreen(String screen) {
        currentScreen = screen;
        updateHeader();
    }

    /** Shows the current screen's title. */
    public void updateHeader() {
        // "stamp".equals keeps a null currentScreen safe; it then gets the login title.
        titleBar.setTitle(getString("stamp".equals(currentScreen) ? R.string.ga_stamp : R.string.title_zuttoride_login));
    }

    public void setTitleBarEnabled(boolean enabled) {
        titleBar.setEnabled(enabled);
    }

    /** Back to the plain chrome: the drawer closed and the title bar enabled. */
    public void resetScreen() {
        drawer.setVisibility(View.GONE);
        setTitleBarEnabled(true);
    }

    /** A locked side menu keeps its drawer closed. */
    public void setMenuLocked(boolean locked) {
        // Unlocking leaves the drawer as it is.
        if (locked) {
            drawer.setVisibility(View.GONE);
        }
    }

    /** The side menu is reached through the header's left button. */
    public void setSideMenuEnabled(boolean enabled) {
        findViewById(R.id.title_left).setEnabled(enabled);
    }

    public void showLoading(boolean show) {
        // showLoading and showProgress drive the same progress view.
        showProgress(show);
    }

    public void showProgress(boolean show) {
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showAlert(String title, String message, String button) {
        // The null listener lets the button simply close the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    public void showAlertDialog(String message) {
        // A null title gives a dialog with only the message and an OK button.
        showAlert(null, message, getString(R.string.dialog_button_ok));
    }

    /** Stand-in for the analytics service, which can't be had here: it only logs the screen name. */
    public void sendScreenView(String screenName) {
        Log.i("Analytics", "screen view: " + screenName);
    }

    public void initScreenInfo() {
        densityDpi = getResources().getDisplayMetrics().densityDpi;
        fontScale = getResources().getConfiguration().fontScale;
        Point size = new Point();
        // getRealSize includes the space taken by system decorations. getSize then overwrites x in
        // the same Point with the app window's width.
        getWindowManager().getDefaultDisplay().getRealSize(size);
        screenWidth = size.x;
        getWindowManager().getDefaultDisplay().getSize(size);
        windowWidth = size.x;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public float getWindowWidth() {
        return windowWidth;
    }

    /** Template images to screen pixels. */
    public float getImageScale() {
        // Example: a screen 1080 pixels wide gives 1080 / 640 = 1.6875, so a 640-wide template
        // fills the width.
        return screenWidth / BASE_WIDTH;
    }

    public float getScaleRate() {
        // Returns the same value as getImageScale.
        return getImageScale();
    }

    /** Stamp grid units to template image pixels; both share the 640 base. */
    public float getLayoutScale() {
        // Always 1, so grid units are used directly as template pixels and only getImageScale
        // stretches them to the screen.
        return 1f;
    }
}
