package os.useful.trance.nou;

/**
 * The app's dashboard and launcher: it keeps the action bar and shows a content ad.
 */
public class MainDashboardActivity extends DashboardActivity {

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }
}
