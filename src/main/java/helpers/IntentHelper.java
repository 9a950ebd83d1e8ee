package helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

import logging.ErrorLogger;

/**
 * Opens links from web content in the matching app. A link no installed app can handle is
 * logged and otherwise ignored.
 */
public class IntentHelper {

    private IntentHelper() {
    }

    /** Opens the dialer at a "tel:" link. */
    public static void dial(Context context, String url) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url)), ErrorLogger.getInstance());
    }

    /** Opens a mail app at a "mailto:" link. */
    public static void sendMail(Context context, String url) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), ErrorLogger.getInstance());
    }

    /** Hands a "callto:" link to a calling app. */
    public static void callTo(Context context, String url, ErrorLogger errorLogger) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), errorLogger);
    }

    /** Opens an "intent:" or "market:" link, usually in the store app. */
    public static void openMarket(Context context, String url, ErrorLogger errorLogger) {
        try {
            Intent intent = url.startsWith("intent")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            start(context, intent, errorLogger);
        } catch (URISyntaxException e) {
            errorLogger.logError(e);
        }
    }

    /** Opens a web link in the browser. */
    public static void openUrl(Context context, String url, ErrorLogger errorLogger) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), errorLogger);
    }

    private static void start(Context context, Intent intent, ErrorLogger errorLogger) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            errorLogger.logError(e);
        }
    }
}
