// Stand-in for Google Pay's PaymentData (play-services-wallet is not served by any registry): the
// payment result JSON, carried in the result intent that AutoResolveHelper hands the activity.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {
    private static final String EXTRA_JSON = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /** Null when the intent carries no payment data. */
    public static PaymentData getFromIntent(Intent data) {
        final String json = data != null ? data.getStringExtra(EXTRA_JSON) : null;
        return json != null ? new PaymentData(json) : null;
    }

    public String toJson() {
        return json;
    }

    void putIntoIntent(Intent data) {
        data.putExtra(EXTRA_JSON, json);
    }
}
