/*
 * Checks two custom widgets inside a launched MainDashboardActivity: ColumnGridLayoutManager's
 * span count after layout under normal and large screen qualifiers, and whether
 * CustomCheckboxPreference lets its title wrap. gridOnWideView builds a RecyclerView twice the
 * screen width and lays it out; the checkbox test hosts a one-preference fragment in the activity
 * and lays out its list by hand.
 */
package os.useful.trance.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Builds its screen in code with a single CustomCheckboxPreference, so the list's first row is
     * that preference.
     */
    public static class CheckboxFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("wrap");
            preference.setTitle("A checkbox title long enough to need more than one line of text");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    // A RecyclerView twice the screen's width, managed by a grid of 3 given spans.
    private static ColumnGridLayoutManager gridOnWideView() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The view is twice the screen's width and 400 pixels high.
        content.addView(view, new FrameLayout.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 400));
        // Idling the main looper runs the layout pass, so the manager sees the view's real width
        // before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSpanCountFollowsViewWidthOnceLaidOut() {
        // Ideal column: a third of the screen; the view is two screens wide, so 6 columns fit it.
        assertEquals(6, gridOnWideView().getSpanCount());
    }

    @Test
    public void otherScreensKeepTheGivenSpanCount() {
        // Without the large qualifier the span count given to the constructor is kept, even on a
        // view twice the screen wide.
        assertEquals(3, gridOnWideView().getSpanCount());
    }

    @Test
    public void customCheckboxTitleIsNotSingleLine() {
        MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        CheckboxFragment fragment = new CheckboxFragment();
        // The fragment is placed in contentAdLayout and commitNow attaches it at once.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.contentAdLayout, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getListView();
        // 1000 is passed as a raw measure spec whose mode bits are zero, meaning UNSPECIFIED with
        // size 1000; layout then gives the list a 1000 by 1000 box so its first row is bound.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        // The first child is the checkbox preference's row; its title view is checked for
        // wrapping.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertTrue(title.getText().toString().startsWith("A checkbox title"));
        assertFalse(title.isSingleLine());
    }
}
