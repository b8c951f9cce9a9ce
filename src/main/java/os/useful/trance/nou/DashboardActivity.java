/*
 * Base screen for dashboard activities that subclasses configure through two flags: one hides the
 * action bar, the other shows a content ad in the contentAdLayout view. While the action bar stays
 * visible, creation finds this activity's position among getActivityNames() by matching its full
 * class name. The options menu adds a share item handled here and passes other items to
 * MenuHandler, then to the superclass. The remaining lifecycle overrides only call through to the
 * superclass.
 */
package os.useful.trance.nou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    int selectedIndex = -1;

    private ImageView backgroundImage;

    protected abstract boolean hidesActionBar();

    protected abstract boolean showsContentAd();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // selectedIndex starts at -1, so the search runs only if nothing has set it before
            // onCreate.
            if (selectedIndex == -1) {
                String[] activityNames = getActivityNames();
                String activityName = getClass().getName();
                String activityPrefix = getPackageName() + ".";
                selectedIndex = -1;
                // Entries are compared after adding the package name and a dot; with package
                // os.useful.trance.nou, an entry "Home" matches class os.useful.trance.nou.Home.
                // If no entry matches, selectedIndex stays -1.
                for (int i = 0, count = activityNames.length; i < count; i++) {
                    if (activityName.equals(activityPrefix + activityNames[i])) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }
        if (showsContentAd()) {
            AdHelper.showContentAd(this, this.findViewById(R.id.contentAdLayout));
        }
        AdHelper.onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code after inflation, so it is present even when the inflater
        // is null; SHOW_AS_ACTION_ALWAYS keeps it in the action bar instead of the overflow menu.
        MenuItem shareMenuItem = menu.add(0,
                R.id.share,
                0,
                R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to MenuHandler first, and the superclass sees them only if MenuHandler
        // returns false; share always consumes the event.
        if (item.getItemId() != R.id.share) {
            return MenuHandler.onOptionsItemSelected(this, item)
                    || super.onOptionsItemSelected(item);
        } else {
            Intent shareIntent = ShareIntents.createShareIntent(this);
            startActivity(shareIntent);
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
