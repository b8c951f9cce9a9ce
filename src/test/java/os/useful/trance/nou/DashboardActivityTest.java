/*
 * Checks DashboardActivity behaviour through MainDashboardActivity and a subclass that overrides
 * hidesActionBar and showsContentAd. The tests look at whether the action bar shows, the value of
 * selectedIndex, whether an ad view fills contentAdLayout, the share action and its chooser
 * intent, and how other options items are handled. They also check that both interstitial helper
 * classes report themselves disabled, not loaded and unable to show.
 */
package os.useful.trance.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Flips both hooks so the test can expect a hidden bar, selectedIndex -1 and an empty ad
     * layout.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean hidesActionBar() {
            return true;
        }

        @Override
        protected boolean showsContentAd() {
            return false;
        }
    }

    @Test
    public void launcherOpensWithActionBarIndexAndContentAd() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.selectedIndex);
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        // The launcher activity's ad layout holds a TextView reading "Ad" as its first child.
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void dashboardThatHidesActionBarShowsNoBarAndNoAd() {
        HiddenBarDashboard activity = Robolectric.setupActivity(HiddenBarDashboard.class);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(-1, activity.selectedIndex);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void shareIsAnActionThatStartsTheAppsShareIntent() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        // The options menu is taken from the shadow, so onCreateOptionsMenu must have run during
        // setupActivity.
        MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertEquals(activity.getString(R.string.options_menu_share), share.getTitle().toString());
        assertTrue(share.getIcon() != null);
        // Shown as an action: the toolbar holds a view for it.
        assertTrue(activity.findViewById(R.id.share) != null);

        // A handled click returns true; the started activity is a chooser wrapping a text/plain
        // intent whose text contains the package name.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void otherItemsGoToMenuHandlerThenSuper() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        // An id that is no menu item returns false and neither finishes the activity nor starts
        // another.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The home item is handled and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialHelpersAreNeverEnabledReadyOrLoaded() {
        Activity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        InterstitialHelperBase[] helpers = {new AppBrainInterstitialHelper(), new DisabledInterstitialHelper()};
        for (InterstitialHelperBase helper : helpers) {
            // All four checks are joined, so any one of them being true fails the assertion.
            assertFalse(helper.isEnabled() || helper.isLoaded() || helper.canShow(activity)
                    || helper.isReady(activity));
            assertEquals(AdConstants.DEFAULT_REQUEST_CODE, helper.getRequestCode());
        }
        assertEquals("appbrain", helpers[0].getProviderName());
        assertEquals("none", helpers[1].getProviderName());
    }
}
