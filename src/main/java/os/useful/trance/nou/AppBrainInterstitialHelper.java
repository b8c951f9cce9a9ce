/*
 * Interstitial helper for the provider named appbrain. Its enabled, loaded, ready and can-show
 * checks each return false, and its destroy hook does nothing.
 */
package os.useful.trance.nou;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void onDestroy() {
    }

    @Override
    protected final int getRequestCode() {
        // Uses the shared default request code from AdConstants.
        return AdConstants.DEFAULT_REQUEST_CODE;
    }
}
