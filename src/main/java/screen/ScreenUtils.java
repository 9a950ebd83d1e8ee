package screen;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen sizes in px, read from the system display metrics.
 */
public class ScreenUtils {

    /** Screens shorter than this many dp count as small. */
    private static final int SMALL_SCREEN_HEIGHT_DP = 640;

    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The longer side of the screen.
     */
    public static int getScreenDimension() {
        return Math.max(getScreenWidth(), getScreenHeight());
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * 0 when the system has no status bar height.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isSmallScreen() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels / metrics.density < SMALL_SCREEN_HEIGHT_DP;
    }
}
