package navigation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Records every screen the user opens in the log, so a crash report shows the screens before it.
 */
public class ScreenRegistry {

    private static boolean registered;

    /**
     * Registers once; later calls do nothing. Must run after the application instance is set.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        TaxophoneApplication.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ErrorLogger.getInstance().debug(ScreenRegistry.class, "screen: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
