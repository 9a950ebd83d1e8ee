/*
 * Answers device layout questions from the wrapped Context: target SDK, half the screen width, a
 * size bucket from the configuration's dp sizes, action bar height and tab width from appcompat
 * resources, and whether an overflow button is needed. Each query reads the Context afresh, so
 * results follow configuration changes and nothing is cached.
 */
package app.appcompat.policy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import androidx.appcompat.R;

public class ScreenPolicy {
    private Context context;

    private ScreenPolicy(Context context) {
        this.context = context;
    }

    public static ScreenPolicy of(Context context) {
        return new ScreenPolicy(context);
    }

    public boolean isTargetSdkBelow14() {
        // Check for target SDK
        final ApplicationInfo ai = context.getApplicationInfo();
        // ICE_CREAM_SANDWICH is API 14, so an app targeting 13 or lower returns true.
        return ai.targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public int getHalfScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer division drops the odd pixel: a 1081 px wide display gives 540.
        return metrics.widthPixels / 2;
    }

    /**
     * Returns a size bucket from 2 to 5 for the current screen dimensions.
     */
    public int getScreenSizeBucket() {
        Configuration config = context.getResources().getConfiguration();
        final int width = config.screenWidthDp;
        final int height = config.screenHeightDp;
        int bucket;
        // Any screen whose smallest width or current width exceeds 600 dp lands in bucket 5, e.g.
        // width 720 dp.
        if (config.smallestScreenWidthDp > 600 || width > 600 ||
                (width > 960 && height > 720) || (width > 720 && height > 960)) {
            bucket = 5;
        } else {
            // Narrow screens split on 360 dp: width 400 and height 700 pass all three tests and
            // give 3, width 320 gives 2. Width 490 with height 700 fails the last test and gives
            // 4, as does any width from 500 to 600.
            if (width < 500 && (width <= 640 || height <= 480) && (width <= 480 || height <= 640)) {
                bucket = width >= 360 ? 3 : 2;
            } else {
                bucket = 4;
            }
        }

        return bucket;
    }

    public int getStackedTabMaxWidth() {
        return context.getResources().getDimensionPixelSize(
                R.dimen.abc_action_bar_stacked_tab_max_width);
    }

    public int getActionBarHeight() {
        TypedArray ta = context.obtainStyledAttributes(null, R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        // Height comes from the ActionBar style named by actionBarStyle, and is 0 when unset.
        int height = ta.getLayoutDimension(R.styleable.ActionBar_height, 0);

        final Resources res = context.getResources();
        if (!shouldEmbedTabs()) {
            // If we don't have an extra embedded set of tabs,
            // constrain the height to the maximum specified
            final int maxHeight = res.getDimensionPixelSize(
                    R.dimen.abc_action_bar_stacked_max_height);
            height = Math.min(height, maxHeight);
        }
        ta.recycle();

        return height;
    }

    public boolean shouldEmbedTabs() {
        return context.getResources().getBoolean(
                R.bool.abc_action_bar_embed_tabs);
    }

    public boolean needsOverflowButton() {
        if (Build.VERSION.SDK_INT >= 19) {
            // API 19 and above always show an overflow button
            return true;
        } else {
            // Below API 19 the button is needed only when the device has no hardware menu key.
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }
}
