package jp.gartador.ujinomori.fragment.necstamp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.stamp12cm.echosdk.EchossLayout;

/**
 * The NEC stamp area over the stamp card. It reports the authorisation of each stamp pressed on it,
 * and a failed start, to its StampListener.
 */
public class NECStampView extends EchossLayout {

    public interface StampListener {
        void onAuthorizeResult(String code, boolean serviceInit);

        void onInitResult(boolean success);
    }

    private StampListener listener;

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEchossEnabled(boolean enabled) {
        setEnabled(enabled);
        // A disabled stamp area also takes up no space.
        setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Ready once the view is enabled and init has given it the display metrics; when it is not,
     * the listener hears onInitResult(false).
     */
    public boolean initialize(Activity activity, StampListener listener) {
        // The listener is stored first, so a failed start can be reported to it.
        this.listener = listener;
        // metrics is the layout's own field, filled by its init.
        boolean ready = activity != null && isEnabled() && metrics != null;
        if (!ready) {
            // Called before returning false. The listener never hears onInitResult(true) from
            // here.
            listener.onInitResult(false);
        }
        return ready;
    }

    @Override
    protected void onStampAuthorized(String code) {
        // Authorisations arriving before initialize are dropped.
        if (listener != null) {
            // serviceInit is always false from this view.
            listener.onAuthorizeResult(code, false);
        }
    }
}
