/*
 * Draws a horizontal row of small square buttons that act as page dots and tracks which one is
 * selected. Each added button gets a 1-based id equal to its position in the row. A tap, or a call
 * to setSelectedControl, stores that id in selectedIndex and then re-tints every button through
 * updateButtonStyles. The colour setters also restyle at once, and a tap is reported to the
 * registered listener.
 */
package jp.gartador.ujinomori.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.gartador.ujinomori.R;

public class PageControl extends LinearLayout {

    /**
     * Buttons in the order they were added; a button's position in this list plus one equals its
     * id.
     */
    private ArrayList<Button> buttons = new ArrayList<Button>();

    private int pageControlColor = Color.WHITE;
    private int selectedColor = Color.DKGRAY;
    /**
     * Holds a 1-based button id, not a page index; starting at 1 means the first button added
     * shows as selected.
     */
    private int selectedIndex = 1;
    private Context context;

    public PageControl(Context context) {

        super(context);
        this.context = context;
        this.setOrientation(HORIZONTAL);
    }

    /**
     * Re-tints every button: loads the pagecontrol_border layer list and rounds its controller
     * layer. It tints that layer with selectedColor when the button's id equals selectedIndex, and
     * with pageControlColor otherwise, then sets it as the background. With only one button, that
     * button is drawn as selected whatever selectedIndex holds.
     */
    private void updateButtonStyles(){
        try {
            for (Button button : buttons) {
                LayerDrawable layerDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.pagecontrol_border);
                Drawable drawable = layerDrawable.findDrawableByLayerId(R.id.controller);
                ((GradientDrawable) drawable).setCornerRadius(30);
                if (button.getId() == selectedIndex || buttons.size() == 1) {
                    drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    layerDrawable.setDrawableByLayerId(R.id.controller, drawable);
                    layerDrawable.invalidateSelf();

                    // setBackground exists only from API 16 (Jelly Bean), so older devices use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        button.setBackgroundDrawable(layerDrawable);
                    } else {
                        button.setBackground(layerDrawable);
                    }
                } else {
                    drawable.setColorFilter(pageControlColor, PorterDuff.Mode.SRC_IN);
                    layerDrawable.setDrawableByLayerId(R.id.controller, drawable);
                    layerDrawable.invalidateSelf();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        button.setBackgroundDrawable(layerDrawable);
                    } else {
                        button.setBackground(layerDrawable);
                    }
                }
            }
        }catch (Exception ex){}
    }

    public void addDefaultPageButton(){
        addPageButton(8,2);
    }

    /**
     * Appends one button with its size and margin given in dp, then restyles all buttons so the
     * new one gets its tint at once.
     */
    public void addPageButton(int size,int Padding){
        Button button = new Button(context);
        button.setBackgroundColor(Color.BLACK);
        button.setBackgroundResource(R.drawable.pagecontrol_border);

        // The id is taken before the button is added to the list, so the first button gets 1, the
        // second 2, and so on.
        button.setId(buttons.size()+1);
        button.setTag(buttons.size()+1);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button)v;
                // selectedIndex must change before restyling so that the tapped button is the one
                // tinted as selected.
                selectedIndex = button.getId();
                updateButtonStyles();
                // The listener, when one has been set, gets the 1-based id.
                if (pageListener != null) {
                    pageListener.onPageSelected(selectedIndex);
                }
            }
        });
        // Converts dp to pixels with the screen density. At density 2.0 the default 8dp becomes
        // 16px and the 2dp margin becomes 4px; the cast drops any fraction.
        int pixel = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                size,
                this.context.getResources().getDisplayMetrics()
        );
        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                Padding,
                this.context.getResources().getDisplayMetrics()
        );
        LayoutParams lp = new LayoutParams(pixel, pixel);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(lp);
        buttons.add(button);
        addView(button);

        updateButtonStyles();
    }

    // start of page controller selected listner
    public static interface OnPageSelectedListener {
        public void onPageSelected(int position);
    }

    private OnPageSelectedListener pageListener;

    public void setOnPageControlGuidListener(OnPageSelectedListener onPageSelected) {
        this.pageListener = onPageSelected;
    }
    // end of page controller selected listner

    public void setPageControlColor(int color){
        pageControlColor = color;
        updateButtonStyles();
    }

    public void setPageControlSelectedColor(int color){
        selectedColor = color;
        updateButtonStyles();
    }

    /**
     * Takes a 0-based page index and stores it 1-based to match the button ids, so passing 0
     * selects id 1. An index past the last button matches no id, so no button shows as selected
     * unless there is only one.
     */
    public void setSelectedControl(int pageControl){
        selectedIndex = pageControl + 1;
        updateButtonStyles();
    }

}
