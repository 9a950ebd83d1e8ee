/*
 * Renders a menu panel with up to three tabs (payment type, requirements and pre-order time) whose
 * presence and widths follow three flags read from PaymentManager, RequirementsManager and
 * OrderManager. The constructor inflates the layout and binds every child once. refreshState, an
 * override of a BaseMenuView hook, re-reads those managers and refreshes, in order, the
 * guidelines, the height, the payment details, the requirement counter and the pre-order date, but
 * only while the view is shown. setSelectedTab turns a tab index into a TabViews tuple whose first
 * slot is the highlighted tab, and updateTabColors recolors the tabs from that tuple. Taps on the
 * three tab areas go by view id to an optional TabClickListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import app.clientinfo.ClientInfoRepository;

import app.sybera.SybeRaManager;

import java.util.Date;
import java.util.List;

import dates.DateFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import app.order.OrderManager;

import app.payments.PaymentManager;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

/**
 * The view is its own click listener for all three tab areas, so onClick has to tell them apart by
 * view id.
 */
public class MainMenuPaymentView extends BaseMenuView implements View.OnClickListener {

    /**
     * Root ConstraintLayout whose guideline_0 and guideline_1 percentages updateGuidelines
     * rewrites to size the tabs.
     */
    private ConstraintLayout rootLayout;

    /**
     * Each tab stacks two icons: an accent icon for the selected state and a tinted one for the
     * unselected state. updateTabColors switches between them only through alpha, never through
     * visibility.
     */
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;

    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    /**
     * Clickable area of the payment tab; onClick matches its id, and updateTabColors recolors its
     * background.
     */
    private View paymentTypeTabView;
    /**
     * Groups let updateGuidelines and the per-tab update methods show or hide all views of a tab
     * with one call.
     */
    private Group paymentGroup;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    /**
     * Badge showing how many requirements are selected; updateRequirements fills it, and
     * updateTabColors recolors its background when selection moves to or from the requirements
     * tab.
     */
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private View requirementsTabView;
    private Group requirementsGroup;

    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private TextView preOrderLabel;
    /**
     * dateTime and flightNumber are filled only for an order draft that is not immediate;
     * otherwise they are blanked.
     */
    private TextView dateTime;
    private TextView flightNumber;
    private View preOrderTimeTabView;
    private Group preOrderTimeGroup;

    /**
     * May be null. onClick checks it before every callback, so taps do nothing until setListener
     * is called.
     */
    private TabClickListener listener;
    /**
     * Lower bound for this view's height, set through setHeight. The default of zero turns
     * adjustHeight off.
     */
    private int minHeight;

    /**
     * Inflation and binding run here, so the child fields are looked up before any refresh or tab
     * selection uses them.
     */
    public MainMenuPaymentView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Builds the TabViews tuple for a tab index. Slot one holds the tab to highlight and slots two
     * and three hold the others. Index 1 puts payment first, index 2 puts pre-order first, and any
     * other value, 0 included, puts requirements first. When pre-order is disabled, each pre-order
     * view is passed as null, so the pre-order tab's slot is empty.
     */
    private TabViews createTabViews(int index) {
        ImageView unselected3 = null;
        // Read on every call, so the tuple reflects the pre-order setting at the moment a tab is
        // selected, not the one at bind time.
        boolean isLocationAllowed = OrderManager.getInstance().isPreOrderEnabled();
        OrderManager.getInstance();

        TabViews tabViews;
        switch (index) {
            case 1:
                tabViews = new TabViews(paymentTypeTabView, requirementsTabView, isLocationAllowed ? preOrderTimeTabView : null,
                        paymentTypeName, requirementsLabel, isLocationAllowed ? preOrderLabel : null,
                        paymentTypeIcon, requirementsIcon, isLocationAllowed ? preOrderTimeIcon : null,
                        paymentTypeIconUnselected, requirementsIconUnselected,
                        isLocationAllowed ? preOrderTimeIconUnselected : unselected3);
                break;
            case 2:
                tabViews = new TabViews(isLocationAllowed ? preOrderTimeTabView : null, requirementsTabView, paymentTypeTabView,
                        isLocationAllowed ? preOrderLabel : null, requirementsLabel, paymentTypeName,
                        isLocationAllowed ? preOrderTimeIcon : null, paymentTypeIcon, requirementsIcon,
                        isLocationAllowed ? preOrderTimeIconUnselected : unselected3,
                        paymentTypeIconUnselected, requirementsIconUnselected);
                break;
            default:
                tabViews = new TabViews(requirementsTabView, paymentTypeTabView, isLocationAllowed ? preOrderTimeTabView : null,
                        requirementsLabel, paymentTypeName, isLocationAllowed ? preOrderLabel : null,
                        requirementsIcon, paymentTypeIcon, isLocationAllowed ? preOrderTimeIcon : null,
                        requirementsIconUnselected, paymentTypeIconUnselected,
                        isLocationAllowed ? preOrderTimeIconUnselected : unselected3);
                break;
        }
        return tabViews;
    }

    /**
     * Inflates with attachToRoot true, which makes this view the parent of the inflated root.
     * bindViews must run afterwards, because findViewById finds nothing before inflation.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        bindViews();
    }

    /**
     * Looks up each child once, registers this view as click listener on the three tab areas, and
     * sets the labels and icons that do not depend on later state.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);

        paymentTypeIcon = findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = findViewById(R.id.payment_type_tab_view);
        paymentTypeTabView.setOnClickListener(this);
        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon = findViewById(R.id.requirements_icon);
        // The requirements icons are set here and again in updateRequirements, which also clears
        // them when the feature is off or fewer than two features are enabled.
        requirementsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_requirements));
        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));

        requirementsCounter = findViewById(R.id.requirements_counter);
        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);
        // The pre-order icons get drawables only if pre-order is enabled at bind time. No refresh
        // method sets them again, so they keep whatever the layout gave them otherwise.
        if (OrderManager.getInstance().isPreOrderEnabled()) {
            preOrderTimeIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }

        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        dateTime = findViewById(R.id.date_time);
        flightNumber = findViewById(R.id.flight_number);
        preOrderTimeTabView = findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);
        preOrderTimeGroup = findViewById(R.id.pre_order_time_group);
    }

    /**
     * Paints the counter badge background with the accent color. Both a plain ColorDrawable and a
     * shape GradientDrawable background are handled, and a background of any other type is left as
     * it is.
     */
    private void tintCounterBackground() {

        int color = ContextCompat.getColor(getContext(), R.color.accent);
        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) requirementsCounter.getBackground();
            if (colorDrawable != null) {
                colorDrawable.setColor(color);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) requirementsCounter.getBackground();
            if (gradientDrawable != null) {
                gradientDrawable.setColor(color);
            }
        }
    }

    /**
     * Highlights slot one of the tuple and dims slots two and three. Slot one's background goes
     * from tabs_transparent_layer to the constant 16777215, its title goes from secondary accent
     * to accent, and its accent icon fades in. The other two slots make the reverse change. With
     * animate false the end values are set directly instead.
     */
    private void updateTabColors(TabViews tabViews, boolean animate) {
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        // The unselected icons change alpha at once in both modes: slot one's is hidden and the
        // others' are shown. Only the backgrounds, titles and accent icons are animated.
        if (tabViews.firstTabIconUnselected != null) {
            tabViews.firstTabIconUnselected.setAlpha(0.0f);
        }
        if (tabViews.secondTabIconUnselected != null) {
            tabViews.secondTabIconUnselected.setAlpha(1.0f);
        }
        if (tabViews.thirdTabIconUnselected != null) {
            tabViews.thirdTabIconUnselected.setAlpha(1.0f);
        }
        View view = tabViews.firstTabView;
        if (animate) {
            AnimationUtils.animateBackgroundColor(view, unselectedColor, 16777215);
            AnimationUtils.animateTextColor(tabViews.firstTabTitle, secondaryAccentColor, selectedColor);
            AnimationUtils.animateAlpha(tabViews.firstTabIcon, 1.0f);
        } else {
            // Each view is checked for null on this path because any slot can be empty when
            // pre-order is disabled.
            if (view != null) {
                view.setBackgroundColor(16777215);
            }
            if (tabViews.firstTabTitle != null) {
                tabViews.firstTabTitle.setTextColor(selectedColor);
            }
            if (tabViews.firstTabIcon != null) {
                tabViews.firstTabIcon.setAlpha(1.0f);
            }
        }
        View view2 = tabViews.secondTabView;
        if (animate) {
            AnimationUtils.animateBackgroundColor(view2, 16777215, unselectedColor);
            AnimationUtils.animateTextColor(tabViews.secondTabTitle, selectedColor, secondaryAccentColor);
            AnimationUtils.animateAlpha(tabViews.secondTabIcon, 0.0f);
        } else {
            if (view2 != null) {
                view2.setBackgroundColor(unselectedColor);
            }
            if (tabViews.secondTabTitle != null) {
                tabViews.secondTabTitle.setTextColor(secondaryAccentColor);
            }
            if (tabViews.secondTabIcon != null) {
                tabViews.secondTabIcon.setAlpha(0.0f);
            }
        }
        if (animate) {
            AnimationUtils.animateBackgroundColor(tabViews.thirdTabView, 16777215, unselectedColor);
            AnimationUtils.animateTextColor(tabViews.thirdTabTitle, selectedColor, secondaryAccentColor);
            AnimationUtils.animateAlpha(tabViews.thirdTabIcon, 0.0f);
        } else {
            View view3 = tabViews.thirdTabView;
            if (view3 != null) {
                view3.setBackgroundColor(unselectedColor);
            }
            if (tabViews.thirdTabTitle != null) {
                tabViews.thirdTabTitle.setTextColor(secondaryAccentColor);
            }
            if (tabViews.thirdTabIcon != null) {
                tabViews.thirdTabIcon.setAlpha(0.0f);
            }
        }
        // The badge follows the selection. It animates to accent when the requirements tab is in
        // slot one and to secondary accent otherwise, and this runs even when animate is false. It
        // is skipped when slot one is null, for example when index 2 was built with pre-order
        // disabled.
        if (view != null) {
            if (view.getId() == requirementsTabView.getId()) {
                AnimationUtils.animateBackgroundColor(requirementsCounter, secondaryAccentColor, selectedColor);
            } else {
                AnimationUtils.animateBackgroundColor(requirementsCounter, selectedColor, secondaryAccentColor);
            }
        }
    }

    /**
     * Only ever raises the height, never lowers it. getHeight is zero before the first layout
     * pass, so with minHeight 300 an unlaid-out view gets a layout height of 300 on its first
     * refresh. Nothing changes if there are no layout params yet.
     */
    private void adjustHeight() {
        int actualHeight = getHeight();
        if (actualHeight < minHeight && minHeight != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = minHeight;
                this.setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Returns the card to show for the current client, or null when there is no client or no
     * payment options. A family member gets the card found by the family owner id and family card
     * id; any other client gets the card selected in the payment options.
     */
    private BankCard getUsedBankCard() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return null;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            return null;
        }

        BankCard bankCard;
        if (clientInfo.isFamily()) {
            bankCard = paymentOptions.findCard(clientInfo.getFamilyOwnerId(), clientInfo.getFamilyCardId());
        } else {
            bankCard = paymentOptions.getSelectedCard();
        }

        return bankCard;
    }

    /**
     * Splits the root width among the enabled tabs by moving two guidelines and setting each tab
     * group's visibility. With all three features on, the tabs get thirds (0.333 and 0.666). With
     * payment and requirements on, guideline_0 is 0.5 and guideline_1 is 1. With requirements and
     * pre-order on, both guidelines are 0.5. With payment and pre-order on, guideline_0 is 0 and
     * guideline_1 is 0.5. With at most one feature on, all three groups are GONE.
     */
    private void updateGuidelines() {

        ConstraintSet constraintSet = new ConstraintSet();

        boolean isPaymentEnabled = PaymentManager.getInstance().isNotSandbox();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isLocationAllowed = OrderManager.getInstance().isPreOrderEnabled();

        // Cloning copies the current constraints of the root, so applying the set back changes
        // only the two guideline percentages.
        constraintSet.clone(rootLayout);
        if (isPaymentEnabled && isRequirementsEnabled && isLocationAllowed) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.666F);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (isRequirementsEnabled && isPaymentEnabled) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 1f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the group's views taking part in layout, while GONE removes them
            // from it. Each branch picks one of these per tab on purpose.
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        } else if (isRequirementsEnabled && isLocationAllowed) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (isPaymentEnabled && isLocationAllowed) {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else {
            constraintSet.setGuidelinePercent(R.id.guideline_0, 0f);
            constraintSet.setGuidelinePercent(R.id.guideline_1, 0.1f);

            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }
        // applyTo writes the constraints back to rootLayout; before this call the guideline
        // changes exist only in the ConstraintSet.
        constraintSet.applyTo(rootLayout);

        requestLayout();
    }

    /**
     * Fills the payment tab from the payment method in PaymentOptions. It runs only when payment
     * is enabled and at least two features are on; otherwise it clears the icons and texts and
     * hides the group. A client who cannot use cards and has no available payment methods gets the
     * no-payments icon and message. In every other case the method string chooses the icon, title,
     * subtitle and scale type.
     */
    private void updatePaymentInfo() {
        boolean isPaymentEnabled = PaymentManager.getInstance().isNotSandbox();

        if (isPaymentEnabled && !hasLessThanTwoOptions()) {
            final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            boolean canUseCards = PaymentManager.getInstance().canUseCards(clientInfo);

            if (!canUseCards && !PaymentManager.getInstance().getPaymentOptions().hasAvailablePaymentMethods()) {
                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_no_payments));
                paymentTypeName.setText(R.string.no_payments_available_msg);
                paymentTypeSubtitle.setText(null);

            } else {
                paymentGroup.setVisibility(View.VISIBLE);

                // This is a String switch. A method value that matches no case leaves the earlier
                // icons and texts as they were, with the group already made visible.
                switch (PaymentManager.getInstance().getPaymentOptions().getPaymentMethod()) {
                    case "cashless":
                    case "cashless_n_cash":
                        // Every case resets the icon size and margin first, because the gPay case
                        // enlarges the icon and that size stays in its layout params until it is
                        // reset.
                        setImageLayout(false);

                        // If neither account check passes, the payment icons keep whatever an
                        // earlier refresh put there.
                        if (isBusinessAccount()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentIcon(R.drawable.ic_acc_business_large));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                        } else if (isIndividualAccount()) {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentIcon(R.drawable.ic_individual));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_individual, R.color.secondary_accent_color));
                        }

                        if (clientInfo != null) {
                            paymentTypeSubtitle.setText(clientInfo.getName());
                            paymentTypeSubtitle.setVisibility(View.VISIBLE);

                            // Entity clients get the entity title. Other clients get the family
                            // title when they are a family member, or when they have a family and
                            // hasGpayFeature passes; otherwise they get the individual title.
                            switch (clientInfo.getType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);
                                    break;
                                default:
                                    if ((clientInfo.hasFamily() && hasGpayFeature()) || clientInfo.isFamily()) {
                                        paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                    } else {
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                    }
                                    break;
                            }
                        } else {
                            // With no current client, the subtitle shows the individual label and
                            // the title keeps its previous text.
                            paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                        }

                        // CENTER draws the drawable at its own size without scaling, which suits
                        // the small accent icons used above.
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    case "cash":
                        setImageLayout(false);

                        paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentIcon(R.drawable.ic_cash_small));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                        paymentTypeName.setText(R.string.statistics_cash_text);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    case "qr":
                        setImageLayout(false);

                        paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentIcon(R.drawable.ic_qr_small));
                        paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_qr_small, R.color.secondary_accent_color));
                        paymentTypeName.setText(R.string.select_payment_options_qr_title);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);

                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                        break;
                    case "card":
                        setImageLayout(false);

                        // The icon follows the card brand. Brand logos go onto the selected icon
                        // untinted, while an unknown brand and a missing card share the generic
                        // card icon in the accent tint.
                        final BankCard bankCard = getUsedBankCard();

                        if (bankCard != null) {
                            if (bankCard.isVisa()) {
                                paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_visa, R.color.secondary_accent_color));

                            } else if (bankCard.isMastercard()) {
                                paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_mastercard, R.color.secondary_accent_color));

                            } else {
                                paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentIcon(R.drawable.ic_bank_card));
                                paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                            }
                        } else {
                            paymentTypeIcon.setImageDrawable(BitmapUtils.getAccentIcon(R.drawable.ic_bank_card));
                            paymentTypeIconUnselected.setImageDrawable(BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                        }

                        // In both branches the subtitle is made visible, but it shows the masked
                        // number only when a card was found. Without a card it keeps its earlier
                        // text.
                        if (clientInfo != null) {
                            switch (clientInfo.getType()) {
                                case ENTITY:
                                    paymentTypeName.setText(R.string.activity_balance_item_client_type_entity);

                                    if (bankCard != null) {
                                        paymentTypeSubtitle.setText(bankCard.getMaskedNumber());
                                    }

                                    paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    // For non-entity clients the title comes from feature checks,
                                    // not from clientInfo: the family title when
                                    // hasCashlessAccountFeature passes, or when both
                                    // hasCashFeature and hasGpayFeature pass.
                                    if (hasCashlessAccountFeature() || (hasCashFeature() && hasGpayFeature())) {
                                        paymentTypeName.setText(R.string.nav_item_favorites_family_msg);
                                    } else {
                                        paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                                    }

                                    paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                    if (bankCard != null) {
                                        paymentTypeSubtitle.setText(bankCard.getMaskedNumber());
                                    }
                                    break;
                            }
                        }

                        // This runs after the client branch, so an active SybeRaManager hides the
                        // subtitle even though that branch has just made it visible.
                        boolean isBonusActive = SybeRaManager.getInstance().isActive();
                        if (isBonusActive) {
                            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                            paymentTypeSubtitle.setText(null);
                        }

                        // CENTER_INSIDE scales a drawable down to fit the icon box but never up,
                        // so larger brand logos fit inside it.
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    case "gPay":
                        // The wide layout makes the icon 1.4 times larger and reduces its top
                        // margin. CENTER_CROP then fills that larger square.
                        setImageLayout(true);

                        paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                        // The unselected mark is tinted and drawn on an opaque white background,
                        // and the title below is a literal rather than a string resource.
                        Drawable unselected = BitmapUtils.getTintedIconWithBackground(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));

                        paymentTypeIconUnselected.setImageDrawable(unselected);
                        paymentTypeName.setText("Google Pay");
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                }
            }
        } else {
            // The group is made INVISIBLE here, after updateGuidelines has already set it, so this
            // overrides the visibility chosen by the guideline pass.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the requirements tab when requirements are enabled and at least two features are on;
     * otherwise it clears and hides the tab and its badge. The badge counts the requirements
     * RequirementsManager returns for the selected crew type with the given flags. A null or empty
     * list hides the badge, and a list of three items shows "3" on an accent background.
     */
    private void updateRequirements() {
        boolean isRequrementsEnabled = RequirementsManager.getInstance().isEnabled();

        if (isRequrementsEnabled && !hasLessThanTwoOptions()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
            requirementsGroup.setVisibility(View.VISIBLE);

            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            // With no selected crew type it returns early, so the badge keeps whatever text and
            // visibility the previous refresh left.
            if (crewType == null) {
                return;
            }

            List<Requirement> myRequirements = RequirementsManager.getInstance().getRequirements(crewType, true, false);
            if (myRequirements == null || myRequirements.isEmpty()) {
                requirementsCounter.setVisibility(View.INVISIBLE);
                requirementsCounter.setText(null);
            } else {
                requirementsCounter.setText(String.valueOf(myRequirements.size()));
                // The background is re-tinted each time the count is shown, so the badge starts in
                // accent whichever tab is highlighted.
                tintCounterBackground();
                requirementsCounter.setVisibility(View.VISIBLE);
            }
        } else {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the formatted draft date only when the order draft is not immediate. The flight number
     * is shown only when flight numbers are enabled and the draft has a non-empty one. Every other
     * case blanks and hides both fields.
     */
    private void updatePreOrderTime() {
        OrderManager orderManager = OrderManager.getInstance();
        boolean isLocationAllowed = orderManager.isPreOrderEnabled();
        if (isLocationAllowed && !hasLessThanTwoOptions()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            final ActiveOrder activeOrder = orderManager.getOrderDraft();
            if (!activeOrder.isImmediate()) {
                Date date = activeOrder.getDate();
                String dateValue = DateFormatter.getInstance().format(date);
                dateTime.setText(dateValue);
                dateTime.setVisibility(View.VISIBLE);
                if (orderManager.isFlightNumberEnabled() && !TextUtils.isEmpty(activeOrder.getFlightNumber())) {
                    flightNumber.setText(activeOrder.getFlightNumber());
                    flightNumber.setVisibility(View.VISIBLE);
                } else {
                    flightNumber.setText(null);
                    flightNumber.setVisibility(View.INVISIBLE);
                }
            } else {
                dateTime.setText(null);
                dateTime.setVisibility(View.INVISIBLE);
                flightNumber.setText(null);
                flightNumber.setVisibility(View.INVISIBLE);
            }
        } else {
            // In this branch flightNumber keeps its visibility, but the whole pre-order group is
            // hidden, so it does not show.
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderLabel.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sizes the selected payment icon. Wide means 1.4 times icon_size with a small_margin top
     * margin; normal means icon_size with medium_margin. The cast truncates, and 1.4f is slightly
     * below 1.4, so an icon_size of 40px gives 55px rather than 56. Only the selected icon's
     * params are changed; the unselected icon just gets a layout request.
     */
    private void setImageLayout(boolean isWide) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();

        double coeff = isWide ? 1.4f : 1.0f;
        layoutParams.height = (int) (getResources().getDimension(R.dimen.icon_size) * coeff);
        layoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * coeff);
        layoutParams.topMargin = (int) (isWide ? getResources().getDimension(R.dimen.small_margin) :
                getResources().getDimension(R.dimen.medium_margin));

        paymentTypeIcon.setLayoutParams(layoutParams);
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    @Override
    protected void refreshState() {
        // Does nothing while the view is not shown, so a hidden panel picks up changes only on a
        // later refresh. updateGuidelines runs first because the later update methods may hide
        // their own groups again.
        if (isShown()) {
            updateGuidelines();
            adjustHeight();
            updatePaymentInfo();
            updateRequirements();
            updatePreOrderTime();
        }
    }

    /**
     * True exactly when at least two of the three flags are set, so it always returns the opposite
     * of hasLessThanTwoOptions, which reads the same flags.
     */
    public boolean hasAtLeastTwoOptions() {

        boolean isPaymentEnabled = PaymentManager.getInstance().isNotSandbox();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isLocationAllowed = OrderManager.getInstance().isPreOrderEnabled();

        if (isPaymentEnabled && isRequirementsEnabled && isLocationAllowed) { //все 3
            return true;
        } else if (isPaymentEnabled && isRequirementsEnabled) { //payment + requirements
            return true;
        } else if (isRequirementsEnabled && isLocationAllowed) { //req + locataion
            return true;
        } else if (isPaymentEnabled && isLocationAllowed) {//payment + location
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the enabled flags. For example, payment on, requirements off and pre-order on gives
     * 2, so the result is false. The three update methods use this to blank their tabs when at
     * most one feature is on.
     */
    public boolean hasLessThanTwoOptions() {

        int result = 0;
        boolean isPaymentEnabled = PaymentManager.getInstance().isNotSandbox();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isLocationAllowed = OrderManager.getInstance().isPreOrderEnabled();

        if (isPaymentEnabled) {
            result++;
        }
        if (isRequirementsEnabled) {
            result++;
        }
        if (isLocationAllowed) {
            result++;
        }
        return result < 2;
    }

    /**
     * Dispatches by the tapped view's id, whichever tab is currently highlighted. Ids other than
     * the three tab areas are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.requirements_tab_view:
                if (listener != null) {
                    listener.onRequirementsClicked();
                }
                break;
            case R.id.payment_type_tab_view:
                if (listener != null) {
                    listener.onPaymentTypeClicked();
                }
                break;
            case R.id.pre_order_time_tab_view:
                if (listener != null) {
                    listener.onPreOrderTimeClicked();
                }
                break;
        }
    }

    /**
     * Only stores the minimum. It takes effect at the next refreshState through adjustHeight.
     */
    public void setHeight(int height) {
        minHeight = height;
    }

    /**
     * Replaces any earlier listener; passing null turns the callbacks off.
     */
    public void setListener(TabClickListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a tab value to a tuple order and animates the colors. Value 0 highlights requirements,
     * or payment if requirements are off, or nothing if both are off. Value 1 highlights payment,
     * or builds the pre-order-first tuple when payment is off. Value 2 highlights pre-order only
     * if it is enabled. Any other value does nothing. With value 1 and both payment and pre-order
     * off, slot one is null, so requirements and payment are only dimmed and the badge is left
     * alone.
     */
    public void setSelectedTab(int value) {
        TabViews tabViews;
        boolean isPaymentEnabled = PaymentManager.getInstance().isNotSandbox();
        boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
        boolean isLocationAllowed = OrderManager.getInstance().isPreOrderEnabled();
        switch (value) {
            case 0:
                if (isRequirementsEnabled) {
                    tabViews = createTabViews(0);
                } else if (isPaymentEnabled) {
                    tabViews = createTabViews(1);
                } else {
                    return;
                }

                break;
            case 1:
                if (!isPaymentEnabled) {
                    tabViews = createTabViews(2);
                } else {
                    tabViews = createTabViews(1);
                }

                break;
            case 2:
                if (!isLocationAllowed) {
                    return;
                }
                tabViews = createTabViews(2);

                break;
            default:
                return;
        }

        updateTabColors(tabViews, true);

    }

    /**
     * Holder that orders the tab views by role: slot one is highlighted and slots two and three
     * are dimmed. Any slot may be null when the pre-order tab is disabled.
     */
    private static class TabViews {

        View firstTabView;
        View secondTabView;
        View thirdTabView;

        TextView firstTabTitle;
        TextView secondTabTitle;
        TextView thirdTabTitle;

        ImageView firstTabIcon;
        ImageView secondTabIcon;
        ImageView thirdTabIcon;

        ImageView firstTabIconUnselected;
        ImageView secondTabIconUnselected;
        ImageView thirdTabIconUnselected;

        /**
         * Arguments come in four groups of three (tab areas, titles, selected icons, unselected
         * icons), each in first, second, third slot order. createTabViews must keep that order for
         * every group.
         */
        TabViews(View firstTabView, View secondTabView, View thirdTabView,
                 TextView firstTabTitle, TextView secondTabTitle, TextView thirdTabTitle,
                 ImageView firstTabIcon, ImageView secondTabIcon, ImageView thirdTabIcon,
                 ImageView firstTabIconUnselected, ImageView secondTabIconUnselected,
                 ImageView thirdTabIconUnselected) {


            this.firstTabView = firstTabView;
            this.secondTabView = secondTabView;
            this.thirdTabView = thirdTabView;

            this.firstTabTitle = firstTabTitle;
            this.secondTabTitle = secondTabTitle;
            this.thirdTabTitle = thirdTabTitle;

            this.firstTabIcon = firstTabIcon;
            this.secondTabIcon = secondTabIcon;
            this.thirdTabIcon = thirdTabIcon;

            this.firstTabIconUnselected = firstTabIconUnselected;
            this.secondTabIconUnselected = secondTabIconUnselected;
            this.thirdTabIconUnselected = thirdTabIconUnselected;
        }

    }

    /**
     * Callbacks fired when a tab area is tapped; onClick invokes them only when a listener is set.
     */
    public interface TabClickListener {

        void onPaymentTypeClicked();

        void onRequirementsClicked();

        void onPreOrderTimeClicked();
    }
}
