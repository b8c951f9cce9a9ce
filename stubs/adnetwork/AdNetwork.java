// Stand-in for the ad network's SDK, which is not rebuilt here: it serves no ads, only a plain
// placeholder view that shows the word "Ad", and shows no interstitials.
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdNetwork {

    private AdNetwork() {
    }

    /**
     * A placeholder content ad: the word "Ad" on a grey band.
     */
    public static View createContentAdView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return view;
    }

    /**
     * Would show an interstitial; the stand-in only logs the request.
     */
    public static void showInterstitial(int requestCode) {
        Log.i("AdNetwork", "interstitial requested, code " + requestCode);
    }
}
