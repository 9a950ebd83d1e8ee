// Stand-in for Google Pay's AutoResolveHelper (play-services-wallet is not served by any registry).
// There is no Google Pay sheet to show: when the task completes, its outcome goes to the activity's
// onActivityResult under requestCode, RESULT_OK with the PaymentData or RESULT_CANCELED without.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(done -> {
            final Intent data = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            if (done.isSuccessful() && done.getResult() != null) {
                done.getResult().putIntoIntent(data);
                resultCode = Activity.RESULT_OK;
            }
            deliver(activity, requestCode, resultCode, data);
        });
    }

    // onActivityResult is protected; a result from another app reaches it the same way, from outside.
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            final Method onActivityResult = Activity.class.getDeclaredMethod(
                    "onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
