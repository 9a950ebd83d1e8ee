/*
 * Builds its layout in code: a header with a title and a close icon, a horizontal radio group of
 * tip amounts, a radio group of ways to pay, a progress bar, a thank-you text and a skip link.
 * reload reads the tips requirement of the current order's crew type, the bank cards and whether
 * Google Pay is on into the two lists, and updateView rebuilds the radio buttons from them. Each
 * button's id is its list index plus one, which getAwardAmount and getSelectedPaymentItem turn
 * back into an index. Check changes run notifyReady, which lets the host enable its pay button.
 */
package ru.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderManager;
import app.payments.PaymentManager;
import crewtypes.CrewTypeManager;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A tip for the driver after the trip: the amounts the company offers for the trip's crew type,
 * and what to pay it with (a bank card or Google Pay). Once both are chosen the tip can be paid.
 */
public class AwardView extends BaseView {

    /**
     * Events of the tip screen, passed to the host that pays the tip.
     */
    public interface AwardListener {
        /** The award screen is to be closed. */
        void onClose();

        /** The client does not want to tip. */
        void onDismiss();

        /** The amounts and ways to pay were loaded again. */
        void onRefresh();

        /**
         * Receives true only when a positive amount and a way to pay are both checked.
         */
        void setActionButtonEnabled(boolean enabled);
    }

    /**
     * A way to pay the tip: a card by its id, or Google Pay by the id "google_pay".
     */
    public static class PaymentItem {
        /**
         * A card's id, or GOOGLE_PAY_ID for Google Pay.
         */
        private final String id;
        private final String title;

        PaymentItem(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        /**
         * Used only as the label of the way's radio button.
         */
        String getTitle() {
            return title;
        }
    }

    private static final String GOOGLE_PAY_ID = "google_pay";

    private final RadioGroup amountsGroup;
    private final RadioGroup paymentsGroup;
    private final ProgressBar progressBar;
    private final TextView completeView;
    private final TextView skipView;
    private AwardListener listener;
    /**
     * Null when there is no current order, no crew type for its id, or no tips requirement for
     * that type.
     */
    private Requirement tips;
    private final List<Double> amounts = new ArrayList<>();
    private final List<PaymentItem> paymentItems = new ArrayList<>();

    public AwardView(Context context) {
        this(context, null);
    }

    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        TextView titleView = new TextView(context);
        titleView.setText(R.string.award_view_title);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        ImageView closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.ic_remove_addr);
        closeView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClose();
            }
        });
        header.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(closeView);

        amountsGroup = new RadioGroup(context);
        amountsGroup.setOrientation(RadioGroup.HORIZONTAL);
        // These first listeners are replaced in updateView each time the buttons are rebuilt.
        amountsGroup.setOnCheckedChangeListener((group, checkedId) -> notifyReady());
        paymentsGroup = new RadioGroup(context);
        paymentsGroup.setOnCheckedChangeListener((group, checkedId) -> notifyReady());
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        completeView = new TextView(context);
        completeView.setText(R.string.award_view_complete);
        completeView.setVisibility(GONE);
        skipView = new TextView(context);
        skipView.setText(R.string.email_informing_available_dialog_negative);
        skipView.setTextColor(ContextCompat.getColor(context, R.color.accent));
        skipView.setPadding(0, padding, 0, 0);
        skipView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });

        column.addView(header);
        column.addView(amountsGroup);
        column.addView(paymentsGroup);
        column.addView(progressBar);
        column.addView(completeView);
        column.addView(skipView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Loads once while the listener is still null, so no onRefresh is sent yet.
        reload();
    }

    public void setListener(AwardListener listener) {
        this.listener = listener;
        // Loads again so the new listener gets onRefresh with the current data.
        reload();
    }

    /**
     * The tips option of the trip's crew type; null when the company offers no tips for it.
     */
    public Requirement getTips() {
        return tips;
    }

    /**
     * Reads the amounts and the ways to pay again and shows them.
     */
    public void reload() {
        // Reset first, so a missing order or crew type leaves no tips from an earlier load.
        tips = null;
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(order.getCrewTypeId());
            if (crewType != null) {
                tips = RequirementsManager.getInstance().getTipsRequirement(crewType);
            }
        }
        amounts.clear();
        // A null at any level leaves the amount list empty, and no amount buttons are built.
        if (tips != null && tips.getValue() != null && tips.getValue().getTypeNumListValues() != null) {
            amounts.addAll(tips.getValue().getTypeNumListValues());
        }
        paymentItems.clear();
        List<BankCard> cards = PaymentManager.getInstance().getCardList();
        if (cards != null) {
            for (BankCard card : cards) {
                paymentItems.add(new PaymentItem(card.getId(), card.getTitle()));
            }
        }
        // Google Pay is added after all cards, so its button is always the last way to pay.
        if (PaymentManager.getInstance().isGpayEnabled()) {
            paymentItems.add(new PaymentItem(GOOGLE_PAY_ID, "Google Pay"));
        }
        refresh();
        if (listener != null) {
            listener.onRefresh();
        }
    }

    @Override
    protected void updateView() {
        // Listeners are detached first so clearing and removing buttons does not run notifyReady
        // on half-built groups.
        amountsGroup.setOnCheckedChangeListener(null);
        paymentsGroup.setOnCheckedChangeListener(null);
        amountsGroup.clearCheck();
        paymentsGroup.clearCheck();
        amountsGroup.removeAllViews();
        paymentsGroup.removeAllViews();
        for (int i = 0; i < amounts.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids start at 1. Nothing checked gives -1, which becomes index -2 and fails the range
            // checks; the second amount has id 2 and reads back as index 1.
            button.setId(i + 1);
            button.setText(PaymentManager.getInstance().formatCurrency(amounts.get(i)));
            amountsGroup.addView(button);
        }
        for (int i = 0; i < paymentItems.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(paymentItems.get(i).getTitle());
            paymentsGroup.addView(button);
        }
        // With a single way to pay it is checked already; this happens while the listeners are
        // off, so notifyReady is not run here.
        if (paymentItems.size() == 1) {
            paymentsGroup.check(1);
        }
        // Listeners are attached again only now that both groups are complete.
        amountsGroup.setOnCheckedChangeListener((group, checkedId) -> notifyReady());
        paymentsGroup.setOnCheckedChangeListener((group, checkedId) -> notifyReady());
    }

    /**
     * The amount chosen, or 0.
     */
    public double getAwardAmount() {
        // Maps the checked id back to its index; nothing checked yields 0, which notifyReady
        // treats as not ready.
        int index = amountsGroup.getCheckedRadioButtonId() - 1;
        return index >= 0 && index < amounts.size() ? amounts.get(index) : 0d;
    }

    public PaymentItem getSelectedPaymentItem() {
        int index = paymentsGroup.getCheckedRadioButtonId() - 1;
        // Null when nothing is checked or the id falls outside the current list.
        return index >= 0 && index < paymentItems.size() ? paymentItems.get(index) : null;
    }

    /**
     * Enables or disables each button; the groups themselves are left as they are.
     */
    public void setListElementsClickable(boolean clickable) {
        setGroupEnabled(amountsGroup, clickable);
        setGroupEnabled(paymentsGroup, clickable);
    }

    public void setLoading(boolean loading) {
        // Choices are locked while loading and unlocked when it ends.
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        setListElementsClickable(!loading);
    }

    public void clearAwardSelection() {
        // Unchecks only the amount; the way to pay stays checked.
        amountsGroup.clearCheck();
    }

    /**
     * Drops the amount and the way to pay chosen.
     */
    public void clearState() {
        amountsGroup.clearCheck();
        paymentsGroup.clearCheck();
    }

    /**
     * Back to the start: nothing chosen, nothing loading, not paid.
     */
    public void resetState() {
        // Unchecks both groups, shows the skip link again and hides the progress bar and the
        // thank-you.
        clearState();
        progressBar.setVisibility(GONE);
        completeView.setVisibility(GONE);
        skipView.setVisibility(VISIBLE);
        setListElementsClickable(true);
    }

    /**
     * The tip is paid: the choices are locked and a thank-you is shown.
     */
    public void markComplete() {
        progressBar.setVisibility(GONE);
        // Hides the skip link, since the tip has been paid.
        completeView.setVisibility(VISIBLE);
        skipView.setVisibility(GONE);
        setListElementsClickable(false);
    }

    private void notifyReady() {
        if (listener != null) {
            // Both conditions must hold: an amount above 0 and a way to pay, e.g. an amount alone
            // keeps the button disabled.
            listener.setActionButtonEnabled(getAwardAmount() > 0 && getSelectedPaymentItem() != null);
        }
    }

    private static void setGroupEnabled(RadioGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }
}
