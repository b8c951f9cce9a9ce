package os.useful.trance.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void launcherOpensWithActionBarIndexAndContentAd() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.selectedIndex);
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }
}
