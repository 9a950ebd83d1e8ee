/*
 * Declares the operations a funds-filling screen offers: toggling progress, input, button and
 * payment states; showing payment choices, errors, empty states and confirmations; and reading or
 * replacing the selected payment item. Callbacks are Kotlin function types that return Unit, so
 * Java implementations of them must return Unit.INSTANCE.
 */
package app.funds;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import base.ActionCallback;

public interface FundsFillingView2 {

    void setCurrencyVisible(boolean visible);

    void showError();

    void setProgressVisible(boolean visible);

    void setClientInfo(ClientInfo clientInfo);

    void setTopBar(TopBarView view, ActionCallback callback);

    void setActionButtonEnabled(boolean enabled);

    void setActionButtonText(String text);

    void setEditTextEnabled(boolean enabled);

    void setListElementClickable(boolean clickable);

    void setAmount(String amount);

    void hideProgress();

    /**
     * The callback receives the chosen PaymentItem. The boolean flags pick which payment kinds are
     * offered, and the cards list and amount string are passed along with them.
     */
    void showPaymentOptions(Function1<? super PaymentItem, Unit> callback, boolean show_noncash, boolean show_cash, boolean allow_cash_document, boolean show_new_card, List<? extends BankCard> cards, String amount);

    void setViewClickListener(Function1<? super View, Unit> clickListener);

    PaymentItem getSelectedPaymentItem();

    void setSelectedPaymentItem(PaymentItem selectedPayment);

    /**
     * Exposes the amount input field itself, so callers can read or change it directly instead of
     * going through setAmount.
     */
    EditText getCurrentValueEditText();

    void clearInputs();

    void dismissDialogs();

    void hideKeyboard();

    void setKeyboardVisible(boolean visible);

    void setPaymentsEnabled(boolean paymentsEnabled);

    void showPaymentViews(View topView, ProgressBar progressBar, TextView errorTextView);

    void showEmptyState();

    void showCardsUpdating();

    void setSubmitEnabled(boolean enabled);

    void showConfirmation(Function0<Unit> listener);
}
