package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The payment tab: the list of payment options, shown as a page of the main menu pager and as the
 * payment methods screen. What happens in the list is passed on to the {@link Listener}.
 */
public class TabPage extends ActivatableMenuView implements PaymentOptionsListView.PaymentOptionsListener {

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface Listener {
        /** The list can scroll back (up) or on (down). */
        default void onStateChanged(boolean hasPreviousItem, boolean hasNextItem) {
        }

        /** The chosen way of paying changed or the options were reloaded. */
        default void onPaymentsUpdated() {
        }

        default void onBalanceUpdated() {
        }

        default void onBonusClicked() {
        }

        default void onPromoClicked() {
        }

        default void onFundsFillingClicked() {
        }

        /** The add-card row was tapped and the gateway asks for the card's details. */
        default void onAddCardClicked() {
        }
    }

    private final PaymentOptionsListView optionsView;
    private Listener listener;

    public TabPage(Context context) {
        super(context);
        // The list sits two levels below the page, where it looks for its page.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        optionsView = new PaymentOptionsListView(context, null);
        optionsView.setListener(this);
        container.addView(optionsView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Re-reads the payment options, e.g. after funds were added or a card was bound.
     */
    @Override
    protected void updateView() {
        optionsView.refresh();
    }

    public void refreshPage() {
        optionsView.refreshAmounts();
    }

    /**
     * Makes the page the current one and shows its options afresh.
     */
    public void activatePage() {
        setActive(true);
        refresh();
    }

    /**
     * Called by the list after it has rebuilt its rows, so the page takes their new height.
     */
    public void refreshTabContent() {
        requestLayout();
        if (listener != null) {
            listener.onBalanceUpdated();
        }
    }

    @Override
    public void refreshItems() {
        optionsView.updateParentAmounts();
    }

    @Override
    public void setActive(boolean isActive) {
        optionsView.setActive(isActive);
    }

    @Override
    protected void onReleaseResources() {
        optionsView.setListener(null);
        listener = null;
    }

    @Override
    public void onScrollStateChanged(boolean isScrollToLowerEnabled, boolean isScrollToUpperEnabled) {
        if (listener != null) {
            listener.onStateChanged(isScrollToUpperEnabled, isScrollToLowerEnabled);
        }
    }

    /**
     * The list's add-card request ended without a bound card (no agreement to show), so the card
     * form is the next step.
     */
    @Override
    public void onCardAddCancelled() {
        if (listener != null) {
            listener.onAddCardClicked();
        }
    }

    @Override
    public void onBonusSelected() {
        if (listener != null) {
            listener.onBonusClicked();
        }
    }

    @Override
    public void onPromoSelected() {
        if (listener != null) {
            listener.onPromoClicked();
        }
    }

    @Override
    public void onPaymentOptionsRefreshed() {
        if (listener != null) {
            listener.onPaymentsUpdated();
        }
    }

    @Override
    public void onOrderPaymentChanged() {
        if (listener != null) {
            listener.onPaymentsUpdated();
        }
    }

    @Override
    public void onAddFundsRequested() {
        if (listener != null) {
            listener.onFundsFillingClicked();
        }
    }

    @Override
    public void onPaymentSourceSelected(PaymentOptionsListView.PaymentSource source) {
        if (listener != null) {
            listener.onPaymentsUpdated();
        }
    }
}
