package core;

import android.app.Application;

/**
 * Base of the app's Application class. TaxophoneApplication does its start-up in its own
 * attachBaseContext and onCreate and calls these through super.
 */
public abstract class BaseApplication extends Application {
}
