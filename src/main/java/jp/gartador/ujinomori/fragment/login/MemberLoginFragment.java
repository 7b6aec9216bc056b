/*
 * Builds and runs a member login screen whose views are created in code rather than in XML.
 * onCreate reads the ICON_MENU argument and shows a progress indicator. onCreateView inflates an
 * empty shell and starts a worker thread; run waits 700 ms, then posts buildLoginLayout to the
 * main thread and hides the progress indicator. buildLoginLayout loads images from the paths
 * AppPreferences returns and scales them by the activity's scale rate. It places each view with
 * top margins that are fractions of the window width. The login button checks the two inputs and a
 * stored token before it moves to the "zuttoride_login" screen. rootView is the state shared
 * across these steps: onDestroy clears it, and the posted task checks it before it builds
 * anything.
 */
package jp.gartador.ujinomori.fragment.login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.ujinomori.R;
import jp.gartador.ujinomori.RootActivityImpl;
import jp.gartador.ujinomori.common.fragment.BaseFragment;
import jp.gartador.ujinomori.common.method.BitmapScaler;
import jp.gartador.ujinomori.network.api.ApiClient;
import jp.gartador.ujinomori.preferences.AppPreferences;

public class MemberLoginFragment extends BaseFragment
        implements Runnable, ApiClient.MemberCallback {

    /**
     * Set in onCreate and onCreateView. rootView also tells onCreateView and run's posted task
     * whether the screen still exists and still needs building.
     */
    RootActivityImpl activity;
    RelativeLayout rootView;
    Resources         resources;
    ApiClient apiClient;
     // Flag Icon menu
     boolean iconMenu = false;

    /**
     * Runs before onCreateView. The progress indicator it turns on stays visible until run's
     * posted task turns it off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildLoginLayout's click handler passes this TAG to navigator.replaceFragment.
        TAG = "MemberLoginFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // Bundle.getBoolean returns false when the key is absent, so a missing ICON_MENU gives the
        // non-icon menu setup in onResume.
        iconMenu = getArguments().getBoolean("ICON_MENU");
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation an existing rootView is returned as is and no new build thread starts.
        // This keeps buildLoginLayout from adding a second copy of every view to the same
        // container. A new instance restored from saved state has no rootView yet, so it builds
        // one.
        if(savedInstanceState != null && rootView != null){
            return rootView;
        }
        // The layout is inflated with no parent. The fragment adds it to its container after this
        // method returns.
        rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_zuttoride_member_login, null);
        rootView.setBackgroundColor(Color.WHITE);
         // Initialize API client
         apiClient = new ApiClient(getActivity());
         apiClient.setCallback(this);
         // The screen is built later, after the wait in run. Until then, the returned view is the
         // empty inflated shell.
         new Thread(this).start();
        return rootView;
    }


     // Build the member login layout
     public void buildLoginLayout()
     {
         // This runs before every getWindowWidth and getScaleRate call below.
         activity.initScreenInfo();
         // ScrollView is a FrameLayout subclass, which is why the content container takes
         // FrameLayout.LayoutParams. It receives the top image and then memberLayout.
         LinearLayout   contents = (LinearLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.zuttoride_login_frame);
         contents.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
         File imageFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/member_bar.png");
         Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
         // Each image below is scaled only when the rate differs from 1. For example, a 640x100
         // image at rate 1.5 becomes 960x150.
         if(activity.getScaleRate() != 1){
             bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * activity.getScaleRate(), bitmap.getHeight() * activity.getScaleRate());
         }
         ImageView topImageView = new ImageView(getActivity());
         topImageView.setImageBitmap(bitmap);
         // The banner spans the full window width, but its height follows the scaled bitmap, not
         // the view's width.
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)activity.getWindowWidth(), bitmap.getHeight());
         params.gravity = Gravity.CENTER_HORIZONTAL;
         topImageView.setLayoutParams(params);
         contents.addView(topImageView);
         // A FrameLayout stacks its children at its top edge, so the vertical spacing of every
         // child comes only from its topMargin. At a width of 1080, the title sits at 32 px, the
         // body at 86 px and the login area at 162 px.
         FrameLayout memberLayout = new FrameLayout(getActivity());
         memberLayout.setBackgroundColor(Color.WHITE);
         memberLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
          // Set login title message
          TextView memberTextView = new TextView(getActivity());
          memberTextView.setText(R.string.title_zuttoride_login);
          memberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          memberTextView.setTextColor(Color.rgb(57,57,57));
          FrameLayout.LayoutParams  memberTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          memberTextParams.gravity = Gravity.CENTER_HORIZONTAL;
          memberTextParams.topMargin = (int) (activity.getWindowWidth() * 0.03); // Upper Margin
          memberTextView.setLayoutParams(memberTextParams);
          memberLayout.addView(memberTextView);
          // Set login instruction message
          TextView memberTextView2 = new TextView(getActivity());
          memberTextView2.setText(R.string.body_zuttoride_login);
          memberTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          memberTextView2.setTextColor(Color.rgb(57,57,57));
          FrameLayout.LayoutParams  memberTextParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          memberTextParams2.gravity = Gravity.CENTER_HORIZONTAL;
          memberTextParams2.topMargin = (int) (activity.getWindowWidth() * 0.08); // Upper Margin
          memberTextView2.setLayoutParams(memberTextParams2);
          memberLayout.addView(memberTextView2);
          // login area
          FrameLayout loginFrameLayout = new FrameLayout(getActivity());
          FrameLayout.LayoutParams loginAreaParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          loginAreaParams.topMargin = (int) (activity.getWindowWidth() * 0.15); // Upper Margin
          loginFrameLayout.setLayoutParams(loginAreaParams);
          // boxImage
          File loginFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/member_login-box.png");
          Bitmap loginBitmap = BitmapFactory.decodeFile(loginFile.getAbsolutePath());
          if(activity.getScaleRate() != 1){
              loginBitmap = BitmapScaler.scale(loginBitmap, loginBitmap.getWidth() * activity.getScaleRate(), loginBitmap.getHeight() * activity.getScaleRate());
          }
          ImageView loginBitmapView = new ImageView(getActivity());
          loginBitmapView.setImageBitmap(loginBitmap);
          FrameLayout.LayoutParams  loginBitmapViewParams = new FrameLayout.LayoutParams((int) activity.getWindowWidth(), loginBitmap.getHeight());
          loginBitmapViewParams.gravity = Gravity.CENTER_HORIZONTAL;
          loginBitmapView.setLayoutParams(loginBitmapViewParams);
          loginFrameLayout.addView(loginBitmapView);
          // backgroundImage for input
          File backgroundFile = new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "zuttoride/member_login-input.png");
          Bitmap backgroundBitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
          if(activity.getScaleRate() != 1){
              backgroundBitmap = BitmapScaler.scale(backgroundBitmap, backgroundBitmap.getWidth() * activity.getScaleRate(), backgroundBitmap.getHeight() * activity.getScaleRate());
          }
          // Both input frames below use this one BitmapDrawable instance as their background.
          BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
          // mobilePhone
          FrameLayout mobileFrame = new FrameLayout(getActivity());
          mobileFrame.setBackground(backgroundDrawable);
          // The frame takes the scaled input image's exact pixel size. The EditText inside fills
          // it, less its top and left margins.
          FrameLayout.LayoutParams mobileFrameParams = new FrameLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
          mobileFrameParams.topMargin = (int) (activity.getWindowWidth() * 0.14);
          mobileFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
          mobileFrame.setLayoutParams(mobileFrameParams);
          final EditText mobileEdit = new EditText(getActivity());
          mobileEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
          mobileEdit.setHint(R.string.mobile_member_login);
          mobileEdit.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
          mobileEdit.setHintTextColor(Color.rgb(151, 151, 151));
          mobileEdit.setBackgroundColor(android.R.color.holo_blue_light);
          mobileEdit.setMaxLines(1);
          FrameLayout.LayoutParams mobileEditParams = new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          mobileEditParams.gravity = Gravity.CENTER_VERTICAL;
          mobileEditParams.topMargin = (int) (activity.getWindowWidth() * 0.005); // margin
          mobileEditParams.leftMargin = (int) (activity.getWindowWidth() * 0.04); // margin
          mobileEdit.setLayoutParams(mobileEditParams);
          // The listener runs before the EditText handles the key itself. Returning true for Enter
          // consumes the event, so the single-line field gets no newline. Other keys return false
          // and reach the field as usual.
          mobileEdit.setOnKeyListener(new View.OnKeyListener() {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event) {
                  if(event.getAction() == KeyEvent.ACTION_DOWN){
                      if(keyCode == KeyEvent.KEYCODE_ENTER){  // If you enter Enter
                          // Hide soft keyboard
                          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                          // Get entered phone number
                          String mobile = mobileEdit.getText().toString();
                          // Set entered phone number
                          mobileEdit.setText(mobile);
                          return true;
                      }
                  }
                  return false;
              }
          });
          mobileFrame.addView(mobileEdit);
          loginFrameLayout.addView(mobileFrame);
          // userName
          FrameLayout userNameFrame = new FrameLayout(getActivity());
          userNameFrame.setBackground(backgroundDrawable);
          FrameLayout.LayoutParams userNameFrameParams = new FrameLayout.LayoutParams(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
          userNameFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
          userNameFrameParams.topMargin = (int) (activity.getWindowWidth() * 0.3); // Upper Margin
          userNameFrame.setLayoutParams(userNameFrameParams);
          final EditText userNameEdit = new EditText(getActivity());
          userNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
          userNameEdit.setHint(R.string.user_name_login);
          userNameEdit.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
          userNameEdit.setHintTextColor(Color.rgb(151, 151, 151));
          userNameEdit.setBackgroundColor(android.R.color.holo_blue_light);
          userNameEdit.setMaxLines(1);
           // If a token is stored, fix the user name to the registered member's name
           String token = "";
           String name = "";
           // getArrayUser is a comma-separated list of users. The loop stops at the first user
           // with a non-empty token. For "a,b", where only b has a token, it checks a, then b, and
           // ends with b's token.
           String[] users = AppPreferences.getInstance(getContext()).getArrayUser().split(",");
           for(int i=0; i < users.length && token.equals(""); i++){
             token = AppPreferences.getInstance(getContext()).getZuttorideToken(users[i]);
           }
           // The name field is locked and filled in only when some stored user has a token. With
           // no token, the field stays editable and empty.
           if(!token.equals("")){
             userNameEdit.setEnabled(false);
             userNameEdit.setFocusable(false);
             // The name comes from the first entry of the activity's shared memberInfo. This is
             // read only on the token branch, never on the editable path.
             name = RootActivityImpl.memberInfo.members.get(0).getName();
             userNameEdit.setText(name);
             userNameEdit.setTextColor(Color.BLACK);
           }
          FrameLayout.LayoutParams userNameEditParams = new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          userNameEditParams.gravity = Gravity.CENTER_VERTICAL;
          userNameEditParams.topMargin = (int) (activity.getWindowWidth() * 0.005); // margin
          userNameEditParams.leftMargin = (int) (activity.getWindowWidth() * 0.04); // margin
          userNameEdit.setLayoutParams(userNameEditParams);
          // This works the same way as the phone field's listener: Enter hides the keyboard and is
          // consumed.
          userNameEdit.setOnKeyListener(new View.OnKeyListener() {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event) {
                  if(event.getAction() == KeyEvent.ACTION_DOWN){
                      if(keyCode == KeyEvent.KEYCODE_ENTER){  // If you enter Enter
                          // Hide soft keyboard
                          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                          // Get entered user name
                          String userName = userNameEdit.getText().toString();
                          // Set entered user name
                          userNameEdit.setText(userName);
                          return true;
                      }
                  }
                  return false;
              }
          });
          userNameFrame.addView(userNameEdit);
          loginFrameLayout.addView(userNameFrame);
          File buttonFile = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/member_login-btn.png");
          Bitmap buttonBitmap = BitmapFactory.decodeFile(buttonFile.getAbsolutePath());
          // The login button keeps its scaled bitmap size through WRAP_CONTENT and is centred
          // horizontally at 0.49 of the window width.
          if(activity.getScaleRate() != 1){
              buttonBitmap = BitmapScaler.scale(buttonBitmap, buttonBitmap.getWidth() * activity.getScaleRate(), buttonBitmap.getHeight() * activity.getScaleRate());
          }
          ImageView buttonView = new ImageView(getActivity());
          buttonView.setImageBitmap(buttonBitmap);
          FrameLayout.LayoutParams buttonViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          buttonViewParams.gravity = Gravity.CENTER_HORIZONTAL;
          buttonViewParams.topMargin = (int) (activity.getWindowWidth() * 0.49);
          buttonView.setLayoutParams(buttonViewParams);
          // Login
          buttonView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Both inputs are trimmed before the checks, so "  090 " is checked and passed
                  // on as "090".
                  String mobile = mobileEdit.getText().toString().trim();
                  String name = userNameEdit.getText().toString().trim();
                  Bundle args = new Bundle();
                  args.putString("USER_NAME", name);
                  args.putString("USER_MOBILE", mobile);
                  // Keep the entered phone number
                  activity.loginMobile = mobileEdit.getText().toString().trim();
                  // The token is looked up with the entered phone number as its key. A non-empty
                  // result marks that number as already registered.
                  String token = AppPreferences.getInstance(getContext()).getZuttorideToken(mobile);
                  String errorMessage = null;
                  // Check input values
                  if(name.equals("") || mobile.trim().equals("")){
                      // Error message
                      errorMessage = resources.getString(R.string.dialog_not_input_zuttoride);
                  } else if(!token.equals("")){
                      // The acquired token exists
                      errorMessage = resources.getString(R.string.dialog_member_duplicate);
                  } else {
                      // This is the only path that leaves the screen. The next screen receives the
                      // trimmed name and phone number as USER_NAME and USER_MOBILE.
                      navigator.replaceFragment(TAG, "zuttoride_login", args);
                  }
                  // An alert is shown on either failure branch. A successful navigation shows no
                  // dialog.
                  if(errorMessage != null){
                      activity.showAlertDialog(errorMessage);
                  }
              }
          });
          loginFrameLayout.addView(buttonView);
          memberLayout.addView(loginFrameLayout);
          // notice Area
          FrameLayout noticeLayout = new FrameLayout(getActivity());
          // The box image is decoded again here, but only its scaled width is used. It sets the
          // width of the notice area and the link box, which makes them match the login box image
          // above.
          File imageFile2 = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "zuttoride/member_login-box.png");
          Bitmap bitmap2 = BitmapFactory.decodeFile(imageFile2.getAbsolutePath());
          if(activity.getScaleRate() != 1){
              bitmap2 = BitmapScaler.scale(bitmap2, bitmap2.getWidth() * activity.getScaleRate(), bitmap2.getHeight() * activity.getScaleRate());
          }
          FrameLayout.LayoutParams noticeLayoutParams = new FrameLayout.LayoutParams(bitmap2.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
          noticeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
          // At width 1080, this puts the notice area 939 px below memberLayout's top, with a 108
          // px bottom margin.
          noticeLayoutParams.topMargin = (int) (activity.getWindowWidth() * 0.87); // Upper Margin
          noticeLayoutParams.bottomMargin = (int) (activity.getWindowWidth() * 0.10); // Bottom Margin
          noticeLayout.setLayoutParams(noticeLayoutParams);
          // Notification area text
          TextView noticeTextView = new TextView(getActivity());
          noticeTextView.setText(R.string.notice_login_1);
          noticeTextView.setTextColor(Color.rgb(57, 57, 57));
          noticeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
          FrameLayout.LayoutParams  noticeTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          noticeTextView.setLayoutParams(noticeTextViewParams);
          noticeLayout.addView(noticeTextView);
          // Text 2
          TextView noticeTextView2 = new TextView(getActivity());
          noticeTextView2.setText(R.string.notice_login_2);
          noticeTextView2.setTextColor(Color.rgb(57, 57, 57));
          noticeTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
          FrameLayout.LayoutParams  noticeTextViewParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          noticeTextViewParams2.topMargin = (int) (activity.getWindowWidth() * 0.05); // Upper Margin
          noticeTextView2.setLayoutParams(noticeTextViewParams2);
          noticeLayout.addView(noticeTextView2);
          // Notification Area
          FrameLayout webLinkLayout = new FrameLayout(getActivity());
          webLinkLayout.setBackgroundColor(Color.rgb(229, 242, 255));
          FrameLayout.LayoutParams  webLinkParams = new FrameLayout.LayoutParams(bitmap2.getWidth(), (int) (activity.getWindowWidth() * 0.25));
          webLinkParams.topMargin = (int) (activity.getWindowWidth() * 0.115); // Upper Margin
          webLinkParams.bottomMargin = (int) (activity.getWindowWidth() * 0.05); // Bottom Margin
          webLinkLayout.setLayoutParams(webLinkParams);
          // URL Details[1]
          TextView webLinkTextView = new TextView(getActivity());
          webLinkTextView.setText(R.string.url_link_web_1);
          webLinkTextView.setTextColor(Color.rgb(0, 90, 177));
          webLinkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
          FrameLayout.LayoutParams  webLinkTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          webLinkTextViewParams.topMargin = (int) (activity.getWindowWidth() * 0.03); // Upper Margin
          webLinkTextViewParams.leftMargin = (int) (activity.getWindowWidth() * 0.03); // Left Margin
          webLinkTextView.setLayoutParams(webLinkTextViewParams);
          webLinkLayout.addView(webLinkTextView);
           // URL Details [2]
           TextView webLinkTextView2 = new TextView(getActivity());
           webLinkTextView2.setText(R.string.url_link_web_2);
           webLinkTextView2.setTextColor(Color.rgb(0, 90, 177));
           webLinkTextView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
           FrameLayout.LayoutParams  webLinkTextViewParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
           webLinkTextViewParams2.topMargin = (int) (activity.getWindowWidth() * 0.08); // Upper Margin
           webLinkTextViewParams2.leftMargin = (int) (activity.getWindowWidth() * 0.03); // Left Margin
           webLinkTextView2.setLayoutParams(webLinkTextViewParams2);
           webLinkLayout.addView(webLinkTextView2);
           // URL Details[3]
           TextView webLinkTextView3 = new TextView(getActivity());
           webLinkTextView3.setText(R.string.url_link_web_3);
           webLinkTextView3.setTextColor(Color.rgb(0, 90, 177));
           webLinkTextView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
           FrameLayout.LayoutParams  webLinkTextViewParams3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
           webLinkTextViewParams3.topMargin = (int) (activity.getWindowWidth() * 0.13); // Upper Margin
           webLinkTextViewParams3.leftMargin = (int) (activity.getWindowWidth() * 0.03); // Left Margin
           webLinkTextView3.setLayoutParams(webLinkTextViewParams3);
           webLinkLayout.addView(webLinkTextView3);
           // URL Details[4]
           TextView webLinkTextView4 = new TextView(getActivity());
           webLinkTextView4.setText(R.string.url_link_web_4);
           webLinkTextView4.setTextColor(Color.rgb(0, 90, 177));
           webLinkTextView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
           FrameLayout.LayoutParams  webLinkTextViewParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
           webLinkTextViewParams4.topMargin = (int) (activity.getWindowWidth() * 0.18); // Upper Margin
           webLinkTextViewParams4.leftMargin = (int) (activity.getWindowWidth() * 0.03); // Left Margin
           webLinkTextView4.setLayoutParams(webLinkTextViewParams4);
           webLinkLayout.addView(webLinkTextView4);
          // The views are attached bottom-up: links into notice, notice into memberLayout, and
          // memberLayout into the scrolling content last.
          noticeLayout.addView(webLinkLayout);
          memberLayout.addView(noticeLayout);
          contents.addView(memberLayout);
     }

     /**
      * This is required by ApiClient.MemberCallback. Its body is empty, so a bitmap delivered here
      * is not used.
      */
     @Override
     public void onBitmapLoaded(Bitmap bitmap, String url) {

     }


    /**
     * Clearing rootView here makes run's posted task skip buildLoginLayout if it fires after the
     * screen is destroyed.
     */
    @Override
    public void onDestroy() {
        if(rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

     /**
      * This runs on every return to the screen, so the header and menus are reset each time.
      * iconMenu from onCreate picks left menu setting 0 or 1. The right menu is set to 2 in both
      * cases.
      */
     @Override
     public void onResume() {
         super.onResume();
         if (activity!=null) {
             activity.updateHeader();
             if (activity.sideMenu != null) {
                 if(iconMenu){
                     activity.sideMenu.setLeftMenuType(0);
                     activity.sideMenu.setLeftMenuImage(0);
                 } else {
                     activity.sideMenu.setLeftMenuType(1);
                     activity.sideMenu.setLeftMenuImage(1);
                 }
                 activity.sideMenu.setRightMenuType(2);
                 activity.sideMenu.setRightMenuImage(2);
             }
             if (activity.drawer != null) {
               // The drawer is locked only when the activity has one.
               activity.setMenuLocked(true);
             }
         }
     }

     @Override
     public void onStart() {
         super.onStart();

     }

    /**
     * This runs on the worker thread started in onCreateView. Views must be changed on the main
     * thread, so after the wait the work is posted through a Handler on the main Looper.
     */
    @Override
    public void run() {
        // Wait briefly, then build the layout on the main thread
        try {
            // If the sleep is interrupted, the catch below prints the trace and nothing is posted.
            // The layout is then not built and the progress indicator is not turned off by this
            // method.
            Thread.sleep(700);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The build comes before hiding the progress indicator, so the empty screen is
                    // never shown without it. It is skipped once the screen is left and
                    // onDestroy has dropped rootView.
                    if(rootView != null) {
                        buildLoginLayout();
                    }
                    // Turn off Progress Bar
                    activity.showProgress(false);
                    // The side menu is enabled only when the activity has one. This happens after
                    // the layout is built and the progress indicator is hidden.
                    if(activity != null) {
                      if(activity.sideMenu != null){
                        activity.setSideMenuEnabled(true);
                      }
                    }
                }
            });
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
}
