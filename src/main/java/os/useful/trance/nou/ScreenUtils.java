package os.useful.trance.nou;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries used to size grids.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True when the device's screen size class is large or extra large.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
