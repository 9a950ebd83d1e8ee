/*
 * Shows a finished or past taxi order's trip figures and a payment breakdown of up to three
 * label/value lines, in one of the modes "payment", "completion" or "history", or a fallback mode
 * for any other string. Callers set the mode with setCurrentDisplayType and then call
 * setCurrentHistoryItem or updateContent. updateContent then picks a title and text size, fills
 * the time, cost and distance views, and calls showInvoice. showInvoice builds an InvoiceParams,
 * either from the PaymentManager and OrderManager singletons or from the history item, and passes
 * it to InvoiceRenderer. updatePadding runs last, and in history mode it reads the third value
 * line that the renderer has just written.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderPaymentSummary;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

public class OrderStatisticsView extends BaseView {

    /**
     * Inflating inside the constructor means every view field is bound before any setter can call
     * updateContent.
     */
    public OrderStatisticsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    /**
     * Attaches the layout to this view and binds its children right away, so bindViews gets a
     * hierarchy that is already in place.
     */
    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_order_statistics, this, true);
        bindViews(rootView);
    }

    /**
     * Each id must exist in layout_order_statistics, because later code uses these fields without
     * null checks. The rootView field takes the statistics_root child, not the inflated root, and
     * updatePadding styles that child.
     */
    private void bindViews(View rootView) {
        this.rootView = rootView.findViewById(R.id.statistics_root);

        titleView = rootView.findViewById(R.id.order_statistics_title);

        timeView = rootView.findViewById(R.id.order_statistics_time);
        costView = rootView.findViewById(R.id.order_statistics_cost);
        distanceView = rootView.findViewById(R.id.order_statistics_distance);

        paymentLine1Value = rootView.findViewById(R.id.payment_1_2_line_value);
        paymentLine2Value = rootView.findViewById(R.id.payment_2_3_line_value);

        firstLineText = rootView.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = rootView.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = rootView.findViewById(R.id.order_statistics_third_line_text);

        firstLineValue = rootView.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = rootView.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = rootView.findViewById(R.id.order_statistics_third_line_value);
    }

    // region View references

    // Root
    private View rootView;

    // Title
    private TextView titleView;

    // Statistics
    private TextView timeView;
    private TextView costView;
    private TextView distanceView;

    // Payment line values for complex payments
    private TextView paymentLine1Value;
    private TextView paymentLine2Value;

    // Lines
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;

    private TextView firstLineValue;
    private TextView secondLineValue;
    /**
     * The three text/value pairs of the invoice, written by InvoiceRenderer and hidden as a whole
     * by hideLinePairs.
     */
    private TextView thirdLineValue;

    // endregion

    // History item
    private OrdersHistoryItem historyItem;

    // Sets view mode
    private String displayType = "payment";

    /**
     * Stores the mode only and does not redraw. Call updateContent or setCurrentHistoryItem
     * afterwards to apply it.
     */
    public void setCurrentDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * Set the mode first, because updateContent reads displayType right away. A non-null item also
     * changes how getOrderClientType labels the client, in every mode.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;

        updateContent();
    }

    /**
     * Each known mode sets the title, text size, trip texts and invoice. Any other mode string
     * keeps the current title and text size, fills trip texts from the current order and hides all
     * line pairs. updatePadding then leaves the background and padding unchanged for that mode.
     */
    @Override
    public void updateContent() {
        OrderManager orderManager = OrderManager.getInstance();

        switch (displayType) {
            case "payment":
                titleView.setVisibility(VISIBLE);
                titleView.setText(R.string.finish_order_payment_options_title);

                applyTextSizes(false);
                // The formatted cost goes into the distance view, and the amount from
                // getAmountString goes into the cost view, because of the parameter order in
                // setTripTexts.
                setTripTexts(orderManager.getFormattedTime(), orderManager.getFormattedCost(), getAmountString());
                showInvoice();
                break;
            case "completion":
                titleView.setVisibility(VISIBLE);
                titleView.setText(R.string.order_state_finished_desc);

                applyTextSizes(false);
                setTripTexts(orderManager.getFormattedTime(), orderManager.getFormattedCost(), getAmountString());
                showInvoice();
                break;
            // History mode changes the trip texts and invoice only once the item's details are
            // loaded and it has a payment summary. Otherwise the values from the last call stay on
            // screen.
            case "history":
                titleView.setVisibility(GONE);
                titleView.setText(null);

                applyTextSizes(true);
                if (historyItem != null && historyItem.isDetailsLoaded()) {
                    OrderPaymentSummary orderPaymentSummary = historyItem.getPaymentOptions();

                    if (orderPaymentSummary != null) {
                        PaymentManager paymentManager = PaymentManager.getInstance();

                        double amount = orderPaymentSummary.getTotal();
                        // With custom payment on, the total is formatted by formatAmount;
                        // otherwise by formatCurrency.
                        String fareCurrencyCode = OrderManager.getInstance().isCustomPaymentEnabled()
                                ? PaymentManager.getInstance().formatAmount(amount)
                                : paymentManager.formatCurrency(amount);

                        setTripTexts(orderPaymentSummary.formatDuration(), orderPaymentSummary.formatCommission(), fareCurrencyCode);
                        showInvoice();
                    }
                }
                break;
            default:
                setTripTexts(orderManager.getFormattedTime(), orderManager.getFormattedCost(), getAmountString());
                hideLinePairs();
                break;
        }

        updatePadding();
    }

    /**
     * Once payment is complete, the formatted tips amount is returned in every mode. Before that,
     * custom payment gives formatAmount of the tips; otherwise getNonHoldCostAmountValue decides.
     * For example, in completion mode with an incomplete card payment and no custom payment, the
     * result is the formatted total amount.
     */
    private String getAmountString() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (displayType.equals("completion")) {
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
            if (paymentOptions.isPaymentComplete()) {
                return paymentManager.formatCurrency(paymentManager.getTipsAmount());
            }
        } else {
            if (paymentManager.getPaymentOptions().isPaymentComplete()) {
                return paymentManager.formatCurrency(paymentManager.getTipsAmount());
            }
        }

        if (OrderManager.getInstance().isCustomPaymentEnabled()) {
            return paymentManager.formatAmount(paymentManager.getTipsAmount());
        } else {
            return getNonHoldCostAmountValue();
        }
    }

    /**
     * The third argument is shown in costView only when the order cost is visible; otherwise
     * costView is cleared. The second argument always goes to distanceView.
     */
    private void setTripTexts(String time, String distance, String cost) {
        timeView.setText(time);
        costView.setText(OrderManager.getInstance().isOrderCostVisible() ? cost : null);
        distanceView.setText(distance);
    }

    /**
     * All three pairs are made visible before rendering, and the renderer then hides the ones it
     * does not use. If the cost is hidden, or there are no params, all pairs are hidden instead.
     */
    private void showInvoice() {
        InvoiceRenderer invoiceRenderer = new InvoiceRenderer();
        InvoiceParams invoiceParams = getInvoiceParams();

        if (invoiceParams != null && OrderManager.getInstance().isOrderCostVisible()) {
            setLinePairVisibility(firstLineText, firstLineValue, VISIBLE);
            setLinePairVisibility(secondLineText, secondLineValue, VISIBLE);
            setLinePairVisibility(thirdLineText, thirdLineValue, VISIBLE);

            invoiceRenderer.render(invoiceParams);
        } else {
            hideLinePairs();
        }
    }

    /**
     * Returns null only in history mode without an item. In other cases every sum starts at zero
     * and is overwritten only by the mode's source. Card, Google Pay and then QR are checked in
     * that order, so the first match wins. History mode also checks Apple Pay, and it sets card
     * commission to zero.
     */
    private InvoiceParams getInvoiceParams() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        double totalBonus = 0;
        double totalCash = 0;
        double totalCashless = 0;
        double totalCard = 0;
        double totalCardCommission = 0;
        String clientName = null;
        OrdersHistoryItem.PaySystem paySystem = null;

        if (displayType.equals("completion") || displayType.equals("payment")) {
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

            totalBonus = paymentOptions.getEffectiveBonusSum();
            totalCash = paymentOptions.getCashSum();
            totalCashless = paymentOptions.getCashlessSum();
            totalCard = paymentOptions.getCardSum();
            totalCardCommission = paymentOptions.getCardCommission();

            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                clientName = order.getClientName();
            }

            if (paymentOptions.isCardPayment()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (paymentOptions.isGpayPayment()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (paymentOptions.isQrPayment()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            }
        } else if (displayType.equals("history")) {
            if (historyItem == null) {
                return null;
            }

            OrderPaymentSummary paymentSummary = historyItem.getPaymentOptions();

            // Without a summary the sums stay at zero, but the client name and pay system still
            // come from the item.
            if (paymentSummary != null) {
                totalBonus = paymentSummary.getBonus();
                totalCash = paymentSummary.getCash();
                totalCashless = paymentSummary.getCashless();
                totalCard = paymentSummary.getCard();
            }

            clientName = historyItem.getClientName();
            totalCardCommission = 0;

            if (historyItem.isCardPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.CARD;
            } else if (historyItem.isGooglePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            } else if (historyItem.isApplePayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            } else if (historyItem.isQrPayUsed()) {
                paySystem = OrdersHistoryItem.PaySystem.QR;
            }
        }

        return new InvoiceParams(totalBonus, totalCash, totalCashless, totalCard, totalCardCommission, clientName, paySystem);
    }

    /**
     * Only completion mode with a card payment shows the total amount; every other case shows the
     * tips amount.
     */
    private String getNonHoldCostAmountValue() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (displayType.equals("completion") && paymentManager.getPaymentOptions().isCardPayment()) {
            return paymentManager.formatCurrency(paymentManager.getTotalAmount());
        } else {
            return paymentManager.formatCurrency(paymentManager.getTipsAmount());
        }
    }

    // region Common lines controller

    private void setLinePairVisibility(TextView textView, TextView valueView, int visibility) {
        textView.setVisibility(visibility);
        valueView.setVisibility(visibility);
    }

    // Hides all the lines
    private void hideLinePairs() {
        setLinePairVisibility(firstLineText, firstLineValue, GONE);
        setLinePairVisibility(secondLineText, secondLineValue, GONE);
        setLinePairVisibility(thirdLineText, thirdLineValue, GONE);
    }

    // endregion

    // region Invoice

    public static class InvoiceParams {
        public InvoiceParams(double bonusAmount, double cashAmount, double cashlessAmount, double cardAmount, double cardCommission, String clientName, OrdersHistoryItem.PaySystem paySystem) {
            this.bonusAmount = bonusAmount;
            this.cashAmount = cashAmount;
            this.cashlessAmount = cashlessAmount;
            this.cardAmount = cardAmount;
            this.cardCommission = cardCommission;
            this.clientName = clientName;
            this.paySystem = paySystem;
        }

        public double bonusAmount;

        public double cashAmount;
        public double cashlessAmount;

        public double cardAmount;
        public double cardCommission;

        public String clientName;
        public OrdersHistoryItem.PaySystem paySystem;
    }

    /**
     * Inner class with no state of its own, created anew for each showInvoice call. It writes
     * straight into the outer view's line fields.
     */
    private class InvoiceRenderer {
        /**
         * The set...Line helpers write only text and never touch visibility. The ...Res variants
         * first resolve a string resource for the label.
         */
        private void setFirstLine(String text, String value) {
            setLineTexts(firstLineText, firstLineValue, text, value);
        }

        private void setFirstLineRes(@StringRes int textRes, String value) {
            String text = getResources().getString(textRes);

            setFirstLine(text, value);
        }

        private void setSecondLine(String text, String value) {
            setLineTexts(secondLineText, secondLineValue, text, value);
        }

        private void setSecondLineRes(@StringRes int textRes, String value) {
            String text = getResources().getString(textRes);

            setSecondLine(text, value);
        }

        private void setThirdLine(String text, String value) {
            setLineTexts(thirdLineText, thirdLineValue, text, value);
        }

        private void setThirdLineRes(@StringRes int textRes, String value) {
            String text = getResources().getString(textRes);

            setThirdLine(text, value);
        }

        private void setLineTexts(TextView textView, TextView valueView, String text, String value) {
            textView.setText(text);
            valueView.setText(value);
        }

        /**
         * A bonus amount above zero chooses the bonus layout, in which bonuses take the first
         * line. Any other case uses the layout without bonuses.
         */
        void render(InvoiceParams invoiceParams) {
            if (invoiceParams == null) {
                return;
            }

            if (invoiceParams.bonusAmount > 0) {
                showBonusInvoice(invoiceParams);
            } else {
                showNonBonusInvoice(invoiceParams);
            }
        }

        /**
         * Shows the invoice with bonuses on the first line.
         */
        private void showBonusInvoice(InvoiceParams invoiceParams) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // The bonus amount goes through String.format, with the string returned by
            // getPaymentsCurrencyCode as the pattern.
            setFirstLineRes(R.string.order_statistics_bonuses, String.format(paymentManager.getPaymentsCurrencyCode(), invoiceParams.bonusAmount));
            firstLineValue.setVisibility(VISIBLE);

            // Card branch: the second text gets the client type, the third text gets the pay
            // system label, and paymentLine2Value gets the card amount. The second and third value
            // views are then hidden. For example, bonus 50 and card 200 show bonuses, then client
            // type, then "Card" with 200.
            if (invoiceParams.cardAmount > 0) {
                thirdLineText.setVisibility(VISIBLE);
                paymentLine1Value.setVisibility(GONE);
                paymentLine2Value.setVisibility(VISIBLE);

                bindLinesHidingRest(
                        secondLineText,
                        thirdLineText,
                        paymentLine2Value,
                        getOrderClientType(),
                        getPaySystemLabel(invoiceParams),
                        paymentManager.formatCurrency(invoiceParams.cardAmount)
                );

                // The commission label and value are written into the third pair after
                // bindLinesHidingRest, so they replace the pay system label in thirdLineText.
                if (invoiceParams.cardCommission > 0) {
                    setThirdLineRes(R.string.order_statistics_card_commission, paymentManager.formatCurrency(invoiceParams.cardCommission));
                }
            } else if (invoiceParams.cashAmount > 0 && invoiceParams.cashlessAmount > 0) {
                setSecondLineRes(R.string.order_statistics_cash, paymentManager.formatCurrency(invoiceParams.cashAmount));

                setThirdLine(
                        formatPaymentLabel(invoiceParams.clientName),
                        paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                );
            } else {
                if (invoiceParams.cashlessAmount > 0) {
                    setSecondLine(
                            formatPaymentLabel(invoiceParams.clientName),
                            paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                    );

                    paymentLine1Value.setVisibility(GONE);
                } else if (invoiceParams.cashAmount > 0) {
                    if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.QR) {
                        setSecondLineRes(R.string.select_payment_options_qr, paymentManager.formatCurrency(invoiceParams.cashAmount));
                    } else {
                        setSecondLineRes(R.string.order_statistics_cash, paymentManager.formatCurrency(invoiceParams.cashAmount));
                    }
                } else {
                    // With no cash, cashless or card amount, line two is cleared and line three is
                    // made invisible, so it still keeps its space in the layout.
                    setSecondLine(null, null);
                    setLinePairVisibility(thirdLineText, thirdLineValue, INVISIBLE);
                }
                // Every non-card bonus case ends by clearing line three and paymentLine2Value, so
                // the line-three text set on the cash-plus-cashless path never reaches this point.
                thirdLineText.setText(null);
                thirdLineValue.setText(null);
                paymentLine2Value.setText(null);
            }
        }

        /**
         * Shows the invoice without bonuses.
         */
        private void showNonBonusInvoice(InvoiceParams invoiceParams) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // Card branch: the first text gets the client type, the second text gets the pay
            // system label, and paymentLine1Value gets the amount. The third text and every value
            // view are hidden, so the amount is shown only through paymentLine1Value.
            if (invoiceParams.cardAmount > 0) {
                bindLinesHidingAll(
                        firstLineText,
                        secondLineText,
                        paymentLine1Value,
                        getOrderClientType(),
                        getPaySystemLabel(invoiceParams),
                        paymentManager.formatCurrency(invoiceParams.cardAmount)
                );

                // The commission is written to the third pair, but bindLinesHidingAll has just set
                // those views to GONE.
                if (invoiceParams.cardCommission > 0) {
                    setThirdLineRes(R.string.order_statistics_card_commission, paymentManager.formatCurrency(invoiceParams.cardCommission));
                }
            } else if (invoiceParams.cashAmount > 0 && invoiceParams.cashlessAmount > 0) {
                // The custom payment flag only switches between formatAmount and formatCurrency;
                // the two branches place the lines in the same way.
                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    String cashAmount = paymentManager.formatAmount(invoiceParams.cashAmount);
                    setFirstLine(getResources().getString(R.string.order_statistics_cash), cashAmount);

                    String cashlessAmount = paymentManager.formatAmount(invoiceParams.cashlessAmount);
                    setSecondLine(formatPaymentLabel(invoiceParams.clientName), cashlessAmount);
                } else {
                    setFirstLineRes(R.string.order_statistics_cash, paymentManager.formatCurrency(invoiceParams.cashAmount));
                    setSecondLine(
                            formatPaymentLabel(invoiceParams.clientName),
                            paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                    );
                }
            } else if (invoiceParams.cashlessAmount > 0) {
                ClientInfo clientInfo = findCurrentClient();
                if (clientInfo != null) {
                    String amount = OrderManager.getInstance().isCustomPaymentEnabled()
                            ? paymentManager.formatAmount(invoiceParams.cashlessAmount)
                            : paymentManager.formatCurrency(invoiceParams.cashlessAmount);

                    bindLinesHidingAll(firstLineText, secondLineText, paymentLine1Value,
                            getClientTypeName(clientInfo), invoiceParams.clientName, amount);
                } else {
                    if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                        String amount = paymentManager.formatAmount(invoiceParams.cashlessAmount);
                        setFirstLine(formatPaymentLabel(invoiceParams.clientName), amount);
                    } else {
                        setFirstLine(formatPaymentLabel(invoiceParams.clientName), paymentManager.formatCurrency(invoiceParams.cashlessAmount));
                    }
                }
            } else {
                // Here card and cashless are both zero. Cash alone fills line one, labeled QR when
                // the pay system is QR. When cash is also zero, no text is written, so the pairs
                // that showInvoice made visible keep their earlier text.
                paymentLine1Value.setVisibility(GONE);

                if (invoiceParams.cashAmount > 0) {
                    if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.QR) {
                        setFirstLineRes(R.string.select_payment_options_qr, paymentManager.formatCurrency(invoiceParams.cashAmount));
                    } else {
                        setFirstLineRes(R.string.order_statistics_cash, paymentManager.formatCurrency(invoiceParams.cashAmount));
                    }
                    setLinePairVisibility(secondLineText, secondLineValue, INVISIBLE);
                    setLinePairVisibility(thirdLineText, thirdLineValue, GONE);
                }
            }
        }

        /**
         * A non-empty name gets a colon, so "Team" becomes "Team:". A null or empty name falls
         * back to the generic cashless label.
         */
        private String formatPaymentLabel(String text) {
            return !TextUtils.isEmpty(text) ? text + ":" : getResources().getString(R.string.order_statistics_cashless);
        }

        /**
         * Each of the three target views is shown only if its text is non-empty, so an empty
         * client type or pay label hides that view. Unlike bindLinesHidingAll, the first value
         * view and the third text view are left as they are.
         */
        private void bindLinesHidingRest(TextView firstText, TextView secondText, TextView thirdText,
                                         String text1, String text2, String text3) {

            firstText.setVisibility(!TextUtils.isEmpty(text1) ? VISIBLE : GONE);
            secondText.setVisibility(!TextUtils.isEmpty(text2) ? VISIBLE : GONE);
            thirdText.setVisibility(!TextUtils.isEmpty(text3) ? VISIBLE : GONE);

            firstText.setText(text1);
            secondText.setText(text2);
            thirdText.setText(text3);

            secondLineValue.setVisibility(GONE);
            thirdLineValue.setVisibility(GONE);
        }

        /**
         * Same binding as bindLinesHidingRest, then it forces the third text and all three value
         * views to GONE. This leaves only the passed views able to show.
         */
        private void bindLinesHidingAll(TextView firstText, TextView secondText, TextView thirdText,
                                        String text1, String text2, String text3) {

            firstText.setVisibility(!TextUtils.isEmpty(text1) ? VISIBLE : GONE);
            secondText.setVisibility(!TextUtils.isEmpty(text2) ? VISIBLE : GONE);
            thirdText.setVisibility(!TextUtils.isEmpty(text3) ? VISIBLE : GONE);

            firstText.setText(text1);
            secondText.setText(text2);
            thirdText.setText(text3);

            thirdLineText.setVisibility(GONE);
            firstLineValue.setVisibility(GONE);
            secondLineValue.setVisibility(GONE);
            thirdLineValue.setVisibility(GONE);
        }

        /**
         * A history item takes precedence: family owners and family members both get the family
         * label, and everyone else is individual. Without an item, the current order's client id
         * is looked up in the client list. A missing order or an id of zero or less gives an empty
         * string, and bindLines... then hides that view.
         */
        private String getOrderClientType() {
            if (historyItem != null) {
                if (historyItem.isFamilyOwnerOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else if (historyItem.isFamilyMemberOrder()) {
                    return getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    return getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            }

            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                int clientCode = order.getClientId();
                if (clientCode > 0) {
                    List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
                    ClientInfo clientInfo = findClientInfo(clients, clientCode);

                    return getClientTypeName(clientInfo);
                }
            }

            return "";
        }

        /**
         * Checks entity before family, so a client flagged as both is labeled as an entity. A null
         * client gives an empty string.
         */
        private String getClientTypeName(ClientInfo clientInfo) {
            String clientType = "";

            if (clientInfo != null) {
                if (clientInfo.isEntity()) {
                    clientType = getResources().getString(R.string.activity_balance_item_client_type_entity);
                } else if (clientInfo.isFamily()) {
                    clientType = getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    clientType = getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            }

            return clientType;
        }

        /**
         * The label is empty unless the card amount is positive. A null pay system, or CARD, falls
         * through to the card label. The Google Pay and Apple Pay labels are literal strings that
         * already end with a colon.
         */
        private String getPaySystemLabel(InvoiceParams invoiceParams) {
            String label = "";

            if (invoiceParams.cardAmount > 0) {
                if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
                    label = "Google Pay:";
                } else if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
                    label = "Apple Pay:";
                } else if (invoiceParams.paySystem == OrdersHistoryItem.PaySystem.QR) {
                    label = getResources().getString(R.string.select_payment_options_qr);
                } else {
                    label = getResources().getString(R.string.order_statistics_card);
                }
            }

            return label;
        }

        /**
         * The lookup code comes from the history details' fare when an item is set; otherwise it
         * comes from the current order's client id. A missing source or a code of zero or less
         * returns null before the repository is queried.
         */
        private ClientInfo findCurrentClient() {
            int fareCode = 0;
            if (historyItem != null) {
                OrdersHistoryDetails historyItemDetails = historyItem.getHistoryItemDetails();
                if (historyItemDetails == null) {
                    return null;
                }

                fareCode = historyItemDetails.getFare();
                if (fareCode <= 0) {
                    return null;
                }
            } else {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order == null) {
                    return null;
                }

                fareCode = order.getClientId();
                if (fareCode <= 0) {
                    return null;
                }
            }

            List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
            return findClientInfo(clients, fareCode);
        }

        /**
         * Linear scan that skips null entries and returns the first client whose id matches. A
         * null or empty list returns null.
         */
        private ClientInfo findClientInfo(List<ClientInfo> clients, int code) {
            if (clients == null || clients.isEmpty()) {
                return null;
            }

            for (ClientInfo info : clients) {
                if (info == null) {
                    continue;
                }

                if (info.getId() == code) {
                    return info;
                }
            }

            return null;
        }
    }

    // endregion

    // region Padding

    private void updatePadding() {
        // Modes other than the three known ones fall through with no change to background or
        // padding.
        switch (displayType) {
            case "payment":
            case "completion":
                rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bottom_sided_rect_shadow_background));
                rootView.setPadding(
                        (int) (getResources().getDimension(R.dimen.normal_margin)),
                        (int) (getResources().getDimension(R.dimen.smallest_margin)),
                        (int) (getResources().getDimension(R.dimen.normal_margin)),
                        (int) (getResources().getDimension(R.dimen.small_margin))
                );
                break;
            case "history":
                rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_corners_background));

                // Extra bottom padding is used only while the third value is visible and has text.
                // This check relies on running after the renderer has set that line.
                float bottomPadding;
                if (thirdLineValue.getVisibility() == VISIBLE && !thirdLineValue.getText().equals("")) {
                    bottomPadding = getResources().getDimension(R.dimen.medium_margin);
                } else {
                    bottomPadding = getResources().getDimension(R.dimen.small_margin);
                }
                rootView.setPadding(
                        (int) (getResources().getDimension(R.dimen.large_icon_size)),
                        (int) (getResources().getDimension(R.dimen.small_margin)),
                        (int) (getResources().getDimension(R.dimen.large_icon_size)),
                        (int) bottomPadding
                );
                break;
        }
    }

    // endregion

    private void applyTextSizes(boolean small) {
        int largeTextSize;

        if (small) {
            largeTextSize = (int) getResources().getDimension(R.dimen.secondary_text_size);
        } else {
            largeTextSize = (int) getResources().getDimension(R.dimen.medium_text_size);
        }

        timeView.setTextSize(COMPLEX_UNIT_PX, largeTextSize);
        distanceView.setTextSize(COMPLEX_UNIT_PX, largeTextSize);

        firstLineText.setTextSize(COMPLEX_UNIT_PX, largeTextSize);
        secondLineText.setTextSize(COMPLEX_UNIT_PX, largeTextSize);

        thirdLineText.setTextSize(COMPLEX_UNIT_PX, largeTextSize);
        firstLineValue.setTextSize(COMPLEX_UNIT_PX, largeTextSize);

        secondLineValue.setTextSize(COMPLEX_UNIT_PX, largeTextSize);
        thirdLineValue.setTextSize(COMPLEX_UNIT_PX, largeTextSize);
    }
}
