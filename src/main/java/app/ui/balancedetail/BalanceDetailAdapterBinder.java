/*
 * Injects a context plus language, error-logging and payment collaborators straight into a
 * BalanceDetailAdapter's fields.
 */
package app.ui.balancedetail;

import android.content.Context;

import app.language.LanguageManager;

import app.payments.PaymentManager;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

public final class BalanceDetailAdapterBinder {
    public static void setContext(BalanceDetailAdapter adapter, Context value) {
        adapter.context = value;
    }

    /**
     * Method names don't match fields: setSource fills localeProvider, setListener the logger,
     * setCallback the payment provider.
     */
    public static void setSource(BalanceDetailAdapter adapter, LanguageManager value) {
        adapter.localeProvider = value;
    }

    public static void setListener(BalanceDetailAdapter adapter, ErrorLogger value) {
        adapter.loggingProvider = value;
    }

    public static void setCallback(BalanceDetailAdapter adapter, PaymentManager value) {
        adapter.paymentProvider = value;
    }
}
