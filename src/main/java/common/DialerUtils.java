package common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import logging.ErrorLogger;

/**
 * Opens the phone's dialer with a number filled in; the user places the call.
 */
public class DialerUtils {

    private DialerUtils() {
    }

    public static void dial(Context context, String phone) {
        try {
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        } catch (ActivityNotFoundException e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public static void call(Context context, String phone) {
        dial(context, phone);
    }
}
