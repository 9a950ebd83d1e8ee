// Stand-in for Google Pay's PaymentsClient (play-services-wallet is not served by any registry).
// Google Pay is billing, so this client answers "not ready" and never pays: loadPaymentData fails as
// if the user cancelled. Only a test's own call to setTestAnswers changes that; the app never calls it.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPay;
    private static String paymentDataJson;

    /**
     * For tests only. ready is what isReadyToPay answers; a non-null paymentDataJson makes
     * loadPaymentData succeed with that JSON (null restores the unpaid answer).
     */
    public static void setTestAnswers(boolean ready, String paymentDataJson) {
        PaymentsClient.readyToPay = ready;
        PaymentsClient.paymentDataJson = paymentDataJson;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        final String json = paymentDataJson;
        if (json == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(PaymentData.fromJson(json));
    }
}
