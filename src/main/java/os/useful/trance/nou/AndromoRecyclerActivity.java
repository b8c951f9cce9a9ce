package os.useful.trance.nou;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: gives the screen its layout and lists the app's screen names.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.andromo_recycler_activity);
    }

    /**
     * Simple class names of the app's screens, in the package of the app.
     */
    protected String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_names);
    }
}
