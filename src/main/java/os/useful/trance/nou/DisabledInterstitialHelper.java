/*
 * Interstitial helper whose enabled, loaded, ready and can-show checks each return false, with an
 * empty destroy hook. Unlike the appbrain helper, it does not override getProviderName.
 */
package os.useful.trance.nou;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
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
