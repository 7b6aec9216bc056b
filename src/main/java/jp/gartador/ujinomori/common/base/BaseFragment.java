package jp.gartador.ujinomori.common.base;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of screens that report to their host through a FragmentListener: navigation requests
 * and events. The title bar button types stay -1 unless a screen sets them.
 */
public class BaseFragment extends Fragment {

    /**
     * The host activity must implement this; onAttach casts to it.
     */
    public interface FragmentListener {
        void onNavigate(String tag, String name, Bundle args);

        void onFragmentEvent(String tag, String event, Bundle args);
    }

    protected String fragmentTag;
    protected FragmentListener fragmentListener;
    /**
     * -1 means the screen has not set a button type.
     */
    protected int leftButtonType = -1;
    protected int rightButtonType = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement FragmentListener makes this throw
        // ClassCastException.
        fragmentListener = (FragmentListener) context;
    }

    protected void sendEvent(String tag, String event) {
        // Events sent this way reach the listener with null args.
        fragmentListener.onFragmentEvent(tag, event, null);
    }

    protected void sendEventWithArgs(String tag, String event, Bundle args) {
        fragmentListener.onFragmentEvent(tag, event, args);
    }
}
