package startup;

import android.content.Context;

import io.reactivex.plugins.RxJavaPlugins;

import logging.ErrorLogger;

/**
 * Start-up step of crash reporting. An error that RxJava cannot hand to anyone (it comes after
 * the stream was disposed) would otherwise end the process; it is logged instead. Installing
 * again replaces the handler, so it is safe for every new application instance.
 */
public final class Initializer {

    public static void install(Context context) {
        RxJavaPlugins.setErrorHandler(error -> ErrorLogger.getInstance().logError(error));
    }
}
