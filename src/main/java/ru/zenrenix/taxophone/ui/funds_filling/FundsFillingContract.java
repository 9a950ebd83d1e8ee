/*
 * Declares what the funds-filling screen must offer its presenter: showing messages, loading,
 * cards and a Google Pay card, hiding the keyboard, setting order status, and giving access to a
 * payment manager and analytics. It also takes a listener through which the host handles payment,
 * card adding and finishing.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import app.payments.PaymentManager;

import app.funds.FundsFillingView2;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import mvp.MvpView;

import analytics.Analytics;

public interface FundsFillingContract extends MvpView<FundsFillingView2> {
    void showMessage(String msg);

    void showGpayCard(PaymentOptions.GpayCardInfo info);

    PaymentManager getRouter();

    Analytics getPaymentFlow();

    void hideKeyboard();

    void showCards();

    void setOrderStatus(OrderStatus status);

    void showLoading();

    void setFinishListener(OnFinishListener listener);

    void hideLoading();
    void showTransferConfirmed();

    /**
     * What the screen's host does for the flow: pay with Google Pay, add a card, or finish.
     */
    interface OnFinishListener {
        void onGooglePayRequested();
        void onAddCardRequested();
        void onFinish();
    }

    /**
     * The two states passed to setOrderStatus.
     */
    enum OrderStatus {
        UNCREATED_ORDER,
        CREATED_ORDER
    }
}
