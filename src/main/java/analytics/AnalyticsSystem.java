/*
 * Keeps one lazily created instance and forwards each screen opening and each event, unchanged, to
 * the shared Analytics instance; it holds no state of its own.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Screen and event reports, passed on to Analytics.
 */
public class AnalyticsSystem {

    private static AnalyticsSystem instance;

    public static AnalyticsSystem getInstance() {
        if (instance == null) {
            instance = new AnalyticsSystem();
        }
        return instance;
    }

    public void openScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        // trackScreen receives all four arguments as given; nothing is checked here.
        Analytics.getInstance().trackScreen(context, screenName, screenClass, params);
    }

    public void logEvent(String name, Bundle params) {
        Analytics.getInstance().logEvent(name, params);
    }
}
