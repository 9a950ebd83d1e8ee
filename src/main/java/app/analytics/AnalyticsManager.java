package app.analytics;

import android.os.Bundle;

import analytics.Analytics;

/**
 * The crew list's entry to analytics; events go to the one Analytics queue.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Analytics.getInstance().logEvent(name, params);
    }

    public void flush() {
        Analytics.getInstance().flushEvents();
    }
}
