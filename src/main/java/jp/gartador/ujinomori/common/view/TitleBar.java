package jp.gartador.ujinomori.common.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.gartador.ujinomori.R;

/**
 * The header: a title between a left and a right image button. The set calls number the buttons
 * by position, 0 left and 1 right; hideButton and disableButton count them from 1, left first.
 * A button's type and image are indexes into the same list: 0 menu, 1 back, 2 home.
 */
public class TitleBar {
    /**
     * Both a button's type and its image index this list. An index outside 0 to 2 throws when an
     * image is set.
     */
    private static final int[] BUTTON_IMAGES = {
            R.drawable.header_button_0, R.drawable.header_button_1, R.drawable.header_button_2};

    private final View bar;
    private final TextView title;
    private final ImageButton[] buttons;

    public TitleBar(View bar) {
        this.bar = bar;
        title = (TextView) bar.findViewById(R.id.title_text);
        buttons = new ImageButton[]{
                (ImageButton) bar.findViewById(R.id.title_left), (ImageButton) bar.findViewById(R.id.title_right)};
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    /** A disabled bar is shown dimmed. */
    public void setEnabled(boolean enabled) {
        bar.setEnabled(enabled);
        bar.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setButtonImage(int image, int position) {
        buttons[position].setImageResource(BUTTON_IMAGES[image]);
        // Setting an image also shows the button again after hideButton.
        buttons[position].setVisibility(View.VISIBLE);
    }

    public void setButtonType(int type, int position) {
        buttons[position].setTag(type);
        // Setting a type also re-enables the button after disableButton.
        buttons[position].setEnabled(true);
    }

    public void setDefaultImage(int position) {
        setButtonImage(0, position);
    }

    public void setDefaultType(int position) {
        setButtonType(0, position);
    }

    public void hideButton(int button) {
        // Counts from 1, so hideButton(1) hides the left button. INVISIBLE keeps its space, so the
        // title doesn't shift.
        buttons[button - 1].setVisibility(View.INVISIBLE);
    }

    public void disableButton(int button) {
        buttons[button - 1].setEnabled(false);
    }
}
