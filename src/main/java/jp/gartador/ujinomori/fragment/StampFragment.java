package jp.gartador.ujinomori.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.EchossManager;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.ujinomori.R;
import jp.gartador.ujinomori.RootActivityImpl;
import jp.gartador.ujinomori.common.base.BaseFragment;
import jp.gartador.ujinomori.common.cache.image.StampImageCache;
import jp.gartador.ujinomori.common.method.BitmapScaler;
import jp.gartador.ujinomori.fragment.necstamp.NECStampView;
import jp.gartador.ujinomori.model.AppConfig;
import jp.gartador.ujinomori.model.BeaconData;
import jp.gartador.ujinomori.model.StampData;
import jp.gartador.ujinomori.network.api.ApiClient;
import jp.gartador.ujinomori.preferences.AppPreferences;

/**
 * Acts as the Runnable for the delayed layout pass, as the stampView listener for authorization
 * and init results, and as the ApiClient callback for stamp images. The host activity must be a
 * RootActivityImpl, because onCreate casts it.
 */
public class StampFragment extends BaseFragment implements Runnable, NECStampView.StampListener, ApiClient.MemberCallback {

    /**
     * Host activity, cast in onCreate. It holds stampData, appConfig and beaconData, and the scale
     * factors that every position calculation reads.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Created in onCreate with this fragment as its callback, so every requestStampImage answer
     * comes back to onStampResult.
     */
    ApiClient requester;
    /**
     * Inflated once and kept across onCreateView calls. Every findViewWithTag lookup for stamps
     * and labels searches under it.
     */
    RelativeLayout rootLayout;
    /**
     * Stays null until buildLayout runs. run() takes a non-null titleImage together with a
     * non-null explainText as the sign that the layout is already built.
     */
    ImageView titleImage = null;
    ImageView explainImage;
    TextView explainText = null;
    /**
     * Created only when the QR reader is enabled. It then holds explainText and qrButton, and
     * changeMode applies the margins to it instead of to explainText.
     */
    LinearLayout buttonContainer = null;
    ImageButton qrButton = null;

    /**
     * Mode the card was last laid out for. isModeCurrent and reloadWithMode compare it with the
     * profile's mode to decide whether changeMode must run.
     */
    String lastMode = null;

    /**
     * Number of slots in the current pattern. A stamp whose index is at or above it is never
     * placed, e.g. the 26th stamp on a "5×5" card.
     */
    int stampCount;

    /**
     * Size factor for stamps relative to the normal stamp image, set per pattern. On five-column
     * cards it is 0.5, which halves each stamp before imageScale is applied.
     */
    double scale;
    double baseOffset;
    /**
     * Extra pixels added to every stamp's top margin in non-regular modes. It is 0 in "regular".
     */
    double topOffset;

    /**
     * Label offsets as fractions of the stamp bitmap's width and height: a 100 px wide stamp with
     * 0.3 shifts its label 30 px to the right.
     */
    double labelOffsetX = 0;
    double labelOffsetY = 0;

    /**
     * Column and row coordinates in unscaled layout units. Slot i uses column i %
     * xPositions.length and row i / xPositions.length, and both values are multiplied by
     * scaleRate.
     */
    double[] xPositions;
    double[] yPositions;

    NECStampView stampView;

    SwipeRefreshLayout refreshLayout;

    /**
     * Screen width in whole pixels, taken from the activity. addStamp matches it against exact
     * widths to choose the label nudges.
     */
    int screenWidth;
    /**
     * Display width measured in buildLayout. The explain-text tweaks there read the local variable
     * of the same name.
     */
    private float screenWidthPx = 0;

    /**
     * Pattern string from stampData, such as "5×5" or "4×3＋1". Comparisons use these exact
     * characters, including the multiplication sign and the full-width plus.
     */
    String layoutPattern;

    // 画像をリクエスト済みのID（重複リクエストを防ぐ）
    ArrayList<String> requestedIds = new ArrayList<>();
    /**
     * Stamp count seen at the last pass. reloadWithMode(false) starts adding from this index, so
     * only stamps earned since then are placed.
     */
    int loadedCount = 0;

    /**
     * Maps a stamp key to its QR master slot, or to -1. For "QR" the master id is the stamp's own
     * QR id; for other keys a comma becomes a dot and the second segment is parsed, so "qr,12"
     * gives master id 12. The first QrMaster with that id supplies the slot, and no match leaves
     * -1. If the part after the separator is missing or not a number, split indexing or
     * Integer.valueOf throws. Any key containing a dot passes the filter, so "beacon.7" is also
     * looked up as master id 7.
     */
    private int getStampIndex(String qrStampKey, int targetIndex) {
        int index = -1;
        // スタンプ(またはQR)以外は対象外
        if (qrStampKey.indexOf(".") == -1 && qrStampKey.indexOf(",") == -1 && !qrStampKey.equals("QR")) {
            return index;
        }

        int masterId = 0;
        if (qrStampKey.equals("QR")) {
            masterId = activity.stampData.getStamp(targetIndex).getQrId();
        } else {
            qrStampKey = qrStampKey.replace(",", ".");
            String[] parts = qrStampKey.split("\\.");
            masterId = Integer.valueOf(parts[1]);
        }

        // The first matching master wins; later entries with the same id are ignored.
        for (AppConfig.QrMaster item : activity.appConfig.getQrMasters()) {
            if (item.getMasterId() == masterId) {
                index = item.getSlot();
                break;
            }
        }
        return index;
    }

    /**
     * Builds the image view and label for slot index and adds both to stamp_frame. It returns true
     * only when playStampAnimation starts an animation, which happens only for the card's last
     * slot. The stamp key chooses the image: fixed files for "install" and "introduce",
     * cache-or-request for beacon, "StampPlus" and QR keys, and the normal stamp file otherwise.
     * When a request goes out the bitmap stays null, so the view is placed empty and its label
     * hidden until onStampResult reaches updateStampImage.
     */
    private boolean addStamp(final int index, boolean playAnimation) {
        // Positions are null until a pattern has been applied. applyCurrentLayout fills them from
        // the profile's current mode so the indexing below has arrays to work with.
        if (xPositions == null || yPositions == null) {
            applyCurrentLayout();
        }
        // Columns per row. The slot index splits into index % xCount for the column and index /
        // xCount for the row.
        int xCount = xPositions.length;
        Bitmap bitmap = null;

        File bitmapFile;

        if (activity.stampData.getStampKey(index).equals("install")) {
            // The fixed images live under the common directory from AppPreferences. decodeFile
            // returns null when the file is missing, and the label then stays hidden.
            bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_install.png");
            bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
        } else if (activity.stampData.getStampKey(index).equals("introduce")) {
            bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_friends.png");
            bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
        } else if (activity.stampData.getStampKey(index).startsWith("beacon")) {

            /*
             * ビーコン利用のスタンプ
             */

            // キャッシュに画像があればそれを使い、なければ画像をリクエストする
            if (StampImageCache.get(getActivity(), activity.stampData.getStampKey(index)) != null) {
                // The cache is read twice. If the second read returns null, the normal stamp file
                // is used instead of leaving the view empty.
                bitmap = StampImageCache.get(getActivity(), activity.stampData.getStampKey(index));
                if (bitmap == null) {
                    bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                }
            } else {
                // Beacon stamps are requested by the beacon's stamp-point position, which is
                // looked up in beaconData.
                int stampPoint = findStampPoint(activity.stampData.getStampKey(index));
                if (stampPoint > 0) {
                    // requestedIds allows one request per id. Nothing in this class removes an
                    // entry, so a later addStamp for the same id sends nothing and waits for the
                    // first answer.
                    if (!requestedIds.contains(String.valueOf(stampPoint))) {
                        requestedIds.add(String.valueOf(stampPoint));

                        // The request's code is the beacon id taken from the key, and
                        // onStampResult caches the answer under "beacon." plus that code. For key
                        // "beacon.7" with stamp point 3, this sends "id=3" with code "7", and the
                        // image is cached as "beacon.7", the key read above.
                        int stampId = Integer.valueOf(activity.stampData.getStampKey(index).split("\\.")[1]);
                        requester.requestStampImage(getActivity(), "id=" + String.valueOf(stampPoint), String.valueOf(stampId));
                    }
                } else {
                    // A stamp point of 0 or -1 means there is no usable position, so the normal
                    // image is shown and nothing is requested.
                    bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                }

            }
        } else if (activity.stampData.getStampKey(index).equals("StampPlus")) {
            /*
             * スタンププラスのスタンプ
             */

            if (StampImageCache.get(getActivity(), activity.stampData.getStampKey(index)) != null) {
                bitmap = StampImageCache.get(getActivity(), activity.stampData.getStampKey(index));
                if (bitmap == null) {
                    bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                }
            } else {
                // A single StampPlus id from the app config serves every "StampPlus" stamp. The
                // answer is cached under "StampPlus", the same key read above.
                int stampPlusId = activity.appConfig.getStampPlusId();
                if (stampPlusId > 0) {
                    if (!requestedIds.contains(String.valueOf(stampPlusId))) {
                        requestedIds.add(String.valueOf(stampPlusId));
                        requester.requestStampImage(getActivity(), "id=" + String.valueOf(stampPlusId), "StampPlus");
                    }
                } else {
                    bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                }
            }
        } else if (activity.stampData.getStampKey(index).startsWith("qr") || activity.stampData.getStampKey(index).equals("QR")) {
            /*
             * QR利用のスタンプ
             * キャッシュに画像があれば利用し、なければ画像をリクエストする
             */

            // 設置場所の算出
            int stampIndex = getStampIndex(activity.stampData.getStampKey(index), index);

            // キャッシュに画像があるか判定
            Bitmap cached = StampImageCache.get(getActivity(), activity.stampData.getStampKey(index));
            // A hit under either cache key counts. With a positive slot, however, only "qr,<slot>"
            // supplies the image; without one, only the stamp's own key does. A null result falls
            // back to the normal image.
            if (cached != null || StampImageCache.get(getActivity(), "qr," + String.valueOf(stampIndex)) != null) {
                if (stampIndex > 0) {
                    cached = StampImageCache.get(getActivity(), "qr," + String.valueOf(stampIndex));
                } else {
                    cached = StampImageCache.get(getActivity(), activity.stampData.getStampKey(index));
                }
                if (cached != null) {
                    bitmap = cached;
                } else {
                    bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                }
            } else {
                if (stampIndex > 0) {
                    if (!requestedIds.contains(String.valueOf(stampIndex))) {
                        requestedIds.add(String.valueOf(stampIndex));
                        // onStampResult caches the code "qr,<slot>" unchanged, and
                        // updateStampImage matches it through getStampIndex, so every stamp
                        // sharing a slot receives the same image.
                        requester.requestStampImage(getActivity(), "id=" + String.valueOf(stampIndex), "qr," + String.valueOf(stampIndex));
                    }
                } else {
                    // マスター位置が取得できない場合は通常スタンプ
                    bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
                    bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                }
            }
        } else {
            // 通常スタンプ
            bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png");
            bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
        }

        // Adjust stamp size to fit screen
        if (bitmap != null && (activity.getImageScale() != 1.0f || scale != 1.0)) {
            Bitmap normalStampBitmap = BitmapFactory.decodeFile(
                    new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "stamp/stamp_nomal.png").getAbsolutePath()
            );

            bitmap = BitmapScaler.scale(bitmap, normalStampBitmap.getWidth() * activity.getImageScale() * scale, normalStampBitmap.getHeight() * activity.getImageScale() * scale);
        }


        // Converts layout units to pixels. With layoutScale 1.5 and imageScale 1.0, x 191 becomes
        // 286.
        float scaleRate = activity.getLayoutScale() * activity.getImageScale();

        ImageView stamp = new ImageView(getActivity());
        stamp.setBackgroundColor(Color.TRANSPARENT);
        // updateStampImage, clearStamps and run() find this view again by its tag. run() places a
        // slot only when no view carries that slot's tag.
        stamp.setTag("STAMP_" + String.valueOf(index));

        if (bitmap != null)
            stamp.setImageBitmap(bitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;


        // Slot 7 on "5×5": column 7 % 5 = 2 gives x 317, and row 7 / 5 = 1 gives y 255. topOffset
        // is added in pixels after scaling.
        lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate);
        lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + topOffset);
        stamp.setLayoutParams(lp);
        // Stamps go into stamp_frame inside scrollView1, the same frame that buildLayout fills
        // with the title and explanation.
        FrameLayout layout = (FrameLayout) rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.stamp_frame);
        layout.addView(stamp);

        StampData.Stamp status = activity.stampData.getStamp(index);
        TextView stampText = new TextView(getActivity());
        stampText.setTag("STAMP_TEXT_" + String.valueOf(index));

        // The label font is loaded from assets on every call.
        Typeface labelFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
        stampText.setTypeface(labelFont);
        stampText.setTextColor(Color.rgb(63, 63, 63));
        // The size is truncated to a whole number: imageScale 1.2 with fontScale 1.0 gives 15.6,
        // which is set as 15.
        stampText.setTextSize((int) (13.0f * activity.getImageScale() / activity.fontScale));
        stampText.setText(status.getLabel());

        // Label margins depend on the bitmap's size. Without a bitmap, the label is added
        // invisible and positioned later by updateStampImage.
        if (bitmap != null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            // Each pattern adds a pixel nudge chosen by exact screen width. A width outside the
            // listed ones (600, for example) matches no branch, leaving margins at 0 and the label
            // at the frame's top-left. For "3×1" at width 1080, slot 0, scaleRate 1.5, a 210 px
            // bitmap and labelOffsetX 0.55, the left margin is 60×1.5 + 115 + 24 = 229.
            if (layoutPattern.equals("3×1") || layoutPattern.equals("3×2")) {
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 5);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 13);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 19);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 19);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 24);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 36);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                }
            } else if (layoutPattern.equals("3×3")) {
                // The "3×3" branch also pushes labels down, by up to 10 px on wider screens.
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 7);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 1;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 15);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 3;
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 21);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 6;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 26);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 9;
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 30);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 10;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 45);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 10;
                }
            } else if (layoutPattern.equals("4×4")) {
                // At width 480 the "4×4" nudges are negative, moving the label left and up.
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) - 3);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 4;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 5);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 15);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 14);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 4;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 20);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 6;
                }
            } else if (layoutPattern.equals("5×5")) {
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) - 4);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 3);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 2);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 10);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                }
            } else if (layoutPattern.equals("5×8")) {
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) - 4);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 3);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 2);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 10);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                }
            } else if (layoutPattern.equals("4×3＋1")) {
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) - 2);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 3;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 5);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 14);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 14);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 4;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 20);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 6;
                }
            } else if (layoutPattern.equals("5×2")) {
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX));
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 1;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 7);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 2;
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 9);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 4;
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 13);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 3;
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 19);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) + 3;
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 25);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                }
            } else if (layoutPattern.equals("5×6") || layoutPattern.equals("5×10") || layoutPattern.equals("5×20")) {
                if (screenWidth == 480) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) - 4);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset) - 1;
                } else if (screenWidth == 540) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 3);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 720) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 2);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 768 && screenWidth <= 800) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth == 1080) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                } else if (screenWidth >= 1440 && screenWidth <= 1600) {
                    lp.leftMargin = (int) (xPositions[index % xCount] * scaleRate + (int) (bitmap.getWidth() * labelOffsetX) + 10);
                    lp.topMargin = (int) (yPositions[index / xCount] * scaleRate + (int) (bitmap.getHeight() * labelOffsetY) + (int) topOffset);
                }
            }

            stampText.setLayoutParams(lp);
        } else {
            stampText.setVisibility(View.INVISIBLE);
        }
        layout.addView(stampText);


        // Only the last slot's animation can start, so a true return means the card has just been
        // completed.
        if (playAnimation) {
            return playStampAnimation(stamp, index);
        } else return false;
    }

    /**
     * Loads the add animation on every call, but starts it only when index is the pattern's last
     * slot, with a listener that sends "complete_stamp" when it ends. Other indices return false
     * and show no animation.
     */
    private boolean playStampAnimation(ImageView target, int index) {
        Animation addAnim = AnimationUtils.loadAnimation(activity, R.anim.stamp_add_anim);

        if (index == stampCount - 1) {
            addAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reports the filled card once the animation has finished.
                    sendEvent(fragmentTag, "complete_stamp");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            target.startAnimation(addAnim);
            return true;
        }

        return false;
    }

    /**
     * ApiClient's answer to a stamp image request. code is the tag that was passed to
     * requestStampImage: "StampPlus", "qr,<slot>" or a beacon id.
     */
    @Override
    public void onStampResult(Bitmap bitmap, String code) {

        // メンテチェック
        if (code.equals("maintenance")) {
            // A maintenance reply is passed to the activity, and no view changes.
            activity.onFragmentEvent(fragmentTag, "maintenance", null);
            return;
        }

        if (bitmap == null) {
            // 応答が空なら通常スタンプ画像を使う（キャッシュには保存しない）
            String dir = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
            // An empty reply gets the normal image, which is not cached. The id stays in
            // requestedIds, so addStamp does not request it again.
            bitmap = BitmapFactory.decodeFile(new File(dir + "stamp/stamp_nomal.png").getAbsolutePath());

        } else {

            // Cache keys must equal what addStamp reads back. Codes that already look like stamp
            // keys are stored unchanged, and a beacon id such as "7" becomes "beacon.7".
            if (code.equals("StampPlus") || code.startsWith("qr,") || code.startsWith("QR")) {
                StampImageCache.put(activity, code, bitmap);
            } else {
                // それ以外は頭にbeacon.を付けたキーで保存する
                StampImageCache.put(activity, "beacon." + code, bitmap);
            }
        }

        // Applies the same sizing rule as addStamp. The cached copy keeps its original size; only
        // the displayed bitmap is scaled.
        if (activity.getImageScale() != 1.0f || scale != 1.0) {
            Bitmap normalStampBitmap = BitmapFactory.decodeFile(
                    new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                            + "stamp/stamp_nomal.png").getAbsolutePath()
            );
            bitmap = BitmapScaler.scale(bitmap, normalStampBitmap.getWidth() * activity.getImageScale() * scale, normalStampBitmap.getHeight() * activity.getImageScale() * scale);
        }

        // The update is posted to the main looper, so it runs on the UI thread whichever thread
        // delivered this callback.
        updateStampImage(bitmap, code);
    }

    /**
     * Replaces the image of every placed stamp whose key matches code, then repositions its image
     * and label from the new bitmap's size. Slots at or beyond stampCount are skipped. A matching
     * slot must already have a "STAMP_j" view placed by addStamp.
     */
    private void updateStampImage(final Bitmap bitmap, final String code) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                float scaleRate = activity.getLayoutScale() * activity.getImageScale();
                int userStampNum = activity.stampData.getStampCount();
                int savedStampCount = activity.userProfile.getSavedStampCount();
                // Loops over all stamps in stampData, so one answer updates every stamp that
                // shares the image: the same beacon, the same QR slot, or any StampPlus stamp.
                for (int j = 0; j < userStampNum; j++) {
                    if (j < stampCount) {
                        String beaconStampKey = "beacon." + code;
                        String fullStampKey = activity.stampData.getStampKey(j);
                        int master = getStampIndex(fullStampKey, j);

                        // キーがcode、beacon.code、またはqr,マスター位置と一致するスタンプを更新する
                        if (fullStampKey.equals(beaconStampKey)
                                || fullStampKey.equals(code)
                                || ("qr," + String.valueOf(master)).equals(code)) {

                            if (xPositions == null || yPositions == null) {
                                applyCurrentLayout();
                            }
                            int stampCountInLine = xPositions.length;

                            ImageView view = (ImageView) rootLayout
                                    .findViewWithTag("STAMP_" + String.valueOf(j));
                            view.setImageBitmap(bitmap);

                            // Only stamps newer than the saved count are offered the animation,
                            // and playStampAnimation starts it only for the card's last slot.
                            if (j >= savedStampCount) {
                                playStampAnimation(view, j);
                            }

                            // lastMode is re-read from the profile here, which also changes what
                            // isModeCurrent reports on the next pass.
                            lastMode = RootActivityImpl.userProfile.getMode();
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);

                            lp.gravity = Gravity.TOP;
                            // In "regular" mode a fixed 4 px inset replaces topOffset; other modes
                            // use topOffset with no inset. These margins leave out addStamp's
                            // per-width nudges, so an updated label can sit a few pixels from
                            // where addStamp put it.
                            if ("regular".equals(lastMode)) {
                                lp.leftMargin = (int) (xPositions[j % stampCountInLine]
                                        * scaleRate + 4);
                                lp.topMargin = (int) (yPositions[j
                                        / stampCountInLine]
                                        * scaleRate + 4);
                            } else {
                                lp.leftMargin = (int) (xPositions[j % stampCountInLine]
                                        * scaleRate);
                                lp.topMargin = (int) (yPositions[j
                                        / stampCountInLine]
                                        * scaleRate + topOffset);
                            }
                            view.setLayoutParams(lp);
                            view.invalidate();

                            TextView text = (TextView) rootLayout
                                    .findViewWithTag("STAMP_TEXT_"
                                            + String.valueOf(j));
                            lp = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.TOP;
                            if ("regular".equals(lastMode)) {
                                // The regular-mode label goes at the stamp position plus the
                                // bitmap fraction, then 8 px right and 4 px down.
                                lp.leftMargin = (int) (xPositions[j
                                        % stampCountInLine]
                                        * scaleRate
                                        + (int) (bitmap.getWidth() * labelOffsetX) + 8);
                                lp.topMargin = (int) (yPositions[j
                                        / stampCountInLine]
                                        * scaleRate
                                        + (int) (bitmap.getHeight() * labelOffsetY) + 4);
                            } else {
                                lp.leftMargin = (int) (xPositions[j
                                        % stampCountInLine]
                                        * scaleRate)
                                        + (int) (bitmap.getWidth() * labelOffsetX);
                                lp.topMargin = (int) (yPositions[j
                                        / stampCountInLine]
                                        * scaleRate
                                        + (int) (bitmap.getHeight() * labelOffsetY) + topOffset);
                            }
                            text.setLayoutParams(lp);
                            // Makes the label visible in case addStamp hid it while the image was
                            // still missing.
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the fields that onCreateView and the API callbacks need. It runs before onCreateView,
     * so activity and requester are ready when the layout is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "StampFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        requester = new ApiClient(getActivity());
        requester.setCallback(this);

        // screenWidth is read only once, here; addStamp's label nudges keep using this value.
        screenWidth = (int) activity.getScreenWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is kept between view creations. It is detached from any old parent so it can
        // be returned again, and the stamps already in it stay.
        if (rootLayout != null) {
            // 既存のレイアウトを再利用する
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null)
                parent.removeView(rootLayout);
        } else {
            // When there is saved state and no kept layout, nothing is inflated here.
            if (savedInstanceState == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.fragment_stamp, null);

                String dir = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();

                Drawable d = Drawable.createFromPath(new File(dir
                        + "common/bg_wood.png").getAbsolutePath());
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    rootLayout.setBackgroundDrawable(d);
                else
                    rootLayout.setBackground(d);


                // Sets the pattern, positions and stampCount from the profile's mode before run()
                // places any stamp.
                applyCurrentLayout();

                stampView = (NECStampView) rootLayout.findViewById(R.id.necView);
                // The view is always told whether stamping is enabled. The rest of its setup and
                // initialize run only when it is enabled, and initialize's result becomes
                // necInitialized, which onAuthorizeResult checks.
                stampView.setEchossEnabled(activity.appConfig.isNecStampEnabled());

                if (activity.appConfig.isNecStampEnabled()) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    ((EchossLayout) stampView).init(dm);
                    stampView.enableMultiTouch(false);
                    stampView.applyStampingEffect(true);
                    stampView.ignoreMultitouchZoomAction(false);
                    necInitialized = stampView.initialize(getActivity(), this);
                }
            }

        }

        // Every call starts a fresh thread. run() waits briefly and then does the layout pass on
        // the main thread, so the view returned here can be empty for that moment.
        new Thread(this).start();

        return rootLayout;
    }

    /**
     * A null or empty profile mode is treated as "regular".
     */
    public void reload(boolean all) {
        String targetMode = RootActivityImpl.userProfile.getMode();
        if (RootActivityImpl.userProfile.getMode() == null
                || RootActivityImpl.userProfile.getMode().length() == 0) {
            targetMode = "regular";
        }
        reloadWithMode(all, targetMode);
    }

    /**
     * Adds stamps to the existing card. With all false it starts at loadedCount: with loadedCount
     * 3 and five stamps now, it adds slots 3 and 4 and sets loadedCount to 5. The refresh control
     * is disabled first and re-enabled only when no completion animation has started.
     */
    public void reloadWithMode(boolean all, String targetMode) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
        }

        // lastMode must be non-null at this point; run() and updateStampImage set it from the
        // profile.
        if (!lastMode.equals(targetMode)) {
            lastMode = targetMode;
            changeMode(targetMode);
        }

        int userStampNum = activity.stampData.getStampCount();
        int startIndex = 0;
        if (!all) {
            startIndex = loadedCount;
        }

        boolean animationPlayed = false;
        // The loop stops at stampCount, so stamps beyond the card's slots are counted but never
        // placed.
        for (int i = startIndex; i < userStampNum; i++) {
            if (i >= stampCount) {
                break;
            }

            // Only the final call's result is kept. It is true only when the loop ends on the
            // card's last slot, that is, when the card has just been filled.
            animationPlayed = addStamp(i, true);
        }
        // loadedCount takes the full stamp count, even when that exceeds stampCount.
        loadedCount = userStampNum;

        // アニメーションが再生されなかったら更新ボタンは復旧
        if (!animationPlayed) {
            if (refreshLayout != null) {
                refreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * True only when both lastMode and the profile mode are non-empty and equal. Any null or empty
     * value counts as a change, so run() then clears and rebuilds the stamps.
     */
    public boolean isModeCurrent() {
        boolean result = false;

        if (lastMode == null
                || lastMode.length() == 0
                || RootActivityImpl.userProfile.getMode() == null) {
            result = false;
        } else if (RootActivityImpl.userProfile.getMode().length() == 0) {
            result = false;
        } else {
            result = lastMode.equals(RootActivityImpl.userProfile.getMode());
        }

        return result;
    }

    /**
     * Removes the image and label for slots 0 to stampCount-1 of the current pattern, so it must
     * run before setLayoutPattern switches to a pattern with a different slot count. A label is
     * removed only when its image view is found.
     */
    public void clearStamps() {
        FrameLayout layout = (FrameLayout) rootLayout.findViewById(R.id.scrollView1).findViewById(R.id.stamp_frame);
        for (int j = 0; j < stampCount; j++) {
            ImageView view = (ImageView) rootLayout
                    .findViewWithTag("STAMP_" + String.valueOf(j));
            TextView text = (TextView) rootLayout
                    .findViewWithTag("STAMP_TEXT_"
                            + String.valueOf(j));
            if (view != null) {
                layout.removeView(view);
                layout.removeView(text);
            }
        }
    }

    /**
     * Reapplies the pattern, title image, explanation position and text, and topOffset for mode
     * without rebuilding views. run() calls it after clearStamps when the mode has changed.
     */
    public void changeMode(String mode) {
        setLayoutPattern(mode);
        String fileName = activity.stampData.getTitleImageName(mode);

        Bitmap titleBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                + fileName).getAbsolutePath());

        // Title and explanation images are scaled only by imageScale, not by the pattern scale.
        if (activity.getImageScale() != 1.0f) {
            titleBitmap = BitmapScaler.scale(titleBitmap, titleBitmap
                    .getWidth() * activity.getImageScale(), titleBitmap.getHeight()
                    * activity.getImageScale());

        }

        float titleHeight = titleBitmap.getHeight();

        float scaleRate = activity.getLayoutScale() * activity.getImageScale();

        titleImage.setImageBitmap(titleBitmap);

        // The gap between title and explanation image is 6% of screen width, which is 64 px on a
        // 1080 px screen.
        int topMargin = (int) (activity.getScreenWidth() * 0.06);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        lp.topMargin = (int) titleHeight + topMargin;
        explainImage.setLayoutParams(lp);

        int textPadding = (int) (activity.getScreenWidth() * 0.036);
        int textMargin = (int) (activity.getScreenWidth() * 0.03);
        explainText.setText(activity.stampData.getExplainText(mode));

        lp = new FrameLayout.LayoutParams(
                (int) (activity.getScreenWidth() * 0.901), FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER;
        // getHeight returns the view's laid-out height, which is 0 before the first layout pass.
        // In that case the margin covers only the title height plus padding and margin.
        lp.topMargin = (int) (titleHeight + explainImage.getHeight()) + textPadding + textMargin;
        // The explanation block is 90.1% of the screen width and centered, with side margins of 30
        // px times imageScale and a bottom margin of 140 units times scaleRate.
        lp.leftMargin = (int) (30.0f * activity.getImageScale());
        lp.rightMargin = (int) (30.0f * activity.getImageScale());
        lp.bottomMargin = (int) (140.0f * scaleRate);

        // When the QR reader is enabled, explainText lives inside buttonContainer, so the
        // container receives the margins.
        if (!activity.appConfig.isQrReaderEnabled()) {
            explainText.setLayoutParams(lp);
        } else {
            buttonContainer.setLayoutParams(lp);
        }

        int modeOffset = 0;
        // Non-regular modes push every stamp down by 9.3% of screen width, 100 px on a 1080 px
        // screen. buildLayout's 9.2% gives 99 px on the same screen.
        if (mode != null && mode.length() != 0 && !mode.equals("regular")) {
            modeOffset = (int) (activity.getScreenWidth() * 0.093);
        }

        topOffset = modeOffset;

    }


    /**
     * Uses the profile's current mode, which may be null; setLayoutPattern then asks stampData for
     * that mode's pattern.
     */
    private void applyCurrentLayout() {
        setLayoutPattern(RootActivityImpl.userProfile.getMode());
    }

    /**
     * Fills layoutPattern, stampCount, scale, the label offsets and the coordinate arrays for a
     * mode. A null or empty pattern falls back to "5×5". A non-empty pattern with no matching
     * branch below leaves every value from the previous call untouched.
     */
    private void setLayoutPattern(String mode) {
        // モードに応じてスタンプ座標、スケールや各種オフセットを設定
        layoutPattern = activity.stampData.getLayoutPattern(mode);
        // isEmpty and equals("") test the same condition.
        if (layoutPattern == null
                || layoutPattern.isEmpty()
                || layoutPattern.equals("")) {
            layoutPattern = "5×5";
            stampCount = 25;
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            scale = 0.5;

            xPositions = new double[] { 65, 191, 317, 443,
                    569};
            yPositions = new double[] { 152, 255, 359, 462,
                    566};
            return;
        }

        // Five columns by five rows, 25 slots.
        if (layoutPattern.equals("5×5")) {
            stampCount = 25;
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            scale = 0.5;

            xPositions = new double[] { 65, 191, 317, 443,
                    569};
            yPositions = new double[] { 152, 255, 359, 462,
                    566};
        } else if (layoutPattern.equals("3×1")) {
            // A float literal such as 1.05f widens to a double slightly below 1.05. That value
            // still differs from 1.0, so stamps are resized.
            stampCount = 3;
            scale = 1.05f;
            labelOffsetX = 0.55;
            labelOffsetY = 0.90;

            xPositions = new double[]{60, 270, 480};
            yPositions = new double[]{155};

        } else if (layoutPattern.equals("3×2")) {
            stampCount = 6;
            scale = 1.05f;
            labelOffsetX = 0.55;
            labelOffsetY = 0.90;
            xPositions = new double[]{60, 270, 480};
            yPositions = new double[]{155, 365};

        } else if (layoutPattern.equals("3×3")) {
            stampCount = 9;
            scale = 0.80f;
            baseOffset = 16.0;
            labelOffsetX = 0.55;
            labelOffsetY = 0.80;
            xPositions = new double[]{80, 291, 502};
            yPositions = new double[]{150, 305, 460};
        } else if (layoutPattern.equals("4×4")) {
            stampCount = 16;
            scale = 0.65f;
            labelOffsetX = 0.45;
            labelOffsetY = 0.85;
            xPositions = new double[]{66, 224, 383, 542};
            yPositions = new double[]{153, 290, 428, 565};

        } else if (layoutPattern.equals("5×2")) {
            // Ten slots on four columns and three rows. Slot 9 sits at column 9 % 4 = 1 (x 216)
            // and row 9 / 4 = 2 (y 472), which leaves the last two cells empty.
            stampCount = 10;
            scale = 0.75f;
            labelOffsetX = 0.45;
            labelOffsetY = 0.85;
            xPositions = new double[]{57, 216, 375, 534};
            yPositions = new double[]{152, 312, 472};
        } else if (layoutPattern.equals("5×8")) {
            // Taller five-column cards reuse the "5×5" columns and row spacing and add rows; the
            // slot count equals columns times rows.
            stampCount = 40;
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            scale = 0.5;
            xPositions = new double[]{65, 191, 317, 443, 569};
            yPositions = new double[]{152, 255, 359, 462, 566, 669,
                    773, 876};
        } else if (layoutPattern.equals("5×6")) {
            stampCount = 30;
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            scale = 0.5;
            xPositions = new double[]{65, 191, 317, 443, 569};
            yPositions = new double[]{152, 255, 359, 462, 566, 669};
        } else if (layoutPattern.equals("5×10")) {
            stampCount = 50;
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            scale = 0.5;
            xPositions = new double[]{65, 191, 317, 443, 569};
            yPositions = new double[]{152, 255, 359, 462, 566, 669, 773, 876, 980, 1084};
        } else if (layoutPattern.equals("5×20")) {
            // "5×20" extends the same columns to 20 rows and 100 slots, with its last row at 2118
            // units.
            stampCount = 100;
            labelOffsetX = 0.3;
            labelOffsetY = 0.75;
            scale = 0.5;
            xPositions = new double[]{65, 191, 317, 443, 569};
            yPositions = new double[]{152, 255, 359, 462, 566, 669, 773, 876, 980,
                    1084, 1187, 1290, 1394, 1500, 1603, 1706, 1809, 1912, 2015, 2118};
        } else if (layoutPattern.equals("4×3＋1")) {
            // Thirteen slots on a four-column grid: slots 0–11 fill three rows, and slot 12 alone
            // starts the fourth row at (65, 566).
            stampCount = 13;
            scale = 0.65f;
            labelOffsetX = 0.45;
            labelOffsetY = 0.85;
            xPositions = new double[]{65, 224, 383, 542};
            yPositions = new double[]{152, 290, 428, 566};
        }
    }

    /**
     * Finds the stamp-point position of the beacon named by the key's second segment, so
     * "beacon.7" looks for beacon id 7. A key without a dot gives -1, as does an id with no
     * matching beacon; the first matching beacon wins. A non-numeric id makes Integer.valueOf
     * throw NumberFormatException.
     */
    private int findStampPoint(String targetStampPath) {
        // スタンプパスからスタンプマスター座標を探す
        int stampPoint = -1;

        // スタンプ以外は対象外
        if (targetStampPath.indexOf(".") == -1) {
            return stampPoint;
        }

        int stampId = Integer.valueOf(targetStampPath.split("\\.")[1]);
        for (BeaconData.Beacon beacon : activity.beaconData.getBeacons()) {
            if (beacon.getBeaconId() == stampId) {
                stampPoint = beacon.getStampPoint().getPosition();
                break;
            }
        }

        return stampPoint;
    }

    /**
     * Called by stampView after an authorization attempt. Until the view has initialized, every
     * code gets an "initializing" notice instead. Only "0000" counts as success and sends
     * "nec_stamp_add" with serviceInit under "RESULT". "A001", "A002" and every other code show
     * the same authorization error alert.
     */
    @Override
    public void onAuthorizeResult(String code, boolean serviceInit) {
        String title = getActivity().getString(R.string.dialog_error_title);
        String message = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        String button = getActivity().getString(R.string.dialog_button_ok);

        // Checked first, so no result is acted on before initialize or onInitResult has reported
        // success.
        if (!necInitialized) {
            title = getActivity().getString(R.string.dialog_confirm_title);
            message = getActivity().getString(R.string.dialog_necstamp_initializing);
            activity.showAlert(title, message, button);
            return;
        }

        if (code.equals("A001")) {
            activity.showAlert(title, message, button);
        } else if (code.equals("A002")) {
            activity.showAlert(title, message, button);
        } else if (code.equals("0000")) {
            Bundle option = new Bundle();
            option.putBoolean("RESULT", serviceInit);
            sendEventWithArgs(fragmentTag, "nec_stamp_add", option);
        } else {
            activity.showAlert(title, message, button);
        }
    }

    /**
     * Overwrites the flag set from stampView.initialize with the asynchronous result. On failure,
     * the init-error string serves as both title and message.
     */
    @Override
    public void onInitResult(boolean success) {
        necInitialized = success;

        if (!necInitialized) {
            String title = getActivity().getString(R.string.dialog_necstamp_init_error);
            String message = getActivity().getString(R.string.dialog_necstamp_init_error);
            String button = getActivity().getString(R.string.dialog_button_ok);
            activity.showAlert(title, message, button);
        }
    }

    /**
     * Builds the static part of the card once: title image, zero-padded user id, explanation
     * image, explanation text (wrapped with a QR button when the QR reader is enabled) and
     * topOffset. It then sets up pull-to-refresh. Any exception inside the try is swallowed, so a
     * missing image leaves the views added so far and skips the rest. It relies on
     * setLayoutPattern having set layoutPattern, as onCreateView does.
     */
    private void buildLayout() {
        try {
            RootActivityImpl activity = (RootActivityImpl) getActivity();

            refreshLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.swipeRefreshLayout);
            FrameLayout layout = (FrameLayout) refreshLayout.findViewById(R.id.scrollView1).findViewById(R.id.stamp_frame);

            // lastMode keeps the raw profile value, which may be null, while the local mode
            // defaults to "regular" for image and text lookups.
            lastMode = RootActivityImpl.userProfile.getMode();
            String mode = RootActivityImpl.userProfile.getMode();
            if (mode == null || mode.isEmpty() || mode.length() == 0) {
                mode = "regular";
            }

            String fileName = activity.stampData.getTitleImageName(mode);
            int dpi = getActivity().getResources().getDisplayMetrics().densityDpi;
            final int screenWidthPx;
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Display.getSize needs API 13; older versions read getWidth.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                screenWidthPx = display.getWidth();
            } else {
                Point pt = new Point();
                display.getSize(pt);
                screenWidthPx = pt.x;
            }
            this.screenWidthPx = screenWidthPx;

            Bitmap titleBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
                    + fileName).getAbsolutePath());


            if (activity.getImageScale() != 1.0f) {
                titleBitmap = BitmapScaler.scale(titleBitmap, titleBitmap
                        .getWidth() * activity.getImageScale(), titleBitmap.getHeight()
                        * activity.getImageScale());
            }

            // タイトルの高さを説明文の位置計算に使う
            float titleHeight = titleBitmap.getHeight();
            float scaleRate = activity.getLayoutScale() * activity.getImageScale();

            if (titleImage == null) {
                titleImage = new ImageView(getActivity());
            }

            titleImage.setImageBitmap(titleBitmap);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER | Gravity.TOP;
            // The title is centered and sits 2.5% of screen width below the top.
            lp.topMargin = (int) (activity.getScreenWidth() * 0.025);
            titleImage.setLayoutParams(lp);

            layout.addView(titleImage);

            // ユーザID表記
            int USERNAME_X = 530;
            int USERNAME_Y = 45;
            // The user id is positioned in layout units. With scaleRate 1.5 it lands 795 px from
            // the left and 67 px from the top.
            int marginLeft = (int) ((double) USERNAME_X * scaleRate);
            int marginTop = (int) (USERNAME_Y * scaleRate);

            TextView user = new TextView(getActivity());
            // Zero-padded to seven digits, so user id 42 shows as "0000042".
            user.setText(String.format("%1$07d", RootActivityImpl.userProfile.getUserId()));
            user.setTextColor(Color.BLACK);
            user.setTextSize(16f * activity.getImageScale() / activity.fontScale);

            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;

            lp.leftMargin = marginLeft;
            lp.topMargin = marginTop;

            user.setLayoutParams(lp);
            layout.addView(user);

            int TITLE_OFFSET = (int) (activity.getScreenWidth() * 0.06);
            int EXPLAIN_PADDING = (int) (activity.getScreenWidth() * 0.036);
            int EXPLAIN_MARGIN = (int) (activity.getScreenWidth() * 0.03);
            // When rank-up is enabled in the app config, the rank-up explanation image replaces
            // the plain one.
            Bitmap explainImageBitmap = BitmapFactory.decodeFile(
                    (activity.appConfig.isRankUpEnabled()) ?
                            new File(AppPreferences.getInstance(
                                    activity.getApplicationContext()
                            ).getUrlCommon() + "stamp/stamp_explain_rankup.png").getAbsolutePath() :
                            new File(AppPreferences.getInstance(
                                    activity.getApplicationContext()
                            ).getUrlCommon() + "stamp/stamp_explain.png").getAbsolutePath()
            );


            if (activity.getImageScale() != 1.0f) {
                explainImageBitmap = BitmapScaler.scale(explainImageBitmap, explainImageBitmap
                        .getWidth() * activity.getImageScale(), explainImageBitmap.getHeight()
                        * activity.getImageScale());
            }

            explainImage = new ImageView(getActivity());
            explainImage.setImageBitmap(explainImageBitmap);
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            // The explanation image sits the title height plus 6% of screen width below the top of
            // the frame.
            lp.topMargin = TITLE_OFFSET + (int) (titleHeight);
            explainImage.setLayoutParams(lp);

            layout.addView(explainImage);

            int textPaddingOffset = (int) (activity.getScreenWidth() * 0.036);
            int textMarginOffset = (int) (activity.getScreenWidth() * 0.03);


            if (explainText == null) {
                explainText = new TextView(getActivity());
            }

            // Decoded only to read the height of the drawable that becomes explainText's
            // background.
            Bitmap explainTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stamp_explain);

            explainText.setBackgroundResource(R.drawable.stamp_explain);

            explainText.setText(activity.stampData.getExplainText(RootActivityImpl.userProfile.getMode()));
            explainText.setTextColor(Color.RED);

            // Unlike the stamp labels, this size is not divided by fontScale.
            explainText.setTextSize(16 * activity.getImageScale());

            explainText.setPadding(textPaddingOffset, textPaddingOffset, textPaddingOffset, textPaddingOffset);

            lp = new FrameLayout.LayoutParams(
                    (int) (activity.getScreenWidth() * 0.901), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER;

            // モードに応じて値は変わる

            if (dpi == 560) {
                // Device-specific corrections to the title height used below: +20 at 560 dpi, +13
                // at 768 px width and −10 at 480 px width. These add up when more than one
                // applies.
                titleHeight = titleHeight + 20;
            }

            if (screenWidthPx == 768) {
                titleHeight = titleHeight + 13;
            }

            if (screenWidthPx == 480) {
                titleHeight = titleHeight - 10;
            }

            // topMargin is (title height + background drawable height + padding + margin) times a
            // pattern factor. On a 1080 px screen at a density other than 420 dpi, with a 200 px
            // title and a 100 px drawable, padding is 38 and margin 32, so "3×1" gives 370 × 1.107
            // = 409.
            if (layoutPattern.equals("3×1")) {
                lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                        + textPaddingOffset + textMarginOffset)
                        * 1.107);
                // A 1080 px screen at 420 dpi uses a larger factor for each pattern.
                if (screenWidthPx == 1080 && activity.densityDpi == 420) {
                    lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                            + textPaddingOffset + textMarginOffset)
                            * 1.147);
                }
            } else if (layoutPattern.equals("3×1") ||
                    layoutPattern.equals("3×2") ||
                    layoutPattern.equals("3×3") ||
                    layoutPattern.equals("5×2")) {
                // Used for "3×2", "3×3" and "5×2".
                lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                        + textPaddingOffset + textMarginOffset)
                        * 1.067);
                if (screenWidthPx == 1080 && activity.densityDpi == 420) {
                    lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                            + textPaddingOffset + textMarginOffset)
                            * 1.107);
                }
            } else if (layoutPattern.equals("4×4") ||
                    layoutPattern.equals("4×3＋1") ||
                    layoutPattern.equals("5×5") ||
                    layoutPattern.equals("5×6")) {
                lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                        + textPaddingOffset + textMarginOffset)
                        * 1.06);
                if (screenWidthPx == 1080 && activity.densityDpi == 420) {
                    lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                            + textPaddingOffset + textMarginOffset)
                            * 1.11);
                }
            } else if (layoutPattern.equals("5×8")) {
                lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                        + textPaddingOffset + textMarginOffset)
                        * 1.046);
                if (screenWidthPx == 1080 && activity.densityDpi == 420) {
                    lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                            + textPaddingOffset + textMarginOffset)
                            * 1.096);
                }
            } else if (layoutPattern.equals("5×20")) {
                lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                        + textPaddingOffset + textMarginOffset)
                        * 1.041);
                if (screenWidthPx == 1080 && activity.densityDpi == 420) {
                    lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                            + textPaddingOffset + textMarginOffset)
                            * 1.091);
                }
            } else {
                // "5×10" and any pattern not named above share the "5×20" factors.
                lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                        + textPaddingOffset + textMarginOffset)
                        * 1.041);
                if (screenWidthPx == 1080 && activity.densityDpi == 420) {
                    lp.topMargin = (int) ((titleHeight + explainTopBitmap.getHeight()
                            + textPaddingOffset + textMarginOffset)
                            * 1.091);
                }
            }
            lp.leftMargin = (int) (30.0f * activity.getImageScale());
            lp.rightMargin = (int) (30.0f * activity.getImageScale());
            lp.bottomMargin = (int) (140.0f * scaleRate);

            // Without the QR reader, the explanation text goes straight into the frame. With it, a
            // vertical LinearLayout stacks the text above the QR button and takes the margins.
            if (!activity.appConfig.isQrReaderEnabled()) {
                explainText.setLayoutParams(lp);
                layout.addView(explainText);
            } else {
                buttonContainer = new LinearLayout(getActivity());
                buttonContainer.setOrientation(LinearLayout.VERTICAL);
                buttonContainer.setLayoutParams(lp);
                buttonContainer.addView(explainText);

                qrButton = new ImageButton(getActivity());
                Bitmap qrBitmap = BitmapFactory.decodeFile(new File(AppPreferences.getInstance(
                        activity.getApplicationContext()
                ).getUrlCommon() + "qr/qrcode_reader_btn.png").getAbsolutePath());

                if (activity.getImageScale() != 1.0f) {
                    qrBitmap = BitmapScaler.scale(qrBitmap, qrBitmap
                            .getWidth() * activity.getImageScale(), qrBitmap.getHeight()
                            * activity.getImageScale());
                }
                qrButton.setImageBitmap(qrBitmap);
                qrButton.setBackground(null);
                qrButton.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
                qrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the button asks the fragment listener to navigate with
                        // "move_qrcode".
                        fragmentListener.onNavigate(fragmentTag, "move_qrcode", null);
                    }
                });

                lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.TOP | Gravity.CENTER;
                // The gap above the button equals the text padding plus margin, 70 px on a 1080 px
                // screen.
                lp.topMargin = EXPLAIN_PADDING + EXPLAIN_MARGIN;
                lp.leftMargin = (int) (30.0f * activity.getImageScale());
                lp.rightMargin = (int) (30.0f * activity.getImageScale());
                qrButton.setLayoutParams(lp);

                buttonContainer.addView(qrButton);

                layout.addView(buttonContainer);
            }

            String nonRegularMode = null;
            if (mode != null && mode.length() != 0 && !mode.equals("regular")) {
                nonRegularMode = mode;
            }

            int modeOffset = 0;
            // In a non-regular mode, stamps start 9.2% of screen width lower; "regular" and empty
            // modes give 0.
            if (nonRegularMode != null && nonRegularMode.length() != 0 && !nonRegularMode.equals("regular")) {
                modeOffset = (int) (activity.getScreenWidth() * 0.092);
            }

            topOffset = modeOffset;
        } catch (Exception e) {
        }

        // The refresh control starts disabled. run() re-enables it once stamps are placed without
        // a completion animation.
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(false);
        // A pull waits 2 s, sends "STAMP_REQUEST" for the current user through the activity's
        // apiManager, and starts another run() pass to redraw the card.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        String param = "users_id=" + RootActivityImpl.userProfile.getUserId();

                        activity.apiManager
                                .request("STAMP_REQUEST",
                                        activity, param, null);

                        activity.setCurrentScreen("stamp");

                        new Thread(StampFragment.this).start();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Layout pass started from onCreateView and from pull-to-refresh. It waits 400 ms on the
     * background thread, then does all view work in a Runnable posted to the main looper. An
     * interrupted sleep is swallowed, and nothing is posted.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Once the card has been left, the pass waits for onCreateView to start it
                    // again when the card is shown.
                    if (getActivity() == null) {
                        return;
                    }
                    if (refreshLayout != null) {
                        // The refresh control stays disabled while stamps are placed.
                        refreshLayout.setEnabled(false);
                    }

                    activity.showLoading(false);

                    // A first pass builds the layout; later passes either switch mode or only
                    // refresh the explanation text.
                    if (explainText != null && titleImage != null) {
                        if (!isModeCurrent()) {
                            lastMode = RootActivityImpl.userProfile.getMode();

                            // Clearing must come before changeMode, because clearStamps uses the
                            // old pattern's stampCount to find the views to remove.
                            clearStamps();

                            changeMode(RootActivityImpl.userProfile.getMode());
                        } else {
                            // モードが同じならラベルだけ更新
                            explainText.setText(activity.stampData.getExplainText(RootActivityImpl.userProfile.getMode()));
                        }
                    } else {
                        buildLayout();
                    }

                    activity.showLoading(false);

                    if (getActivity().getString(R.string.ga_stamp) != null) {
                        activity.sendScreenView(getActivity().getString(R.string.ga_stamp));
                    }

                    int userStampNum = activity.stampData.getStampCount();

                    // Synced here so that a later reloadWithMode(false) adds only stamps that
                    // arrive after this pass.
                    loadedCount = userStampNum;
                    int savedStampCount = activity.userProfile.getSavedStampCount();

                    boolean animationPlayed = false;
                    // Only slots without a "STAMP_i" view are placed, so a repeated pass adds
                    // nothing twice. Example: with 25 slots, 5 stamps and 3 saved, slots 0–2 are
                    // placed without animation and slots 3–4 ask for one. Neither is slot 24, so
                    // no animation starts and refresh is re-enabled.
                    for (int i = 0; i < userStampNum; i++) {
                        ImageView placedStamp = (ImageView) rootLayout
                                .findViewWithTag("STAMP_"
                                        + String.valueOf(i));
                        if (placedStamp == null) {
                            // Stamps beyond the card's slots are not placed.
                            if (i >= stampCount) {
                                break;
                            }

                            // 現在配置されているタグと比較して、
                            // 足りないものは新規に配置する

                            if (i == stampCount - 1) {
                                // 最後の１枚は必ずアニメーションさせる
                                animationPlayed = addStamp(i, true);
                            } else {
                                // Stamps at or beyond the saved count are new since the last save,
                                // so they ask for the add animation.
                                if (i >= savedStampCount) {
                                    animationPlayed = addStamp(i, true);
                                } else {
                                    animationPlayed = addStamp(i, false);
                                }

                            }
                        }
                    }

                    // アニメーションが再生されなかったら更新を有効にする
                    if (!animationPlayed) {
                        if (refreshLayout != null) {
                            refreshLayout.setEnabled(true);
                        }
                    }

                    // 更新中の表示を止める
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        // Stops the refresh spinner that a pull started.
                        refreshLayout.setRefreshing(false);
                    }

                    if (activity != null
                            && activity.titleBar != null) {
                        // The title bar is enabled only when it exists.
                        activity.setTitleBarEnabled(true);
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        // Stops EchossManager's automatic retry when initialization has not yet succeeded. The
        // stamp-screen flag is cleared after the superclass call.
        if (!echossInitialized) {
            EchossManager.stopEchossLibAutoRetry();
        }
        super.onPause();

        if (activity != null) {
            activity.isStampScreen = false;
        }
    }

    /**
     * Each resume resets the activity's screen state, marks the stamp screen, sets up the title
     * bar and tab bar, and starts EchossManager when stamping is enabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {

            activity.resetScreen();

            activity.isStampScreen = true;


            activity.setCurrentScreen("stamp");

            activity.screenType = 2;

            if (activity.titleBar != null) {
                // A negative leftButtonType falls back to the title bar's default image and type
                // for slot 0. A negative rightButtonType hides and disables button 2.
                if (leftButtonType >= 0) {
                    activity.titleBar.setButtonImage(leftButtonType, 0);
                    activity.titleBar.setButtonType(leftButtonType, 0);
                } else {
                    activity.titleBar.setDefaultImage(0);
                    activity.titleBar.setDefaultType(0);
                }

                if (rightButtonType >= 0) {
                    activity.titleBar.setButtonImage(rightButtonType, 1);
                    activity.titleBar.setButtonType(rightButtonType, 1);
                } else {
                    activity.titleBar.hideButton(2);
                    activity.titleBar.disableButton(2);
                }
            }

            if (activity.tabBar != null) {
                // The tab is selected by the id "STAMP,".
                activity.selectTab("STAMP,", null);
                activity.setTabBarVisible(true);
            }

            // EchossSDKを起動
            if (activity.appConfig.isNecStampEnabled()) {
                // From API 23, READ_PHONE_STATE is a runtime permission, and EchossManager is
                // started only after it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] PERMISSIONS = {
                            Manifest.permission.READ_PHONE_STATE
                    };

                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // With a rationale to show or without, the request is sent once for
                        // each start, since each answer resumes this fragment again; onStart
                        // clears the flag.
                        if (!permissionRequested) {
                            permissionRequested = true;
                            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1002);
                        }
                        // Without the permission, initialization is skipped; it runs on a later
                        // resume once the permission is granted.
                        return;
                    }
                }
                // initEchoss does nothing once echossInitialized is true.
                initEchoss();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resetting the flag lets each start ask for the permission again.
        permissionRequested = false;
    }

    /**
     * Set from stampView.initialize and from onInitResult; onAuthorizeResult acts on a code only
     * when this is true.
     */
    private boolean necInitialized = false;
    /**
     * Set to true only in EchossManager's OnInit callback. It gates initEchoss and the retry stop
     * in onPause.
     */
    private boolean echossInitialized = false;
    /**
     * Limits the permission request to one per start.
     */
    private boolean permissionRequested = false;

    /**
     * Starts EchossManager with the license key from the app config. Success sets
     * echossInitialized; failure shows a short toast with the SDK's code and message.
     */
    private void initEchoss() {
        if (!echossInitialized) {
            EchossManager.initEchossLibAutoRetry(
                    getActivity(),
                    RootActivityImpl.appConfig.getEchossLicenseKey(),
                    false,
                    false,
                    new EchossManager.OnEchossManagerListener() {
                        @Override
                        public void OnInit(String result, String reason) {
                            echossInitialized = true;
                        }

                        @Override
                        public void OnInitError(String errorCode, String errorMessage) {
                            // The toast uses getActivity(), so it needs the fragment to still be
                            // attached when the error arrives.
                            Toast.makeText(getActivity(), "Failed EchosSDK Initialization!\n[" + errorCode + "] " + errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    },
                    3 * 1000
            );
        }
    }
}
