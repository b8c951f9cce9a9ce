package os.useful.trance.nou;

/**
 * Constants shared by the ad helpers.
 */
public final class AdConstants {

    /**
     * Request code of the activity an interstitial is shown from.
     */
    public static final int DEFAULT_REQUEST_CODE = 1001;

    private AdConstants() {
    }
}
