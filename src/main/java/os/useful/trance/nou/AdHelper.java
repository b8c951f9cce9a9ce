package os.useful.trance.nou;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.AdNetwork;

/**
 * Places content ads into screens and keeps the app's interstitial helper.
 */
public final class AdHelper {

    private static final InterstitialHelperBase interstitialHelper = new AppBrainInterstitialHelper();

    private AdHelper() {
    }

    /**
     * Puts a content ad into the given layout; a missing layout shows nothing.
     */
    public static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.addView(AdNetwork.createContentAdView(activity));
        }
    }

    /**
     * Offers an interstitial when the helper is enabled and has one loaded.
     */
    public static void onActivityCreated() {
        if (interstitialHelper.isEnabled() && interstitialHelper.isLoaded()) {
            AdNetwork.showInterstitial(interstitialHelper.getRequestCode());
        }
    }
}
