package os.useful.trance.nou;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers: each one reports whether its provider is enabled, loaded
 * and ready to show an interstitial.
 */
public abstract class InterstitialHelperBase {

    /**
     * Name of the ad provider behind this helper.
     */
    public String getProviderName() {
        return "none";
    }

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isReady(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void onDestroy();

    protected abstract int getRequestCode();
}
