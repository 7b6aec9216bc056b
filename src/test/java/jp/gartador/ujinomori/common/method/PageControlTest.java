/*
 * Exercises PageControl, whose child buttons are looked up by ids counted from 1, and the
 * PagerAdapter in the same package. pageControl adds default buttons and then sets the page and
 * selected colours. assertTints reads the controller layer of each button's LayerDrawable
 * background and expects the selected colour on exactly one id. Bare supplies only getCount and
 * isViewFromObject, so the tests can show which adapter calls throw, which return defaults, and
 * that the ViewGroup calls reach View overrides.
 */
package jp.gartador.ujinomori.common.method;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.ujinomori.R;

import static org.junit.Assert.*;

/** PageControl's buttons and PagerAdapter's defaults and forwarding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageControlTest {
    /** A subclass overriding only what PagerAdapter requires. */
    private static class Bare extends PagerAdapter {
        public int getCount() {
            return 0;
        }

        public boolean isViewFromObject(View view, Object o) {
            return false;
        }
    }

    private static PageControl pageControl(int buttons) {
        // Colours are set after every button exists; the first test shows that a later colour
        // change also restyles buttons already added.
        PageControl control = new PageControl(RuntimeEnvironment.getApplication());
        for (int i = 0; i < buttons; i++) {
            control.addDefaultPageButton();
        }
        control.setPageControlColor(Color.LTGRAY);
        control.setPageControlSelectedColor(Color.DKGRAY);
        return control;
    }

    /** The "controller" layer of button selectedId has the selected colour, the others the page colour. */
    private static void assertTints(PageControl control, int selectedId, int selected, int page) {
        for (int id = 1; id <= control.getChildCount(); id++) {
            // The cast requires each button background to be a LayerDrawable with a layer of id
            // controller; PorterDuffColorFilter equality compares colour and mode, so SRC_IN must
            // match too.
            LayerDrawable background = (LayerDrawable) control.findViewById(id).getBackground();
            assertEquals(new PorterDuffColorFilter(id == selectedId ? selected : page, PorterDuff.Mode.SRC_IN),
                    background.findDrawableByLayerId(R.id.controller).getColorFilter());
        }
    }

    @Test
    public void clickSelectsButtonTellsListenerAndColoursRestyle() {
        PageControl control = pageControl(3);
        // Clicking button 3 before any listener is set still selects it; the listener added
        // afterwards hears only the click on button 2.
        control.findViewById(3).performClick();
        assertTints(control, 3, Color.DKGRAY, Color.LTGRAY);
        List<Integer> told = new ArrayList<>();
        control.setOnPageControlGuidListener(told::add);
        control.findViewById(2).performClick();
        assertEquals(List.of(2), told);
        assertTints(control, 2, Color.DKGRAY, Color.LTGRAY);
        // Index 0 selects button id 1, so setSelectedControl takes an index one below the button
        // ids.
        control.setSelectedControl(0);
        assertTints(control, 1, Color.DKGRAY, Color.LTGRAY);
        // Changing either colour restyles the buttons at once and keeps the current selection.
        control.setPageControlColor(Color.BLUE);
        assertTints(control, 1, Color.DKGRAY, Color.BLUE);
        control.setPageControlSelectedColor(Color.RED);
        assertTints(control, 1, Color.RED, Color.BLUE);
    }

    @Test
    public void singleButtonAlwaysSelected() {
        PageControl control = pageControl(1);
        // With a single button, index 2 leaves that button as the one marked.
        control.setSelectedControl(2);
        assertTints(control, 1, Color.DKGRAY, Color.LTGRAY);
    }

    @Test
    public void viewGroupCallsReachViewOverrides() {
        List<String> calls = new ArrayList<>();
        // Each override records its call with the container's tag and arguments, so the list shows
        // both order and values.
        PagerAdapter adapter = new Bare() {
            public void startUpdate(View c) {
                calls.add("start " + c.getTag());
            }

            public Object instantiateItem(View c, int p) {
                calls.add("instantiate " + c.getTag() + " " + p);
                return "page";
            }

            public void setPrimaryItem(View c, int p, Object o) {
                calls.add("primary " + c.getTag() + " " + p + " " + o);
            }

            public void destroyItem(View c, int p, Object o) {
                calls.add("destroy " + c.getTag() + " " + p + " " + o);
            }

            public void finishUpdate(View c) {
                calls.add("finish " + c.getTag());
            }
        };
        ViewGroup group = new FrameLayout(RuntimeEnvironment.getApplication());
        group.setTag("g");
        // The arguments are typed as ViewGroup, so the ViewGroup overloads are called; the View
        // overrides recording them shows those overloads forward their arguments unchanged.
        adapter.startUpdate(group);
        assertEquals("page", adapter.instantiateItem(group, 1));
        adapter.setPrimaryItem(group, 1, "page");
        adapter.destroyItem(group, 2, "old");
        adapter.finishUpdate(group);
        assertEquals(List.of("start g", "instantiate g 1", "primary g 1 page", "destroy g 2 old", "finish g"), calls);
    }

    @Test
    public void baseAdapterRequiresItemOverridesAndHasDefaults() {
        PagerAdapter adapter = new Bare();
        ViewGroup group = new FrameLayout(RuntimeEnvironment.getApplication());
        // Without overrides, instantiateItem and destroyItem throw UnsupportedOperationException;
        // the page width defaults to 1, getItemPosition to -1 and saveState to null.
        assertThrows(UnsupportedOperationException.class, () -> adapter.instantiateItem(group, 0));
        assertThrows(UnsupportedOperationException.class, () -> adapter.destroyItem(group, 0, "page"));
        assertEquals(1f, adapter.getPageWidth(0), 0f);
        assertEquals(-1, adapter.getItemPosition("page"));
        assertNull(adapter.saveState());
    }
}
