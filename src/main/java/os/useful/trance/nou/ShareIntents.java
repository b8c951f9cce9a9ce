package os.useful.trance.nou;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for sharing the app.
 */
public final class ShareIntents {

    private ShareIntents() {
    }

    /**
     * A chooser for sending the app's name and package as plain text.
     */
    public static Intent createShareIntent(Context context) {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.share_text, appName, context.getPackageName()));
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
