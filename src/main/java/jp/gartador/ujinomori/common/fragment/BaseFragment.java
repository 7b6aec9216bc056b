package jp.gartador.ujinomori.common.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of screens that hand the next step to their host's Navigator.
 */
public class BaseFragment extends Fragment {

    public interface Navigator {
        void replaceFragment(String tag, String name, Bundle args);
    }

    protected String TAG;
    protected Navigator navigator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Navigator, or this cast throws.
        navigator = (Navigator) context;
    }
}
