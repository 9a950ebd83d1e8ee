/*
 * Sends each call to android.util.Log at a matching level. Lines are tagged with the caller's
 * simple class name, with one fixed tag for bare throwables, or with the given API name for
 * traffic. One lazily created instance is shared, and start() wraps whatever default crash handler
 * was set before it.
 */
package logging;

import android.util.Log;

import java.util.List;

import okhttp3.Request;
import retrofit2.Response;

/**
 * The app's log: errors, warnings, debug messages and API traffic go to Logcat under the caller's
 * class name. start() also logs any uncaught exception before the default handler runs.
 */
public class ErrorLogger {
    private static final String TAG = "Taxophone";
    private static ErrorLogger instance;

    /**
     * The second null check inside the lock stops two threads racing on the first call from both
     * creating an instance.
     */
    public static ErrorLogger getInstance() {
        if (instance == null) {
            synchronized (ErrorLogger.class) {
                if (instance == null) {
                    instance = new ErrorLogger();
                }
            }
        }
        return instance;
    }

    public void start() {
        // The earlier handler is captured before it is replaced, so the new handler can still pass
        // the crash on; if there was none, the crash is only logged.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            logError(error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    public void logError(Throwable error) {
        // Passing the throwable as the third argument makes Log print its stack trace; a null
        // error logs the text "null".
        Log.e(TAG, String.valueOf(error), error);
    }

    public void logError(Class<?> source, String message) {
        Log.e(source.getSimpleName(), message);
    }

    /**
     * Joins the two strings as "tag: message", so "auth" and "expired" give "auth: expired".
     */
    public void logError(Class<?> source, String tag, String message) {
        Log.e(source.getSimpleName(), tag + ": " + message);
    }

    public void log(Class<?> source, String tag, String message) {
        Log.i(source.getSimpleName(), tag + ": " + message);
    }

    public void log(Object source, String message) {
        Log.i(tagFor(source), message);
    }

    /**
     * A Class gives its simple name, and a String or null is used as it is ("null" for null).
     * Anything else gives its runtime class's simple name.
     */
    private static String tagFor(Object source) {
        if (source instanceof Class) {
            return ((Class<?>) source).getSimpleName();
        }
        if (source == null || source instanceof String) {
            return String.valueOf(source);
        }
        return source.getClass().getSimpleName();
    }

    public void debug(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }

    public void logWarning(Class<?> source, String message) {
        Log.w(source.getSimpleName(), message);
    }

    public void logRequest(Request request, String api) {
        Log.d(api, request.method() + " " + request.url());
    }

    public void logResponse(Response<?> response, String api) {
        Log.d(api, response.code() + " " + response.raw().request().url());
    }

    public String formatList(List<?> items) {
        return String.valueOf(items);
    }
}
