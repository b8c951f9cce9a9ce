package os.useful.trance.nou;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu items shared by the app's screens.
 */
public final class MenuHandler {

    private MenuHandler() {
    }

    /**
     * Home closes the screen. Returns true only for an item handled here.
     */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
