/*
 * Resolves the app's launcher activity through the package manager, launches it with Robolectric
 * and prints its title, visible view tree and options menu items to standard output; it asserts
 * nothing.
 */
package os.useful.trance.nou;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as a launcher would (README: mvn test -Dtest=StartApp) and prints its screen.
 * Its name keeps it out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first matching activity and throws if the launcher intent matches none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // The activity class is loaded by the resolved name and must extend Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Launched " + type.getName() + ", title \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        // The null check covers activities that create no options menu.
        for (int i = 0; (menu != null) && (i < menu.size()); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Resource ids carry a package byte in their top bits, so ids at or above 0x01000000 have
        // entry names; lower ids, such as NO_ID or generated ids, are printed without one.
        String id = (view.getId() >= 0x01000000) ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Children are printed recursively, each level indented two more spaces.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
