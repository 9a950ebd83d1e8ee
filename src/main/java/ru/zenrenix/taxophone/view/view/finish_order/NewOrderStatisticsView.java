/*
 * Shows an order's payment summary: a compact header with the cost and a payment-method icon, and
 * a detail block with trip total, payment split rows, bonus, time and distance. Every figure is
 * read from singleton managers when the view fills itself. Payment figures come from options
 * passed to setLastLoadedPaymentOptions when set, otherwise from the payment manager. Construction
 * inflates the layout, binds views, applies the preliminary-order visibility switch, schedules a
 * one-time measurement of the detail block and fills the content; refresh repeats the fill.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import java.util.List;

import app.garlavex.GarlaVexManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

import data.DataManager;

import logging.ErrorLogger;

import androidx.core.content.res.ResourcesCompat;

/**
 * Exposes the detail container, the draggable container and their measured sizes so a host can
 * position or animate them. The collapsed flag is only stored and reported here; this view never
 * changes its own layout from it.
 */
public class NewOrderStatisticsView extends BaseView {

    /**
     * Called from the info icon click, but only when a listener is set and no history item has
     * been supplied.
     */
    public interface OrderStatisticsListener {
        void onExpanded();
    }

    private ImageView infoIcon;
    private ImageView icon;
    private ImageView icon2;
    private TextView cost;
    private TextView fullCost;

    private FrameLayout draggableContainer;
    private View root;

    private TextView totalCostLabel;
    private TextView totalCostValue;
    private TextView bonusCostLabel;
    private TextView bonusCostValue;
    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;
    private TextView paymentType2LineLabel;
    private TextView paymentType2LineValue;
    private TextView paymentTypeNameLabel;
    private TextView timeLabel;
    private TextView timeValue;
    private TextView distLabel;
    private TextView distValue;

    private ConstraintLayout detailContainer;
    private TextView title;

    /**
     * Height of the detail container, measured once after the first layout pass; reads as 0 until
     * then.
     */
    private int maxSize;

    private OrderStatisticsListener listener;

    private OrdersHistoryItem currentHistoryItem;
    /**
     * When non-null, every payment getter uses these options instead of the payment manager's
     * through getPaymentOptions.
     */
    private PaymentOptions lastPaymentOptions;

    /**
     * Set to true in initViews and changed afterwards only through setCollapsed.
     */
    private boolean collapsed;

    /**
     * A field initializer, so it is evaluated once per instance before the constructor body runs;
     * init already sees it, and later changes to the manager setting don't affect an existing
     * view.
     */
    private final boolean preliminaryOff = !OrderManager.getInstance().isOrderPreliminaryOn();
    /**
     * Top edge of the draggable container inside its parent, captured in the same layout pass as
     * maxSize; 0 before that pass.
     */
    private int draggableTop;

    /**
     * Inflation and the whole first fill happen here, so the managers must be ready before the
     * view is inflated.
     */
    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sizes read before layout would be zero, so both measurements wait for the first global
     * layout callback.
     */
    private void setupLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps the measurement to the first pass; later
                // layouts, such as a growing detail block, don't overwrite maxSize or
                // draggableTop.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                maxSize = AnimationUtils.getViewHeight(detailContainer);
                draggableTop = draggableContainer.getTop();
            }
        });
    }

    /**
     * Checks entity first, then family, otherwise individual; a null client gives an empty string,
     * not null, so setSecondaryRow still shows its row.
     */
    private String getClientTypeTitle(ClientInfo clientInfo) {
        String rowTitle = "";
        if (clientInfo != null) {
            String clientType = clientInfo.isEntity() ? getResources().getString(R.string.activity_balance_item_client_type_entity) :
                    clientInfo.isFamily() ? getResources().getString(R.string.nav_item_favorites_family_msg) :
                            getResources().getString(R.string.activity_balance_item_client_type_individual);

            rowTitle = clientType;
        }
        return rowTitle;
    }

    /**
     * A resource id of 0 returns null at once. A missing resource is logged and also gives null,
     * which leaves the target ImageView showing nothing.
     */
    private Drawable getDrawableOrNull(int resource) {
        if (resource != 0) {
            try {
                return ResourcesCompat.getDrawable(getContext().getResources(), resource, null);
            } catch (Resources.NotFoundException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
        return null;
    }

    /**
     * Searches the manager's full card list with a case-insensitive id match. A null or empty id
     * returns null without querying the manager.
     */
    private BankCard findCardById(String cardId) {
        if (cardId != null && !cardId.isEmpty()) {
            List<BankCard> cards = PaymentManager.getInstance().getCardList();
            if (cards != null && !cards.isEmpty()) {
                for (BankCard card : cards) {
                    if (card != null && card.getId().equalsIgnoreCase(cardId)) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fallback lookup in the list the manager keeps for the client's card-client id; callers try
     * it only after findCardById found nothing.
     */
    private BankCard findCardByIdForClient(String cardId, ClientInfo clientInfo) {
        if (cardId == null || cardId.isEmpty() || clientInfo == null) {
            return null;
        }
        List<BankCard> cards = PaymentManager.getInstance().getCardsForClient(clientInfo.getCardClientId());
        if (cards == null || cards.isEmpty()) {
            return null;
        }
        for (BankCard card : cards) {
            if (card != null && card.getId().equalsIgnoreCase(cardId)) {
                return card;
            }
        }
        return null;
    }

    /**
     * The order manager's flag picks formatAmount when set, otherwise formatCurrency, so every
     * money text in this view follows one format.
     */
    private String formatMoney(double amount) {
        return OrderManager.getInstance().getOrderPriceFormattedEnabled() ? PaymentManager.getInstance().formatAmount(amount) : PaymentManager.getInstance().formatCurrency(amount);
    }

    /**
     * findViews must run before anything else touches the fields. updateVisibility sets the
     * baseline, which the fills inside initViews then adjust for the non-preliminary case. The
     * layout listener only fires after this method returns, so AnimationUtils.prepare in initViews
     * reaches the detail container before it is measured.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);

        findViews();
        updateVisibility();
        setupLayoutListener();
        initViews();
        setupClickListeners();
    }

    private void findViews() {
        root = findViewById(R.id.statistics_root);
        title = findViewById(R.id.statistics_title);

        infoIcon = findViewById(R.id.statistics_info);
        icon = findViewById(R.id.statistics_icon);
        icon2 = findViewById(R.id.statistics_icon_2);
        cost = findViewById(R.id.statistics_cost);
        fullCost = findViewById(R.id.statistics_full_cost);

        // Strikes through the full price; updatePaymentInfo shows it next to the discounted cost
        // when a bonus applies.
        fullCost.setPaintFlags(fullCost.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        detailContainer = findViewById(R.id.statistics_detail_container);
        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = findViewById(R.id.statistics_total_cost_value);

        bonusCostLabel = findViewById(R.id.statistics_bonus_cost_lable);
        bonusCostValue = findViewById(R.id.statistics_bonus_cost_value);

        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);

        paymentType2LineLabel = findViewById(R.id.statistics_payment_type_2_line_lable);
        paymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);

        // The second payment line starts hidden. Only setSecondaryRow shows it, and
        // updateVisibility never touches it.
        paymentType2LineLabel.setVisibility(GONE);
        paymentType2LineValue.setVisibility(GONE);

        paymentTypeNameLabel = findViewById(R.id.statistics_payment_type_name_lable);

        // Also hidden here, but updateVisibility makes it visible again when preliminaryOff is
        // false; setTitleRow and updatePaymentRows then set its final state.
        paymentTypeNameLabel.setVisibility(GONE);

        timeLabel = findViewById(R.id.statistics_time_lable);
        timeValue = findViewById(R.id.statistics_time_value);
        distLabel = findViewById(R.id.statistics_dist_lable);
        distValue = findViewById(R.id.statistics_dist_value);

        draggableContainer = findViewById(R.id.statistics_draggable_container);
    }

    /**
     * A client card gets a fixed literal title. Otherwise a QR card payment, per isQrPayment, gets
     * the QR string and anything else gets the plain card string.
     */
    private String getCardTitle() {
        String rowTitle;

        if (hasClientCard()) {
            rowTitle = "Google Pay:";
        } else {
            rowTitle = isQrPayment() ? getResources().getString(R.string.select_payment_options_qr) : getResources().getString(R.string.order_statistics_card);
        }
        return rowTitle;
    }

    /**
     * Matches the current order's client id against the repository's client list. With no order,
     * an empty list or no match, it falls back to the repository's current client, so it returns
     * null only when that is null too.
     */
    private ClientInfo getClientInfoFromOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            int clientId = order.getClientId();

            List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();

            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo client : clients) {
                    if (client != null && client.getId() == clientId) {
                        return client;
                    }
                }
            }
        }
        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    /**
     * Picks the header icon in a fixed priority tree. The first split is whether an effective
     * bonus exists, then the positive sums are checked in order. Card brands are shown through a
     * card lookup by the selected id. If no branch assigns a drawable, for example a client that
     * is not entity, individual or family, the result is null. Example: no bonus, cash 0, cashless
     * 0, card 500, not a client card, not QR, and the card is Visa: the result is the Visa icon.
     */
    private Drawable getPaymentOptionImageRes() {
        Drawable imageRes = null;
        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null) {
            // Bonus branch: cashless first, then the no-card-sum cases, then a positive card sum.
            if (paymentOptions.getEffectiveBonusSum() > 0) {
                // Cashless with a bonus: the business or individual icon by client type, replaced
                // by the cash icon when any cash sum remains; no client found gives the individual
                // icon.
                if (paymentOptions.getCashlessSum() > 0) {
                    ClientInfo clientInfo = getClientInfoFromOrder();

                    if (clientInfo != null) {
                        if (clientInfo.isEntity()) {
                            imageRes = paymentOptions.getCashSum() == 0 ? BitmapUtils.getDrawable(R.drawable.ic_acc_business_large) : BitmapUtils.getDrawable(R.drawable.ic_cash);
                        } else if (clientInfo.isIndividual() || clientInfo.isFamily() || clientInfo.isIndividual()) {
                            imageRes = paymentOptions.getCashSum() == 0 ? BitmapUtils.getDrawable(R.drawable.ic_individual) : BitmapUtils.getDrawable(R.drawable.ic_cash);
                        }
                    } else {
                        imageRes = BitmapUtils.getDrawable(R.drawable.ic_individual);
                    }
                } else {
                    // No card sum: checks the wallet flag, then QR, then the card-payment flag
                    // with a brand lookup, then client cashless by type, and finally cash.
                    if (paymentOptions.getCardSum() <= 0) {
                        if (paymentOptions.isGooglePay()) {
                            imageRes = AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                        } else {
                            if (isQrPayment()) {
                                imageRes = BitmapUtils.getDrawable(R.drawable.ic_qr);
                            } else {
                                if (paymentOptions.isCardPayment()) {
                                    BankCard bankCard = findCardById(getSelectedCardId());
                                    if (bankCard != null) {
                                        if (bankCard.isVisa()) {
                                            imageRes = getDrawableOrNull(R.drawable.ic_visa);
                                        } else if (bankCard.isMastercard()) {
                                            imageRes = getDrawableOrNull(R.drawable.ic_mastercard);
                                        } else {
                                            imageRes = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                                        }
                                    } else {
                                        imageRes = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                                    }
                                } else {
                                    if (paymentOptions.isClientUseCashless()) {
                                        ClientInfo clientInfo = getClientInfoFromOrder();

                                        if (clientInfo != null) {
                                            if (clientInfo.isEntity()) {
                                                imageRes = BitmapUtils.getDrawable(R.drawable.ic_acc_business_large);
                                            } else {
                                                imageRes = BitmapUtils.getDrawable(R.drawable.ic_individual);
                                            }
                                        }
                                    } else {
                                        imageRes = BitmapUtils.getDrawable(R.drawable.ic_cash);
                                    }
                                }
                            }
                        }
                    } else {
                        // A positive card sum tries the global card list, then the order client's
                        // cards. The QR check wins over the brand even when a card is found.
                        BankCard bankCard = findCardById(getSelectedCardId());
                        if (bankCard == null) {
                            bankCard = findCardByIdForClient(getSelectedCardId(), getClientInfoFromOrder());
                        }
                        if (bankCard != null) {
                            if (!isQrPayment()) {
                                if (bankCard.isVisa()) {
                                    imageRes = getDrawableOrNull(R.drawable.ic_visa);
                                } else if (bankCard.isMastercard()) {
                                    imageRes = getDrawableOrNull(R.drawable.ic_mastercard);
                                } else {
                                    imageRes = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                                }
                            } else {
                                imageRes = BitmapUtils.getDrawable(R.drawable.ic_qr);
                            }
                        } else {
                            if (isQrPayment()) {
                                imageRes = BitmapUtils.getDrawable(R.drawable.ic_qr);
                            } else {
                                imageRes = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                            }
                        }
                    }
                }
            } else {
                // No bonus: cash comes first, and isQrPayment can still turn it into the QR icon
                // when a card sum also exists. Cashless comes next, then card.
                if (paymentOptions.getCashSum() > 0) {
                    imageRes = isQrPayment() ? BitmapUtils.getDrawable(R.drawable.ic_qr) : BitmapUtils.getDrawable(R.drawable.ic_cash);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    ClientInfo clientInfo = getClientInfoFromOrder();

                    if (clientInfo != null) {
                        if (clientInfo.isEntity()) {
                            imageRes = paymentOptions.getCashSum() == 0 ? BitmapUtils.getDrawable(R.drawable.ic_acc_business_large) : BitmapUtils.getDrawable(R.drawable.ic_cash);
                        } else if (clientInfo.isIndividual() || clientInfo.isFamily() || clientInfo.isIndividual()) {
                            imageRes = paymentOptions.getCashSum() == 0 ? BitmapUtils.getDrawable(R.drawable.ic_individual) : BitmapUtils.getDrawable(R.drawable.ic_cash);
                        }
                    } else {
                        imageRes = BitmapUtils.getDrawable(R.drawable.ic_individual);
                    }
                } else if (paymentOptions.getCardSum() > 0) {
                    // The client-card case short-circuits to the wallet mark. Otherwise it does
                    // the same card lookup and brand choice as the bonus branch.
                    if (!hasClientCard()) {
                        if (isQrPayment()) {
                            imageRes = BitmapUtils.getDrawable(R.drawable.ic_qr);
                        } else {
                            BankCard bankCard = findCardById(getSelectedCardId());
                            if (bankCard == null) {
                                bankCard = findCardByIdForClient(getSelectedCardId(), getClientInfoFromOrder());
                            }

                            if (bankCard != null) {
                                if (bankCard.isVisa()) {
                                    imageRes = getDrawableOrNull(R.drawable.ic_visa);
                                } else if (bankCard.isMastercard()) {
                                    imageRes = getDrawableOrNull(R.drawable.ic_mastercard);
                                } else {
                                    imageRes = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                                }
                            } else {
                                if (isQrPayment()) {
                                    imageRes = BitmapUtils.getDrawable(R.drawable.ic_qr);
                                } else {
                                    imageRes = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
                                }
                            }
                        }
                    } else {
                        imageRes = AppCompatResources.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    }
                }
            }
        }
        return imageRes;
    }

    /**
     * The single source for payment figures in this view.
     */
    private PaymentOptions getPaymentOptions() {
        return lastPaymentOptions != null ? lastPaymentOptions : PaymentManager.getInstance().getPaymentOptions();
    }

    /**
     * Needs a current order and a non-empty group name from GarlaVexManager, otherwise null. The
     * card field is keyed by the order id as a string plus that group name; when it is empty, the
     * client card name stored for the order id is used instead.
     */
    private String getSelectedCardId() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();
        String currentGroupName = GarlaVexManager.getInstance().getSelectedGroupName();

        if (order != null && currentGroupName != null && !currentGroupName.isEmpty()) {
            String cardId = paymentManager.getCardField(String.valueOf(order.getId()), currentGroupName);

            if (cardId == null || cardId.isEmpty()) {
                cardId = paymentManager.getClientCardName(order.getId());
            }

            return cardId;
        }
        return null;
    }

    /**
     * Returns null unless options, client and order all exist. For every client type, a non-QR
     * card sum takes priority and gives the card string. Otherwise a positive cashless sum gives a
     * name, which depends on the client type. With neither sum positive the result is null, and
     * setTitleRow then hides the name label.
     */
    private String getSubtitle() {
        String subtitle = null;
        ClientInfo clientInfo = getClientInfoFromOrder();
        PaymentOptions paymentOptions = getPaymentOptions();
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (paymentOptions != null && clientInfo != null && order != null) {
            if (clientInfo.isEntity()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaySystem()) {
                    subtitle = getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    subtitle = clientInfo.getName();
                }
            } else if (clientInfo.isIndividual()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaySystem()) {
                    subtitle = getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    // Example: an individual client paying 300 cashless on a ride that is neither
                    // shared nor private gets the order's first and last name joined with one
                    // space, by the format string.
                    subtitle = order.isSharedRide() || order.isPrivate() ? clientInfo.getName() : String.format("%1$s %2$s", order.getFirstName(), order.getLastName());
                }
            } else if (clientInfo.isFamily()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaySystem()) {
                    subtitle = getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    // Family clients show the order holder's name only for corporate-account
                    // orders, otherwise the client's name.
                    subtitle = order.isCorporateAccount() ?
                            String.format("%1$s %2$s", order.getFirstName(), order.getLastName()) :
                            clientInfo.getName();
                }
            } else {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaySystem()) {
                    subtitle = getResources().getString(R.string.order_statistics_card_new);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    subtitle = clientInfo.getName();
                }
            }
        }
        return subtitle;
    }

    /**
     * Null without options or client. Any cashless or card sum gives a title: QR first, then the
     * client-type label, with individual as the default for unknown types. Otherwise the title is
     * the cash text.
     */
    private String getTitle() {
        PaymentOptions paymentOptions = getPaymentOptions();
        ClientInfo clientInfo = getClientInfoFromOrder();
        String title = null;

        if (paymentOptions != null && clientInfo != null) {
            if (paymentOptions.getCashlessSum() > 0 || paymentOptions.getCardSum() > 0) {
                if (paymentOptions.isQrPaySystem()) {
                    title = getResources().getString(R.string.select_payment_options_qr);
                } else if (clientInfo.isEntity()) {
                    title = getResources().getString(R.string.activity_balance_item_client_type_entity);
                } else if (clientInfo.isIndividual()) {
                    title = getResources().getString(R.string.activity_balance_item_client_type_individual);
                } else if (clientInfo.isFamily()) {
                    title = getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    title = getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            } else {
                title = getResources().getString(R.string.statistics_cash_text);
            }
        }
        return title;
    }

    /**
     * When cash is mixed with cashless or card, only the cash part is formatted; otherwise the
     * total. Example: total 900, cash 300, card 600 gives the formatted 300. With no options it
     * returns an empty string.
     */
    private String getTotalOrderCost() {
        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null) {
            double total = paymentOptions.getTotalSum();
            double card = paymentOptions.getCardSum();
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();

            return cash > 0 && (cashless > 0 || card > 0) ?
                    formatMoney(cash) :
                    formatMoney(total);
        }
        return "";
    }

    /**
     * Full trip price; an empty string when no options exist.
     */
    private String getTripCost() {
        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null ? formatMoney(paymentOptions.getTotalSum()) : "";
    }

    /**
     * Defaults to a formatted zero. With a bonus, it takes the first positive sum among cash,
     * cashless and card. Example: bonus 100, cash 0, cashless 0, card 400 gives the formatted 400.
     */
    private String getWithBonusCost() {
        PaymentOptions paymentOptions = getPaymentOptions();
        String cost = formatMoney(0);

        if (paymentOptions != null && paymentOptions.getEffectiveBonusSum() > 0) {
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();
            double card = paymentOptions.getCardSum();

            if (cash > 0) {
                cost = formatMoney(cash);
            } else if (cashless > 0) {
                cost = formatMoney(cashless);
            } else if (card > 0) {
                cost = formatMoney(card);
            }
        }
        return cost;
    }

    private boolean hasBonus() {
        PaymentOptions paymentOptions = getPaymentOptions();
        return paymentOptions != null && paymentOptions.getEffectiveBonusSum() > 0;
    }

    /**
     * False when there is no current order; otherwise the manager decides by order id.
     */
    private boolean hasClientCard() {
        boolean hasClientCard = false;
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            hasClientCard = PaymentManager.getInstance().isClientCard(order.getId());
        }
        return hasClientCard;
    }

    /**
     * Requires both the QR pay-system flag and a positive card sum. A QR flag on a cash-only
     * payment gives false.
     */
    private boolean isQrPayment() {
        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null && paymentOptions.isQrPaySystem() && paymentOptions.getCardSum() > 0;
    }

    /**
     * Without a listener the click does nothing, even when a history item is set. With an item, it
     * is stored in DataManager before the history screen starts, and the listener is not called.
     */
    private void onDetailsClick(View view) {
        if (listener != null) {
            if (currentHistoryItem != null) {
                DataManager.getInstance().setCurrentHistoryItem(currentHistoryItem);
                OrdersHistoryActivity.start(getContext(), currentHistoryItem != null, null);
            } else {
                listener.onExpanded();
            }
        }
    }

    /**
     * In preliminary-off mode it only clears and hides the name label; the label and value keep
     * the GONE state from updateVisibility. An empty title becomes INVISIBLE so the row keeps its
     * space, while an empty name collapses with GONE. The amount is always written and shown.
     */
    private void setTitleRow(String rowTitle, String name, double amount) {
        if (preliminaryOff) {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(GONE);
            return;
        }

        if (!TextUtils.isEmpty(rowTitle)) {
            paymentTypeLabel.setText(rowTitle);
            paymentTypeLabel.setVisibility(VISIBLE);
        } else {
            paymentTypeLabel.setText(null);
            paymentTypeLabel.setVisibility(INVISIBLE);
        }

        if (!TextUtils.isEmpty(name)) {
            paymentTypeNameLabel.setText(name);
            paymentTypeNameLabel.setVisibility(VISIBLE);
        } else {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(GONE);
        }

        paymentTypeValue.setText(formatMoney(amount));
        paymentTypeValue.setVisibility(VISIBLE);
    }

    /**
     * Hides both views in preliminary-off mode or when title is null and amount is 0. When hidden,
     * the old text is left in place, not cleared.
     */
    private void setPrimaryRow(String title, double amount) {
        int visibility;

        if (preliminaryOff || (title == null && amount == 0)) {
            visibility = View.GONE;
        } else {
            paymentTypeLabel.setText(title);
            paymentTypeValue.setText(formatMoney(amount));

            visibility = View.VISIBLE;
        }
        paymentTypeLabel.setVisibility(visibility);
        paymentTypeValue.setVisibility(visibility);
    }

    /**
     * Same rule as setPrimaryRow, applied to the second payment line.
     */
    private void setSecondaryRow(String title, double amount) {
        int visibility;
        if (preliminaryOff || (title == null && amount == 0)) {
            visibility = View.GONE;
        } else {
            paymentType2LineLabel.setText(title);
            paymentType2LineValue.setText(formatMoney(amount));

            visibility = View.VISIBLE;
        }
        paymentType2LineLabel.setVisibility(visibility);
        paymentType2LineValue.setVisibility(visibility);
    }

    /**
     * Shows or hides everything in the summary from the one flag. Individual rows can later be
     * hidden again by the row setters.
     */
    private void updateVisibility() {
        icon.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        icon2.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);

        cost.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        fullCost.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);

        detailContainer.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        totalCostLabel.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        totalCostValue.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        bonusCostLabel.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        bonusCostValue.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        paymentTypeLabel.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        paymentTypeValue.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        paymentTypeNameLabel.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        timeLabel.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        timeValue.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        distLabel.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        distValue.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);
        draggableContainer.setVisibility(preliminaryOff ? View.GONE : View.VISIBLE);

        // Only the preliminary-off case changes the root background; otherwise the layout's own
        // background stays.
        if (preliminaryOff) {
            root.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }
    }

    /**
     * The bonus row appears only for a positive effective bonus. Otherwise both texts are cleared
     * and collapsed with GONE.
     */
    private void updateBonusRow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null && paymentOptions.getEffectiveBonusSum() > 0) {
            bonusCostLabel.setText(R.string.select_payment_options_bonus);
            bonusCostValue.setText(String.format(paymentManager.getPaymentsCurrencyCode(), paymentOptions.getEffectiveBonusSum()));

            bonusCostLabel.setVisibility(VISIBLE);
            bonusCostValue.setVisibility(VISIBLE);
        } else {
            bonusCostLabel.setText(null);
            bonusCostValue.setText(null);

            bonusCostLabel.setVisibility(GONE);
            bonusCostValue.setVisibility(GONE);
        }
    }

    /**
     * Resets the second line first so a line from an earlier refresh doesn't remain. The main row
     * uses the first positive of cashless, cash and card, and the second line shows cash next to
     * cashless or card, or card next to cash. Example: cashless 0, cash 200, card 500 gives a main
     * row of 200 with the title and subtitle, and a second card line of 500.
     */
    private void updatePaymentRows() {
        PaymentOptions paymentOptions = getPaymentOptions();
        if (paymentOptions != null) {
            double cash = paymentOptions.getCashSum();
            double cashless = paymentOptions.getCashlessSum();
            double card = paymentOptions.getCardSum();

            setSecondaryRow(null, 0);

            if (cashless > 0) {
                setTitleRow(getTitle(), getSubtitle(), cashless);
                if (cash > 0) {
                    setSecondaryRow(
                            getResources().getString(R.string.statistics_cash_text),
                            cash
                    );
                }
            } else {
                if (cash > 0) {
                    setTitleRow(getTitle(), getSubtitle(), cash);
                    if (cashless > 0) {
                        setSecondaryRow(getClientTypeTitle(getClientInfoFromOrder()), cashless);
                    } else {
                        if (card > 0) {
                            setSecondaryRow(getCardTitle(), card);
                        }
                    }
                } else {
                    if (card > 0) {
                        setTitleRow(getTitle(), getSubtitle(), card);
                        if (cash > 0) {
                            setSecondaryRow(
                                    getResources().getString(R.string.statistics_cash_text),
                                    cash
                            );
                        }
                    } else {
                        // No positive sum: the main row and the name label are hidden.
                        setPrimaryRow(null, 0);
                        paymentTypeNameLabel.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * The info icon is the only clickable element this view wires.
     */
    private void setupClickListeners() {
        infoIcon.setOnClickListener(this::onDetailsClick);
    }

    /**
     * Prepares the detail container for animation before the first fill and starts in the
     * collapsed state.
     */
    private void initViews() {
        AnimationUtils.prepare(detailContainer);
        collapsed = true;

        updatePaymentInfo();
        updateAll();
    }

    private void updateTripRow() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    /**
     * The label is a fixed resource; the value text is whatever formatted string OrderManager
     * returns.
     */
    private void updateDistanceRow() {
        distLabel.setText(R.string.statistics_dist_text);
        distValue.setText(OrderManager.getInstance().getFormattedCost());
    }

    /**
     * The top margin follows the name label's visibility, so this must run after
     * updatePaymentRows, as updateAll orders it. Setting the params again and requesting layout
     * applies the new margin at once.
     */
    private void updateTimeRow() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) timeLabel.getLayoutParams();
        if (params != null) {
            if (paymentTypeNameLabel.getVisibility() == VISIBLE) {
                params.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
            } else {
                params.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            }
            timeLabel.setLayoutParams(params);

            timeLabel.requestLayout();
            timeValue.requestLayout();
        }

        timeLabel.setText(R.string.requirements_views_pre_order_time);
        timeValue.setText(OrderManager.getInstance().getFormattedTime());
    }

    /**
     * The order matters: the payment rows settle the name label before updateTimeRow reads it.
     */
    private void updateAll() {
        updateTripRow();
        updatePaymentRows();
        updateBonusRow();
        updateTimeRow();
        updateDistanceRow();
    }

    /**
     * The icon and title are always set. The cost text and payment icon are filled only when
     * preliminary ordering is on. With a bonus, the discounted cost sits next to the
     * struck-through full price; otherwise the full price is hidden.
     */
    private void updatePaymentInfo() {
        infoIcon.setImageResource(R.drawable.tariff_info_selector);

        title.setText(R.string.statistics_title_text);

        if (!preliminaryOff) {
            String cachedCost = getWithBonusCost();
            String fullCostValue = getTripCost();

            if (hasBonus()) {
                cost.setText(cachedCost);
                fullCost.setText(fullCostValue);
                fullCost.setVisibility(VISIBLE);
            } else {
                cost.setText(fullCostValue);

                fullCost.setText(null);

                // getTotalOrderCost gives the cash part when cash is mixed with another method,
                // and the total otherwise.
                cost.setText(getTotalOrderCost());
                fullCost.setVisibility(GONE);
            }

            // A client card uses icon2 and makes icon INVISIBLE so it keeps its space. Otherwise
            // icon is shown and icon2 collapses with GONE.
            if (hasClientCard()) {
                icon2.setImageDrawable(getPaymentOptionImageRes());
                icon2.setVisibility(VISIBLE);
                icon.setVisibility(INVISIBLE);
            } else {
                icon.setImageDrawable(getPaymentOptionImageRes());
                icon.setVisibility(VISIBLE);
                icon2.setVisibility(GONE);
            }
        }
    }

    /**
     * Refills the header and detail rows from current manager data. It does not re-measure sizes,
     * reset collapsed or reapply updateVisibility.
     */
    @Override
    public void refresh() {
        updatePaymentInfo();
        updateAll();
    }

    /* public methods */

    public void setCurrentHistoryItem(OrdersHistoryItem currentItem) {
        // A non-null item makes the info click open the history screen; null restores the listener
        // callback.
        currentHistoryItem = currentItem;
    }

    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        // Takes effect on the next refresh; null goes back to the payment manager's options.
        lastPaymentOptions = paymentOptions;
    }

    public void setListener(OrderStatisticsListener listener) {
        // Needed for any info-click response, including opening history.
        this.listener = listener;
    }

    public View getDetailView() {
        return detailContainer;
    }

    public int getDraggableTop() {
        // Stays 0 until the first layout pass has run.
        return draggableTop;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    public int getMinSize() {
        // Always 0, the lower bound paired with getMaxSize.
        return 0;
    }

    public int getMaxSize() {
        // 0 before the first layout pass, so callers should wait for layout before using it.
        return maxSize;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        // Only stores the flag that isCollapsed returns; no layout change happens here.
        this.collapsed = collapsed;
    }
}
