/*
 * Builds the payment panel of a finished trip in code, as one vertical column, and passes the
 * payment list's events on to an OptionsListener. Choosing bonuses swaps the list for the
 * distribution panel, and confirming or closing swaps it back. Loading and load failure switch the
 * progress bar, the error text and the pay button's progress. Its refresh() only recalculates the
 * amounts, while updateOptions rebuilds the list. Each listener call is skipped while no listener
 * is set.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.payments.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import states.ViewState;

/**
 * Paying for a finished trip: the ways to pay, the share paid with bonuses (the distribution),
 * a QR code when paying by QR, and the pay button.
 */
public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener {

    public interface OptionsListener {
        void onPayClick();

        void onPaymentTypeSelected(PaymentOptionsListView.PaymentSource type);

        /** Funds are to be added to the account. */
        void onFillFunds();

        void onPaymentDistributionOpened();

        void onPaymentDistributionClosed();

        /**
         * confirmDistribution fills these in order: the tips amount, the effective bonus sum, the
         * total amount and the options' total sum.
         */
        void onPaymentDistributionConfirmed(double tips, double bonus, double fullPrice, double totalPayment);

        /** The distribution has a field to type in; the window resizes around the keyboard. */
        void enableResizeInputMode();

        void enablePanInputMode();

        /** A progress shown for the payment data is to be closed. */
        void onProgressDismissRequested();
    }

    private final PaymentOptionsListView optionsView;
    private final LinearLayout distributionView;
    private final TextView distributionText;
    private final ImageView qrView;
    private final ProgressBar progressBar;
    private final TextView errorView;
    private final FooterButtonView payButton;
    /**
     * May stay null; every call through it is checked first.
     */
    private OptionsListener listener;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(context);
        titleView.setText(R.string.finish_order_payment_options_title);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        titleView.setPadding(padding, padding, padding, 0);

        // This view receives the list's callbacks, implemented at the end of the class.
        optionsView = new PaymentOptionsListView(context, null);
        optionsView.setViewState(ViewState.FINISH_ORDER_SCREEN);
        optionsView.setListener(this);

        distributionView = new LinearLayout(context);
        distributionView.setOrientation(LinearLayout.VERTICAL);
        distributionView.setPadding(padding, padding, padding, padding);
        // Hidden until a bonus payment is chosen in the list.
        distributionView.setVisibility(GONE);
        distributionText = new TextView(context);
        distributionText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        FooterButtonView confirmButton = new FooterButtonView(context);
        confirmButton.setText(R.string.fragment_referral_code_checked_button);
        // The confirm button closes the panel and reports the chosen split.
        confirmButton.setClickListener(v -> confirmDistribution());
        distributionView.addView(distributionText);
        distributionView.addView(confirmButton);

        qrView = new ImageView(context);
        qrView.setImageResource(R.drawable.ic_qr);
        qrView.setVisibility(GONE);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        errorView = new TextView(context);
        errorView.setText(R.string.family_payments_data_load_failure_msg);
        errorView.setPadding(padding, padding, padding, padding);
        errorView.setVisibility(GONE);

        payButton = new FooterButtonView(context);
        payButton.setText(R.string.finish_order_pay_button);
        // A tap is ignored until a listener is set.
        payButton.setClickListener(v -> {
            if (listener != null) {
                listener.onPayClick();
            }
        });

        column.addView(titleView);
        column.addView(optionsView);
        column.addView(distributionView);
        column.addView(qrView);
        column.addView(progressBar);
        column.addView(errorView);
        column.addView(payButton);
        // The column spans the full width and takes the height its rows need.
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
        // Also clears any progress shown on the button.
        payButton.setInProgress(false);
    }

    /**
     * In QR mode the QR code to scan is shown and nothing is paid from the app.
     */
    public void setQrMode(boolean qrMode) {
        qrView.setVisibility(qrMode ? VISIBLE : GONE);
        // In QR mode the pay button is hidden, so only one of the two is visible.
        payButton.setVisibility(qrMode ? GONE : VISIBLE);
    }

    /**
     * Builds the payment options again.
     */
    public void updateOptions() {
        optionsView.refresh();
    }

    @Override
    protected void updateView() {
        // BaseView.refresh() calls this, so refresh here, as from onOrderPaymentChanged, only
        // recalculates the amounts and skips the base content hooks.
        optionsView.refreshAmounts();
    }

    public void onCardAdded() {
        optionsView.refreshAfterCardAdded();
    }

    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        // The pay button shows progress until the load succeeds or fails.
        payButton.setInProgress(true);
    }

    public void onDataLoaded() {
        progressBar.setVisibility(GONE);
        payButton.setInProgress(false);
        // Loaded data means the options are rebuilt, not just their amounts.
        updateOptions();
    }

    public void onDataLoadFailed() {
        progressBar.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
        payButton.setInProgress(false);
        if (listener != null) {
            // Asks the host to close any progress it shows for the payment data.
            listener.onProgressDismissRequested();
        }
    }

    public boolean isDistributionShown() {
        return distributionView.getVisibility() == VISIBLE;
    }

    public void closeDistribution() {
        distributionView.setVisibility(GONE);
        // The list comes back, and the window returns to pan mode before the closed callback.
        optionsView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.enablePanInputMode();
            listener.onPaymentDistributionClosed();
        }
    }

    private void openDistribution() {
        // The text shows the most that can be paid with bonuses, formatted as currency.
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        distributionText.setText(getResources().getString(R.string.activity_balance_bonus_max,
                PaymentManager.getInstance().formatCurrency(options.getBonusLimit())));
        optionsView.setVisibility(GONE);
        distributionView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.enableResizeInputMode();
            listener.onPaymentDistributionOpened();
        }
    }

    private void confirmDistribution() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        // Closing first means the listener hears that the panel closed and only then gets the
        // confirmed amounts.
        closeDistribution();
        if (listener != null) {
            listener.onPaymentDistributionConfirmed(paymentManager.getTipsAmountValue(),
                    options.getEffectiveBonusSum(), paymentManager.getTotalAmount(), options.getTotalSum());
        }
    }

    /**
     * Scroll changes in the list are not needed here.
     */
    @Override
    public void onScrollStateChanged(boolean isScrollToLowerEnabled, boolean isScrollToUpperEnabled) {
    }

    @Override
    public void onCardAddCancelled() {
        // After a cancelled card addition, the list is rebuilt.
        updateOptions();
    }

    @Override
    public void onBonusSelected() {
        // Choosing bonuses opens the distribution panel instead of reporting a payment source.
        openDistribution();
    }

    /**
     * Promo selection needs no action here.
     */
    @Override
    public void onPromoSelected() {
    }

    @Override
    public void onPaymentOptionsRefreshed() {
    }

    @Override
    public void onOrderPaymentChanged() {
        refresh();
    }

    @Override
    public void onAddFundsRequested() {
        if (listener != null) {
            listener.onFillFunds();
        }
    }

    @Override
    public void onPaymentSourceSelected(PaymentOptionsListView.PaymentSource source) {
        if (listener != null) {
            listener.onPaymentTypeSelected(source);
        }
    }
}
