/*
 * Builds and maintains a vertical list of payment rows: promo, bonus, entity and individual
 * balances, cash, QR, Google Pay, bank cards and an add-card row. The rows are drawn from the
 * state of PaymentManager, ClientInfoRepository and AppPreferences. onContentUpdate clears the
 * layout, adds each row that applies, and then restyles all of them from the current
 * PaymentOptions selection. Each click handler writes a choice into PaymentOptions and then calls
 * applyPaymentOptionSelection, which redistributes sums, restyles the rows and notifies the
 * PaymentOptionsListener. Attaching to a window subscribes to the balance subject and starts a
 * delayed card fetch behind a progress dialog. Detaching disposes those subscriptions. Card adding
 * and deleting show a placeholder row until the matching PaymentManager subject emits.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import analytics.Analytics;

import auth.AuthProvider;

import app.clientinfo.ClientInfoRepository;

import dialogs.CardAgreementDialog;
import dialogs.CardDeleteDialog;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;

import app.order.OrderManager;

import app.payments.PaymentManager;

import paymentview.CashLessPaymentView;
import cards.PaymentCardView;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkPaymentOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TabPage;

import states.ViewState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The view is also the CardDeleteDialog listener. onCardDeleteClick registers it, and
 * onDeleteConfirmed carries out the deletion for the card stored in pendingDeleteCard.
 */
public class PaymentOptionsListView extends BaseView implements CardDeleteDialog.Listener
{
    /**
     * Holds every Rx subscription except the balance subscription. onDetachedFromWindow clears it,
     * which cancels pending card fetches, card checks and add or delete updates.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Card rows in the same order as the cards field, because reloadCards adds one row per card in
     * list order. updateCardItems pairs the two lists by index.
     */
    private final List<PaymentCardView> cardItems = new ArrayList<>();

    /**
     * The balance subject subscription. It lives outside disposables, so
     * disposeOptionsSubscription has to release it on its own.
     */
    @Nullable
    private Disposable optionsSubscription;
    /**
     * Created once by initViews. Dismissing it, including a user cancel, also cancels the card
     * fetch through onProgressDismissed.
     */
    @Nullable
    private ProgressDialog progressDialog;
    private LinearLayout optionsLayout;
    private NestedScrollView scrollView;
    private PaymentCardView cashItem;
    private PaymentCardView addCardItem;
    /**
     * Placeholder row shown while cards are being added or deleted. clearCardItems removes it
     * together with the real card rows.
     */
    private PaymentCardView updatingCardItem;
    private PaymentCardView qrItem;
    private PaymentCardView googlePayItem;
    private LinkPaymentOptionView promoItem;
    private LinkPaymentOptionView bonusItem;
    private CashLessPaymentView individualItem;
    private CashLessPaymentView entityItem;

    private PaymentOptionsListener listener;
    /**
     * Payment method recorded when the view was constructed. isPaymentOptionChanged compares the
     * current method against it.
     */
    private String initialPaymentOptionId;
    @Nullable
    private Disposable fetchDisposable;
    /**
     * Reset to false on attach and set to true by updateProgressStates. While it is false on the
     * main screen, setProgressStates shows balance spinners on the cashless rows.
     */
    private boolean userDataLoaded;

    /**
     * Selects between main-screen and finish-order behaviour. It changes which client
     * getSelectedClientInfo returns, which rows are added, and whether clicks also set a payment
     * mode and report a PaymentSource.
     */
    private ViewState viewState = ViewState.MAIN_SCREEN;

    /**
     * Card chosen for deletion, kept between opening the confirmation dialog and
     * onDeleteConfirmed.
     */
    private BankCard pendingDeleteCard;
    /**
     * Last card list taken from getCards for the selected client. reloadCards and
     * onDetachedFromWindow replace it.
     */
    private List<BankCard> cards = new ArrayList<>();
    /**
     * Guards reloadCards against a nested call while it is rebuilding the card rows.
     */
    private boolean cardsLoading;
    /**
     * Scroll state is reported to the listener only while this is true. onDetachedFromWindow sets
     * it back to false.
     */
    private boolean active;

    /**
     * Inflates the layout and prepares the scroll listener and progress dialog straight away, so
     * the row containers exist before any content update.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    /**
     * The owning screen toggles this to decide when scroll changes are forwarded, as
     * onScrollChanged checks it.
     */
    public void setActive(boolean isActive)
    {
        active = isActive;
    }

    public void setListener(PaymentOptionsListener listener)
    {
        this.listener = listener;
    }

    /**
     * Lets the owner mark balances as already loaded, so that setProgressStates skips the spinners
     * on the next rebuild.
     */
    public void setUserDataLoadComplete(boolean isLoadComplete)
    {
        this.userDataLoaded = isLoadComplete;
    }

    /**
     * Should be set before the rows are built, because every add method reads it while deciding
     * which rows to create.
     */
    public void setViewState(ViewState viewState)
    {
        this.viewState = viewState;
    }

    /**
     * Callbacks to the hosting screen. Most are sent only when a listener is set, but
     * applyPaymentOptionSelection calls it without a check, so a listener must be set before any
     * payment option is applied.
     */
    public interface PaymentOptionsListener
    {
        /**
         * The first flag is true when the list can scroll further down, or when it cannot scroll
         * in either direction. The second flag is true when it can scroll up.
         */
        void onScrollStateChanged(boolean isScrollToLowerEnabled, boolean isScrollToUpperEnabled);

        void onCardAddCancelled();

        void onBonusSelected();

        void onPromoSelected();

        void onPaymentOptionsRefreshed();

        void onOrderPaymentChanged();

        void onAddFundsRequested();

        /**
         * Sent only on the finish-order screen, after the matching payment mode has been selected.
         */
        void onPaymentSourceSelected(PaymentSource source);
    }

    /**
     * Restyles the existing add-card row as enabled or disabled without rebuilding it. It is
     * disabled when an add starts and re-enabled by every path that ends that attempt: success,
     * error, cancel, agreement, a missing authorization, or a balance update.
     */
    private void updateAddCardItem(boolean isAvailable)
    {
        if (addCardItem == null)
        {
            return;
        }

        addCardItem.setTitle(R.string.select_payment_options_add_card);

        if (isAvailable)
        {
            addCardItem.setIcon(BitmapUtils.getIcon(R.drawable.ic_add_card), false, false);
            addCardItem.setActiveTitle(true);
            addCardItem.setCheckIcon(BitmapUtils.getCheckIcon(R.drawable.ic_add_bank_card));
            addCardItem.setClickable(true);
        }
        else
        {
            addCardItem.setIcon(BitmapUtils.getTintedIcon(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
            addCardItem.setActiveTitle(false);
            addCardItem.setCheckIcon(BitmapUtils.getDisabledCheckIcon(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
            addCardItem.setClickable(false);
        }
    }

    /**
     * Rebuilds the card rows from the current list before showing the error toast, so the
     * placeholder row left by showUpdatingCardItem is replaced. The add-card row is then enabled
     * again.
     */
    private void onAddCardError(Throwable e)
    {
        reloadCards();

        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().logError(e);
        updateAddCardItem(true);
    }

    /**
     * Asks PaymentManager to check a card built with empty fields. The check runs on the IO
     * scheduler and the result is handled on the main thread. The subscription goes into
     * disposables, so detaching drops the result.
     */
    private void requestCardAdding()
    {
        CardForGate card = new CardForGate("", "", "", "");

        Disposable disposable = PaymentManager.getInstance().checkCard(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardSaved, this::onCardSaveError);

        disposables.add(disposable);
    }

    /**
     * When the result is a CardForGate and no card agreement is required, the add is reported as
     * cancelled. When an agreement is required, the method falls through to the dialog. A BankCard
     * opens the dialog only when an agreement is required, and any other result type does nothing.
     */
    private void onCardSaved(GateCard card)
            throws Exception
    {
        if (card instanceof CardForGate)
        {
            if (!PaymentManager.getInstance().isCardAgreementRequired())
            {
                if (listener != null)
                {
                    listener.onCardAddCancelled();
                }
                return;
            }
        }
        else if (!(card instanceof BankCard) || !PaymentManager.getInstance().isCardAgreementRequired())
        {
            return;
        }

        showCardAgreementDialog();
    }

    /**
     * A failed check still opens the agreement dialog when one is required, and the dialog's
     * listener re-enables the add-card row. Otherwise the row is re-enabled and the add is
     * reported as cancelled. The error is logged in both cases.
     */
    private void onCardSaveError(Throwable throwable)
            throws Exception
    {
        if (PaymentManager.getInstance().isCardAgreementRequired())
        {
            showCardAgreementDialog();
        }
        else
        {
            updateAddCardItem(true);
            if (listener != null)
            {
                listener.onCardAddCancelled();
            }
        }

        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Rebuilds the card rows to replace the deletion placeholder, then reports the failure.
     */
    private void onDeleteCardError(Throwable e)
    {
        reloadCards();

        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        ErrorLogger.getInstance().logError(e);
    }

    /**
     * Removes the placeholder row and all card rows from the layout and empties cardItems. The
     * cards list itself is left unchanged.
     */
    private void clearCardItems()
    {
        optionsLayout.removeView(updatingCardItem);

        for (View cardItem : cardItems)
        {
            optionsLayout.removeView(cardItem);
        }

        cardItems.clear();
    }

    /**
     * The card list must be reloaded first so that selectDefaultPaymentOption sees the deletion
     * and can pick a remaining card. The selection is then applied so the rows restyle to match
     * it.
     */
    private void onDeleteCardSuccess()
    {
        reloadCards();
        selectDefaultPaymentOption();
        applyPaymentOptionSelection();

        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only once. The null check keeps repeated calls from replacing the dialog and its
     * dismiss listener.
     */
    private void initProgressDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(this::onProgressDismissed);
        }
    }

    /**
     * Every selection change goes through here. Unless the payment is complete, sums are
     * redistributed across the chosen options, the rows are restyled, and the listener is told the
     * options refreshed. On the finish-order screen the order change is also reported and an
     * analytics event is logged.
     */
    private void applyPaymentOptionSelection()
    {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (!options.isPaymentComplete())
        {
            options.distributeSums();
        }

        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            listener.onOrderPaymentChanged();
        }

        updateAllItems();
        updateCardItems();

        listener.onPaymentOptionsRefreshed();

        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            sendPaymentOptionChangeEvent();
        }
    }

    /**
     * Chooses a default selection in priority order: cash when logged out, cashless when the
     * client allows it, QR in sandbox, otherwise the first card. When there are no cards, all
     * cards are cleared instead. A family member is given the family owner's cards. Without a
     * selected client nothing is changed.
     */
    private void selectDefaultPaymentOption()
    {
        ClientInfo client = getSelectedClientInfo();
        if (client != null)
        {
            PaymentManager manager = PaymentManager.getInstance();
            List<BankCard> cards;

            if (client.isFamily())
            {
                String clientId = client.getFamilyOwnerId();
                cards = manager.getCardsForClient(clientId);
            }
            else
            {
                cards = manager.getCardList();
            }

            if (manager.isLoggedOut())
            {
                manager.getPaymentOptions().selectCashPayment();
            }
            else if (client.isCashlessAllowed())
            {
                manager.getPaymentOptions().selectCashlessPayment();
            }
            else if (manager.isSandbox())
            {
                manager.getPaymentOptions().selectQrPayment();
            }
            else if (cards != null && !cards.isEmpty())
            {
                BankCard defaultCard = cards.get(0);
                if (defaultCard != null)
                {
                    manager.getPaymentOptions().selectCard(defaultCard.getId());
                }
            }
            else
            {
                manager.clearAllCards();
            }
        }
    }

    /**
     * Runs for every dismissal, including a cancel by back press, because the dialog is
     * cancelable. Any fetch still waiting is disposed so its result does not rebuild the list
     * afterwards.
     */
    private void onProgressDismissed(DialogInterface dialog)
    {
        dismissProgressDialog();
        cancelFetch();
    }

    private void sendPaymentOptionChangeEvent()
    {
        Analytics.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    /**
     * Safe to call when the dialog is hidden or was never created. Both the load callbacks and the
     * detach path call it.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Disposing only a live subscription and then dropping the reference lets repeated cancels do
     * nothing.
     */
    private void cancelFetch()
    {
        if (fetchDisposable != null && !fetchDisposable.isDisposed())
        {
            fetchDisposable.dispose();
            fetchDisposable = null;
        }
    }

    /**
     * Rebuilds the whole list. The order of the add calls sets the row order from top to bottom,
     * and the card rows are placed between Google Pay and the add-card row. updateAllItems has to
     * run before setProgressStates, because the latter checks the visibility that updateEntityItem
     * sets.
     */
    @Override
    protected void onContentUpdate()
    {
        optionsLayout.removeAllViews();

        addPromoItem();
        updateBonusItem();
        addEntityItem();
        addIndividualItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();

        processCardUpdates();

        addAddCardItem();

        updateAllItems();

        setProgressStates();

        refreshParentView();

        updateParent(this);
    }

    /**
     * Shows balance spinners only on the main screen, before user data has loaded, and for a
     * client whose balance is visible. The spinner goes only on the cashless row that
     * updateEntityItem left visible.
     */
    private void setProgressStates()
    {
        ClientInfo client = getSelectedClientInfo();

        if (userDataLoaded || viewState != ViewState.MAIN_SCREEN || client == null || !client.isBalanceVisible())
        {
            return;
        }

        if (entityItem != null && entityItem.getVisibility() == VISIBLE)
        {
            entityItem.setProgress(true);
        }

        if (individualItem != null && individualItem.getVisibility() == VISIBLE)
        {
            individualItem.setProgress(true);
        }
    }

    /**
     * Expects this view to have a parent. When its grandparent is a TabPage, that page refreshes
     * its tab content.
     */
    private void refreshParentView()
    {
        ViewParent parentView = getParent().getParent();
        if (parentView instanceof TabPage)
        {
            ((TabPage) parentView).refreshTabContent();
        }
    }

    /**
     * The view's size may change with its rows, so its parent lays out again.
     */
    private void updateParent(View view)
    {
        ViewParent parent = view.getParent();
        if (parent != null)
        {
            parent.requestLayout();
        }
    }

    /**
     * Card rows are managed only when cards are enabled and cashless cannot be used. A pending add
     * or delete shows the placeholder and waits on the matching subject. Otherwise the rows are
     * built straight from the current list.
     */
    private void processCardUpdates()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isCardsEnabled() && !paymentManager.canUseCashless())
        {
            if (paymentManager.isLoading())
            {
                showUpdatingCardItem();
                getAddingCardUpdates();
            }
            else if (paymentManager.isDeleting())
            {
                showUpdatingCardItem();
                getDeletingCardUpdates();
            }
            else
            {
                reloadCards();
            }
        }
    }

    /**
     * The promo row appears only on the main screen, with referrals enabled and a non-family
     * client. Layout params are read after addView, because LinearLayout assigns default params
     * when the row is added, so the bottom margin can be adjusted only at that point.
     */
    private void addPromoItem()
    {
        ClientInfo client = getSelectedClientInfo();
        if (AppPreferences.getInstance().isReferralEnabled() && viewState == ViewState.MAIN_SCREEN
                && client != null && !client.isFamily())
        {
            promoItem = new LinkPaymentOptionView(getContext());
            updatePromoTitle();
            updatePromoSubtitle();
            promoItem.setVisibility(VISIBLE);

            promoItem.setIcon(BitmapUtils.getTintedIcon(R.drawable.icon_referral_code, R.color.accent));
            promoItem.setIconPadding(R.dimen.smallest_margin);

            promoItem.setLinkIcon(BitmapUtils.getTintedIcon(R.drawable.ic_attrs_more, R.color.accent));

            promoItem.setClickListener(this::onPromoClick);
            optionsLayout.addView(promoItem);

            if (!PaymentManager.getInstance().isGpayFlagEnabled())
            {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) promoItem.getLayoutParams();
                if (layoutParams != null)
                {
                    layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                    promoItem.setLayoutParams(layoutParams);
                    requestLayout();
                }
            }
        }
    }

    /**
     * Does nothing until addPromoItem has created the row.
     */
    private void updatePromoTitle()
    {
        if (promoItem == null)
        {
            return;
        }

        AppPreferences prefs = AppPreferences.getInstance();
        // In referral mode an active referral wins over an unapplied active promo, and the default
        // title is used when neither applies. Otherwise the promo text is the title.
        if (prefs.isReferralEnabled())
        {
            if (prefs.isReferralActive())
            {
                promoItem.setTitle(prefs.getReferralCode().toUpperCase());
            }
            else if (prefs.isPromoActive() && !prefs.isPromoApplied())
            {
                promoItem.setTitle(prefs.getPromoCode().toUpperCase());
            }
            else
            {
                promoItem.setTitle(R.string.link_to_payment_option_promo_title);
            }
        }
        else
        {
            // Outside referral mode the title is the promo code in upper case, whether or not it
            // is active.
            promoItem.setTitle(prefs.getPromoCode().toUpperCase());
        }
    }

    /**
     * Because && binds tighter than ||, the bold "used" subtitle shows when either an active,
     * unapplied, non-empty promo code exists or a referral is active. For example, if a referral
     * is active and the promo code is empty, the row is still bold.
     */
    private void updatePromoSubtitle()
    {
        if (promoItem == null)
        {
            return;
        }

        AppPreferences prefs = AppPreferences.getInstance();
        final String promoCode = prefs.getPromoCode();

        if (prefs.isPromoActive() && !prefs.isPromoApplied() && !TextUtils.isEmpty(promoCode) || prefs.isReferralActive())
        {
            promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
            promoItem.setSubtitleTypeFaceBold(true);
        }
        else
        {
            promoItem.setSubtitle(R.string.menu_payment_item_subtitle);
            promoItem.setSubtitleTypeFaceBold(false);
        }
    }

    /**
     * Called once balances have arrived. It clears the loading state set by refreshAmounts and
     * then fills in the amount, on the main screen only.
     */
    private void updateBonusValue()
    {
        if (bonusItem == null || viewState != ViewState.MAIN_SCREEN)
        {
            return;
        }

        bonusItem.setValueLoading(false);
        updateBonusAmount();
    }

    /**
     * Shows the bonus balance only when the balance is visible, a current client exists and
     * bonuses are not yet used. For example, a balance of 150 is formatted with the manager's
     * float format. A balance of 0 or less clears the value and sets the no-bonus subtitle. Every
     * other case clears the value.
     */
    private void updateBonusAmount()
    {
        ClientInfo client = getSelectedClientInfo();
        if (client == null || bonusItem == null)
        {
            return;
        }

        if (client.isBalanceVisible() && ClientInfoRepository.getInstance().hasCurrentClient())
        {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options == null || !options.isBonusUsed())
            {
                double bonusSum = client.getBonusBalance();
                if (bonusSum > 0)
                {
                    bonusItem.setValue(String.format(PaymentManager.getInstance().getFloatFormat(), bonusSum));
                }
                else
                {
                    bonusItem.setValue(null);
                    bonusItem.setSubtitle(R.string.no_bonus_str);
                }
                return;
            }
        }

        bonusItem.setValue(null);
    }

    /**
     * A family member who cannot use family bonuses gets no bonus row, and bonusItem becomes null.
     * Otherwise the row is shown on the main screen when the Gpay flag is on. On the finish screen
     * it also needs an order card and cashless allowed. In either state it shows when cashless
     * both applies.
     */
    private void updateBonusItem()
    {
        ClientInfo client = getSelectedClientInfo();
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = manager.getPaymentOptions();

        if (client != null && client.isFamily() && !client.canUseFamilyBonuses())
        {
            bonusItem = null;
            return;
        }

        final boolean isAvailable = client != null && (
                (manager.isGpayFlagEnabled() && viewState == ViewState.MAIN_SCREEN) ||
                        (manager.isGpayFlagEnabled() && viewState == ViewState.FINISH_ORDER_SCREEN && manager.isOrderCardSet() && manager.isCashlessAllowed()) ||
                        (manager.isCashlessBoth()));

        if (isAvailable)
        {
            bonusItem = new LinkPaymentOptionView(getContext());
            bonusItem.setTitle(R.string.select_payment_options_bonus);
            bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusItem.setVisibility(VISIBLE);

            bonusItem.setIcon(BitmapUtils.getTintedIcon(R.drawable.ic_bonus, R.color.accent));
            bonusItem.setIconPadding(R.dimen.smallest_margin);

            bonusItem.setLinkIcon(BitmapUtils.getTintedIcon(R.drawable.ic_attrs_more, R.color.accent));

            // The two clauses together require that bonuses are used or that the effective sum is
            // at least 1 once truncated. For example, an unused sum of 0.5 gives (int) 0 and keeps
            // the unused subtitle.
            if (paymentOptions != null && (paymentOptions.isBonusUsed() || paymentOptions.getEffectiveBonusSum() > 0) &&
                    ((int) paymentOptions.getEffectiveBonusSum() > 0 || paymentOptions.isBonusUsed()))
            {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                bonusItem.setSubtitleTypeFaceBold(true);
            }
            else
            {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusItem.setSubtitleTypeFaceBold(false);
            }

            bonusItem.setClickListener(this::onBonusClick);
            optionsLayout.addView(bonusItem);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bonusItem.getLayoutParams();
            if (lp != null)
            {
                lp.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                // Adds a top margin under the same condition that lets addPromoItem show the promo
                // row on the main screen.
                if (AppPreferences.getInstance().isReferralEnabled() && viewState == ViewState.MAIN_SCREEN)
                {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }

                bonusItem.setLayoutParams(lp);
                requestLayout();
            }
        }
    }

    /**
     * The entity row is always created and added here. Whether it is shown is decided later in
     * updateEntityItem, which hides it for non-entity clients.
     */
    private void addEntityItem()
    {
        entityItem = new CashLessPaymentView(getContext());

        final ClientInfoRepository clientsRepository = ClientInfoRepository.getInstance();
        final ClientInfo client = getSelectedClientInfo();

        entityItem.setTitle(R.string.activity_balance_item_client_type_entity);
        if (clientsRepository.hasCurrentClient() && client != null)
        {
            entityItem.setSubTitle(client.getName());
        }
        entityItem.setAddFundsClickListener(this::onAddFundsClick);
        entityItem.setClickListener(this::onCashlessClick);
        optionsLayout.addView(entityItem);
        String cashLessComment = getCashLessComment();
        // An empty comment, a missing client or a hidden balance clears the comment, so no blank
        // comment line is shown.
        if (cashLessComment.isEmpty() || client == null || !client.isBalanceVisible())
        {
            entityItem.setComment(null);
        }
        else
        {
            entityItem.setComment(cashLessComment);
        }
    }

    /**
     * Only one cashless row is shown. An entity client hides the individual row and shows the
     * entity row when cashback is enabled. An individual client hides the entity row and shows the
     * individual row when isCashlessAvailable is true. Any other client hides both. The row counts
     * as selected for cashless or cashless-and-cash payments, and an unselected row is dimmed to
     * 0.35 alpha. Both rows must already exist.
     */
    private void updateEntityItem()
    {
        if (isSelectedClientEntity())
        {
            individualItem.setVisibility(GONE);
            individualItem.setClickable(false);
            final PaymentManager paymentManager = PaymentManager.getInstance();
            final boolean isCard = paymentManager.isCashbackEnabled();
            final boolean isSelected = paymentManager.getPaymentOptions().isCashlessPayment() || paymentManager.getPaymentOptions().isCashlessNCashPayment();
            entityItem.setVisibility(isCard ? VISIBLE : GONE);
            entityItem.setIcon(isSelected ?
                    BitmapUtils.getIcon(R.drawable.ic_acc_business_large) :
                    BitmapUtils.getTintedIcon(R.drawable.ic_acc_business_large, R.color.icon_disabled_color));
            entityItem.setActiveTitle(isSelected);
            entityItem.setCheckIcon(isSelected ?
                    BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            entityItem.setAlpha(isSelected ? 1 : 0.35F);
        }
        else if (isSelectedClientIndividual())
        {
            entityItem.setVisibility(GONE);
            entityItem.setClickable(false);
            final PaymentManager paymentManager = PaymentManager.getInstance();
            final boolean isCard = isCashlessAvailable(getSelectedClientInfo());
            final boolean isSelected = paymentManager.getPaymentOptions().isCashlessPayment() || paymentManager.getPaymentOptions().isCashlessNCashPayment();
            individualItem.setVisibility(isCard ? VISIBLE : GONE);
            individualItem.setIcon(isSelected ?
                    BitmapUtils.getIcon(R.drawable.ic_individual) :
                    BitmapUtils.getTintedIcon(R.drawable.ic_individual, R.color.icon_disabled_color));
            individualItem.setActiveTitle(isSelected);
            individualItem.setCheckIcon(isSelected ?
                    BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

            individualItem.setAlpha(isSelected ? 1 : 0.35F);
        }
        else
        {
            individualItem.setVisibility(GONE);
            entityItem.setVisibility(GONE);
        }
    }

    /**
     * The title reads as family when the client has a family or belongs to one. On the
     * finish-order screen the amounts are filled in straight away, while on the main screen they
     * wait for updateParentAmounts.
     */
    private void addIndividualItem()
    {
        individualItem = new CashLessPaymentView(getContext());

        final ClientInfoRepository clientsRepository = ClientInfoRepository.getInstance();
        final ClientInfo client = getSelectedClientInfo();

        if (clientsRepository.hasCurrentClient() && client != null)
        {
            if (client.hasFamily() || client.isFamily())
            {
                individualItem.setTitle(R.string.nav_item_favorites_family_msg);
            }
            else
            {
                individualItem.setTitle(R.string.activity_balance_item_client_type_individual);
            }
            individualItem.setSubTitle(client.getName());
        }

        individualItem.setClickListener(this::onIndividualClick);
        individualItem.setAddFundsClickListener(this::onIndividualAddFundsClick);
        optionsLayout.addView(individualItem);
        String cashLessComment = getCashLessComment();
        if (cashLessComment.isEmpty() || client == null || !client.isBalanceVisible())
        {
            individualItem.setComment(null);
        }
        else
        {
            individualItem.setComment(cashLessComment);
        }

        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            updateIndividualAmount();
            updateEntityAmount();
        }
    }

    /**
     * Builds up to two lines. The first is the cashless-available line, shown when the merchant id
     * is not empty and the client shows it. The second is the min-limit line, shown when the
     * client shows its minimum and the formatted key is not empty. With custom payment enabled,
     * the formatted payments or tips limits fill the strings. Returns an empty string without a
     * client.
     */
    private String getCashLessComment()
    {
        ClientInfo client = getSelectedClientInfo();
        if (client != null)
        {
            StringBuilder stringBuilder = new StringBuilder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            String name = paymentManager.getMerchantId();
            if (!TextUtils.isEmpty(name) && client.isCashlessAvailableShown())
            {
                String merchantIdComment;
                if (OrderManager.getInstance().isCustomPaymentEnabled())
                {
                    String currencyAmount = paymentManager.formatAmount(paymentManager.getPaymentsLimit());
                    merchantIdComment = getContext().getString(R.string.activity_balance_cashless_available, currencyAmount);
                }
                else
                {
                    merchantIdComment = getContext().getString(R.string.activity_balance_cashless_available, name);
                }
                stringBuilder.append(merchantIdComment);
            }
            if (client.isMinLimitShown())
            {
                // The payments key is used as the format pattern for the client's minimum balance.
                // Its result is both the emptiness test and the argument when custom payment is
                // off.
                String limitComment = String.format(paymentManager.getPaymentsKey(), client.getMinBalance());
                if (!TextUtils.isEmpty(limitComment))
                {
                    stringBuilder.append("\n");
                    String cashLessLimitComment;
                    if (OrderManager.getInstance().isCustomPaymentEnabled())
                    {
                        String minLimit = PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().getTipsLimit());
                        cashLessLimitComment = getContext().getString(R.string.activity_balance_cashless_min_limit, minLimit);
                    }
                    else
                    {
                        cashLessLimitComment = getContext().getString(R.string.activity_balance_cashless_min_limit, limitComment);
                    }
                    stringBuilder.append(cashLessLimitComment);
                }
            }

            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * The QR row exists only when canUseGpayNow returns true. Otherwise qrItem is set to null so
     * that updateQrItem skips it.
     */
    private void addQrItem()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (!paymentManager.canUseGpayNow())
        {
            qrItem = null;
            return;
        }
        qrItem = new PaymentCardView(getContext());
        qrItem.setTitle(R.string.select_payment_options_qr);
        qrItem.setClickListener(this::onQrClick);
        optionsLayout.addView(qrItem);
        qrItem.setRemoveCardImageVisibility(false);
    }

    /**
     * Uses the same active and dimmed styling as the other radio rows: full icon and alpha 1 when
     * QR is selected, tinted icon and alpha 0.35 when it is not.
     */
    private void updateQrItem()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (!paymentManager.canUseGpayNow() || qrItem == null)
        {
            return;
        }
        boolean isActive = paymentManager.getPaymentOptions().isQrPayment();
        qrItem.setIcon(isActive ?
                        BitmapUtils.getIcon(R.drawable.ic_qr) :
                        BitmapUtils.getTintedIcon(R.drawable.ic_qr, R.color.icon_disabled_color),
                false, false);
        qrItem.setActiveTitle(isActive);
        qrItem.setCheckIcon(isActive ?
                BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

        qrItem.setAlpha(isActive ? 1 : 0.35F);
    }

    /**
     * The default of true means the Google Pay row is also skipped when no client is selected.
     */
    private void addGooglePayItem()
    {
        if (isSelectedClientFamily(true))
        {
            googlePayItem = null;
            return;
        }

        if (isGooglePayAvailable())
        {
            googlePayItem = new PaymentCardView(getContext());

            googlePayItem.setTitle("Google Pay");
            googlePayItem.setRemoveCardImageVisibility(false);
            googlePayItem.setClickListener(this::onGooglePayClick);
            optionsLayout.addView(googlePayItem);

            boolean isActive = PaymentManager.getInstance().getPaymentOptions().isGpayPayment();
            googlePayItem.setActiveTitle(isActive);
        }
    }

    /**
     * Fills the balance only for an individual client with a visible balance. With custom payment
     * enabled it is the bare formatted amount. Otherwise the currency string is inserted into the
     * amount title template. A hidden balance clears the amount.
     */
    private void updateIndividualAmount()
    {
        if (individualItem == null)
        {
            return;
        }

        final ClientInfo client = getSelectedClientInfo();

        if (client != null && client.isIndividual())
        {
            if (client.isBalanceVisible())
            {
                if (OrderManager.getInstance().isCustomPaymentEnabled())
                {
                    individualItem.setAmount(PaymentManager.getInstance().formatAmount(client.getBalance()));
                }
                else
                {
                    String paymentsLimit = PaymentManager.getInstance().formatCurrency(client.getBalance());
                    individualItem.setAmount(String.format(getResources().getString(R.string.funds_filling_screen_amount_title),
                            paymentsLimit));
                }
            }
            else
            {
                individualItem.setAmount(null);
            }
        }
    }

    /**
     * Mirrors updateIndividualAmount, but for entity clients and the entity row.
     */
    private void updateEntityAmount()
    {
        if (entityItem == null)
        {
            return;
        }

        final ClientInfo client = getSelectedClientInfo();

        if (client != null && client.isEntity())
        {
            if (client.isBalanceVisible())
            {
                if (OrderManager.getInstance().isCustomPaymentEnabled())
                {
                    entityItem.setAmount(PaymentManager.getInstance().formatAmount(client.getBalance()));
                }
                else
                {
                    String paymentsLimit = PaymentManager.getInstance().formatCurrency(client.getBalance());
                    entityItem.setAmount(String.format(getResources().getString(R.string.funds_filling_screen_amount_title),
                            paymentsLimit));
                }
            }
            else
            {
                entityItem.setAmount(null);
            }
        }
    }

    /**
     * With no client selected the family check defaults to false, so the cash row still depends on
     * isCashAvailable. A family member gets no cash row on the main screen.
     */
    private void addCashItem()
    {
        if (isSelectedClientFamily(false) && viewState == ViewState.MAIN_SCREEN)
        {
            cashItem = null;
        }
        else
        {
            if (isCashAvailable())
            {
                cashItem = new PaymentCardView(getContext());
                cashItem.setTitle(R.string.statistics_cash_text);
                cashItem.setClickListener(this::onCashClick);
                optionsLayout.addView(cashItem);
                cashItem.setRemoveCardImageVisibility(false);
            }
        }
    }

    private void updateCashItem()
    {
        if (isCashAvailable())
        {
            if (cashItem != null)
            {
                boolean isActive = PaymentManager.getInstance().getPaymentOptions().isCashPayment();
                cashItem.setIcon(isActive ? BitmapUtils.getIcon(R.drawable.ic_cash) :
                                BitmapUtils.getTintedIcon(R.drawable.ic_cash, R.color.icon_disabled_color),
                        false, false);
                cashItem.setActiveTitle(isActive);
                cashItem.setCheckIcon(isActive ?
                        BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                        ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

                cashItem.setAlpha(isActive ? 1 : 0.35F);
            }
        }
    }

    /**
     * Google Pay is styled only while cashless is enabled. When inactive, the mark is drawn on a
     * white background with the disabled tint.
     */
    private void updateGooglePayItemState()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isCashlessEnabled() && googlePayItem != null)
        {
            boolean isActive = paymentManager.getPaymentOptions().isGpayPayment();
            googlePayItem.setActiveTitle(isActive);
            googlePayItem.setCheckIcon(isActive ?
                    BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            googlePayItem.setIcon(isActive ?
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) :
                    BitmapUtils.getIconWithBackground(R.drawable.ic_google_pay_mark_800_gray,
                            R.color.icon_disabled_color, Color.parseColor("#FFFFFF")), true, false);

            googlePayItem.setAlpha(isActive ? 1 : 0.35F);
        }
    }

    /**
     * Restyles the rows that already exist and never adds or removes any. Card rows are restyled
     * separately by updateCardItems.
     */
    private void updateAllItems()
    {
        updateEntityItem();
        updateCashItem();
        updateQrItem();
        updateGooglePayItemState();
    }

    /**
     * Returns the fetch delay in milliseconds: 2000 when the context is a FinishOrderActivity, and
     * 1000 otherwise.
     */
    @SuppressWarnings({"checkstyle:MagicNumber"})
    private long getTimeOut()
    {
        if (getContext() instanceof FinishOrderActivity)
        {
            return 2000;
        }
        else
        {
            return 1000;
        }
    }

    /**
     * Each row captures its own card for the click and delete handlers. The fee comment is shown
     * only when the fee string is not empty and is not "0". The remove icon is hidden for family
     * members and shown when no client is selected.
     */
    private void addCardItem(final BankCard card)
    {
        final PaymentCardView cardItem = new PaymentCardView(getContext());
        cardItem.setClickListener((v) -> onCardClick(card, v));
        cardItem.setRemoveCardClickListener((v) -> onCardDeleteClick(card, v));

        cardItem.setTitle(card.getTitle());

        String cardPaymentsFee = PaymentManager.getInstance().getPaymentsLang();
        if (!TextUtils.isEmpty(cardPaymentsFee) &&
                !cardPaymentsFee.equals("0"))
        {
            String cardFeeString = getContext()
                    .getString(R.string.select_payment_options_card_commission, cardPaymentsFee);
            cardItem.setComment(cardFeeString);
        }

        cardItem.setRemoveCardImageVisibility(!isSelectedClientFamily(false));

        cardItems.add(cardItem);
        optionsLayout.addView(cardItem);
    }

    /**
     * Pairs cards and rows by index. The early return covers the case where the placeholder has
     * replaced the card rows and cardItems is empty.
     */
    private void updateCardItems()
    {
        if (cards.size() == 0 || cardItems.size() == 0)
        {
            return;
        }

        for (int i = 0; i < cards.size(); ++i)
        {
            updateCardItem(cards.get(i), cardItems.get(i));
        }
    }

    /**
     * Replaces every card row with a single disabled row showing progress. The row is appended at
     * the current end of the options layout.
     */
    private void showUpdatingCardItem()
    {
        clearCardItems();

        updatingCardItem = new PaymentCardView(getContext());
        updatingCardItem.setIcon(BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        updatingCardItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardItem.setActiveTitle(false);
        updatingCardItem.setCardProgress(true);
        updatingCardItem.setRemoveCardImageVisibility(false);

        optionsLayout.addView(updatingCardItem);
    }

    /**
     * Visa and Mastercard get brand icons, and every other card gets a generic card icon. Each
     * icon is drawn in full when selected and tinted when not, matching the check icon and alpha
     * used for the other rows.
     */
    private void updateCardItem(BankCard card, PaymentCardView cardItem)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isSelected = paymentManager.getPaymentOptions().isSelectedCard(card.getId());

        final Drawable paymentIcon;
        if (card.isVisa())
        {
            paymentIcon = isSelected
                    ? getResources().getDrawable(R.drawable.ic_visa)
                    : BitmapUtils.getTintedIcon(R.drawable.ic_visa, R.color.icon_disabled_color);
        }
        else if (card.isMastercard())
        {
            paymentIcon = isSelected
                    ? getResources().getDrawable(R.drawable.ic_mastercard)
                    : BitmapUtils.getTintedIcon(R.drawable.ic_mastercard, R.color.icon_disabled_color);
        }
        else
        {
            paymentIcon = isSelected
                    ? BitmapUtils.getIcon(R.drawable.ic_bank_card)
                    : BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.icon_disabled_color);
        }

        cardItem.setIcon(paymentIcon, false, false);
        cardItem.setActiveTitle(isSelected);
        cardItem.setCheckIcon(isSelected ?
                BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));

        cardItem.setAlpha(isSelected ? 1 : 0.35F);
    }

    /**
     * The click lambda captures the PaymentManager instance obtained here. resetCardState is
     * called before the row is added to the layout.
     */
    private void addAddCardItem()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (isAddCardVisible())
        {
            addCardItem = new PaymentCardView(getContext());

            updateAddCardItem(true);

            addCardItem.setClickListener((v) -> onAddCardClick(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            addCardItem.resetCardState();
            optionsLayout.addView(addCardItem);
        }
    }

    /**
     * With no client selected, only the card flags decide. With a client, that client must also
     * allow card payment or card binding, or be an entity.
     */
    private boolean isAddCardVisible()
    {
        ClientInfo client = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (client == null)
        {
            return paymentManager.isCardsEnabled() && !paymentManager.canUseCashless();
        }
        else
        {
            return paymentManager.isCardsEnabled() && !paymentManager.canUseCashless()
                    && (client.isCardPaymentAllowed() || client.isCardBindingAllowed() || client.isEntity());
        }
    }

    /**
     * For example, with a limit of 3, a count of 2 disables the row and starts the add, while a
     * count of 3 only shows the limit toast.
     */
    private void onAddCardClick(PaymentManager paymentManager, View v)
    {
        // A limit of 0 means the number of cards is not limited
        int allowedCardsVersion = paymentManager.getPaymentsMode();
        if (allowedCardsVersion == 0
                || paymentManager.getPaymentsVersion() < allowedCardsVersion)
        {
            updateAddCardItem(false);
            onAddCardRequested();
        }
        else
        {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the card rows from getCards. The guard flag prevents a nested call from rebuilding
     * while a rebuild is under way.
     */
    private void reloadCards()
    {
        if (cardsLoading)
        {
            return;
        }

        cardsLoading = true;

        cards = getCards();

        clearCardItems();

        for (BankCard card : cards)
        {
            addCardItem(card);
        }

        updateCardItems();
        cardsLoading = false;
    }

    /**
     * Selects the card automatically only when the list holds exactly one card, such as right
     * after the first card is added. This check uses the repository's current client rather than
     * the order's client.
     */
    private void selectSingleCard()
    {
        List<BankCard> cardList = getCards();
        if (cardList != null && cardList.size() == 1)
        {
            BankCard card = cardList.get(0);
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
            if (card != null && client != null)
            {
                PaymentManager.getInstance().getPaymentOptions().selectCard(card.getId());
                applyPaymentOptionSelection();
            }
        }
    }

    /**
     * userDataLoaded is reset so that balance spinners show again on the next rebuild. The fetch
     * is started after the subscription.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        userDataLoaded = false;

        subscribeToPaymentOptions();

        fetchCardsWithTimeout();
    }

    /**
     * The balance subscription is disposed separately because it is not held in disposables. The
     * card count logged to analytics comes from a fresh getCards call.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        disposables.clear();
        dismissProgressDialog();
        cards = getCards();
        Analytics.getInstance().setCardCount(cards.size());
        disposeOptionsSubscription();

        setActive(false);

        super.onDetachedFromWindow();
    }

    /**
     * No fetch runs when Gpay is enabled, cards are disabled or the user is not authorized. The
     * progress dialog is shown only when the order allows card payment. The chain waits
     * getTimeOut, runs loadCardsFlow(false), then loadAllCards(true) for each emission, and
     * rebuilds the list on the main thread.
     */
    private void fetchCardsWithTimeout()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isGpayEnabled() || !paymentManager.isCardsEnabled()
                || !AuthProvider.getInstance().isAuthorized())
        {
            return;
        }

        if (isOrderAllowsCardPayment())
        {
            showProgressDialog();
        }

        fetchDisposable = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                .andThen(paymentManager.loadCardsFlow(false))
                .flatMapCompletable(o -> requestCards(paymentManager, o))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOptionsLoaded, this::onOptionsLoadError);

        disposables.add(fetchDisposable);
    }

    /**
     * Turns the full card load into a Completable, so the chain completes once that load finishes.
     */
    private static CompletableSource requestCards(PaymentManager paymentManager, List errors)
            throws Exception
    {
        return paymentManager.loadAllCards(true).ignoreElements();
    }

    /**
     * Hides the dialog and rebuilds every row from the freshly loaded state.
     */
    private void onOptionsLoaded()
            throws Exception
    {
        dismissProgressDialog();

        onContentUpdate();
    }

    /**
     * Rebuilds the list even when the load fails, then hides the add-card row that the rebuild may
     * have shown.
     */
    private void onOptionsLoadError(Throwable throwable)
            throws Exception
    {
        dismissProgressDialog();

        ErrorLogger.getInstance().logError(throwable);

        onContentUpdate();

        if (addCardItem != null && addCardItem.getVisibility() == VISIBLE)
        {
            addCardItem.setVisibility(GONE);
        }
    }

    /**
     * Does nothing if the dialog is already showing or was never created.
     */
    private void showProgressDialog()
    {
        if (progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    private void addScrollListener()
    {
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(this::onScrollChanged);
    }

    /**
     * Posts the scroll to run 500 ms later. Both methods return early when scrollView is null.
     */
    private void scrollToBottomDelayed()
    {
        if (scrollView != null)
        {
            scrollView.postDelayed(this::scrollDown, 500);
        }
    }

    private void scrollDown()
    {
        if (scrollView != null)
        {
            scrollView.fullScroll(FOCUS_DOWN);
        }
    }

    /**
     * The layout must be inflated before the findViewById calls. The scroll listener needs
     * scrollView to be set, so it is registered last.
     */
    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);

        optionsLayout = findViewById(R.id.payment_options_list_layout);
        scrollView = findViewById(R.id.scroller);

        initialPaymentOptionId = PaymentManager.getInstance().getPaymentOptions().getPaymentMethod();

        Analytics.getInstance().trackScreen();

        initProgressDialog();

        addScrollListener();
    }

    /**
     * Passing 1 asks whether the view can scroll down, and -1 asks whether it can scroll up. For
     * example, when the content fits and neither direction scrolls, the listener receives (true,
     * false). When only downward scrolling is possible, it receives (true, false) as well.
     */
    private void onScrollChanged()
    {
        boolean isScrollableToLower = scrollView.canScrollVertically(1);
        boolean isScrollableToUpper = scrollView.canScrollVertically(-1);

        if (listener != null && active)
        {
            listener.onScrollStateChanged(isScrollableToLower || isScrollableToUpper ?
                    isScrollableToLower : true, isScrollableToUpper);
        }
    }

    /**
     * The analytics event is logged only when a listener took the click. onPromoClick follows the
     * same rule.
     */
    private void onBonusClick()
    {
        if (listener != null)
        {
            listener.onBonusSelected();
            Analytics.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onPromoClick()
    {
        if (listener != null)
        {
            listener.onPromoSelected();
            Analytics.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    private void disposeOptionsSubscription()
    {
        if (optionsSubscription != null)
        {
            optionsSubscription.dispose();
            optionsSubscription = null;
        }
    }

    /**
     * Every balance emission re-enables the add-card row. Errors are logged only.
     */
    private void subscribeToPaymentOptions()
    {
        optionsSubscription = PaymentManager.getInstance().getBalanceSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOptionsUpdated, PaymentOptionsListView::onOptionsError);
    }

    private void onOptionsUpdated(Boolean updated)
            throws Exception
    {
        updateAddCardItem(true);
    }

    private static void onOptionsError(Throwable throwable)
            throws Exception
    {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * When there is no current order, card payment counts as allowed.
     */
    private boolean isOrderAllowsCardPayment()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.isPaymentRequired();
    }

    /**
     * The context must be a FragmentActivity for the dialog to show. The card is kept until the
     * dialog calls onDeleteConfirmed.
     */
    private void onCardDeleteClick(BankCard card, View v)
    {
        pendingDeleteCard = card;

        CardDeleteDialog dialog = new CardDeleteDialog();
        dialog.setListener(this);

        FragmentActivity activity = (FragmentActivity) getContext();

        dialog.show(activity.getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    /**
     * On the finish screen a card click also selects card mode and reports CARD. The cash,
     * cashless, individual, QR and Google Pay handlers follow the same pattern, each with its own
     * mode and PaymentSource.
     */
    private void onCardClick(BankCard card, View v)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCard(card.getId());
        applyPaymentOptionSelection();
        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().selectCardMode();
            if (listener != null)
            {
                listener.onPaymentSourceSelected(PaymentSource.CARD);
            }
        }
    }

    /**
     * Cash selection sets cashless-and-cash mode on the finish screen, as the QR handler does.
     */
    private void onCashClick(View view)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCashPayment();
        applyPaymentOptionSelection();
        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().selectCashlessNCashMode();
            if (listener != null)
            {
                listener.onPaymentSourceSelected(PaymentSource.CASH);
            }
        }
    }

    private void onAddFundsClick(View view)
    {
        if (listener != null)
        {
            listener.onAddFundsRequested();
        }
    }

    private void onCashlessClick(View view)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCashlessPayment();
        applyPaymentOptionSelection();
        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().selectCashlessMode();
            if (listener != null)
            {
                listener.onPaymentSourceSelected(PaymentSource.CASHLESS);
            }
        }
    }

    /**
     * Behaves exactly like onCashlessClick.
     */
    private void onIndividualClick(View view)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCashlessPayment();
        applyPaymentOptionSelection();
        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().selectCashlessMode();
            if (listener != null)
            {
                listener.onPaymentSourceSelected(PaymentSource.CASHLESS);
            }
        }
    }

    private void onIndividualAddFundsClick(View view)
    {
        if (listener != null)
        {
            listener.onAddFundsRequested();
        }
    }

    /**
     * An unauthorized user gets only a toast, and the selection stays as it was. Otherwise Google
     * Pay is selected and its events are flushed before the selection is applied.
     */
    private void onGooglePayClick(View view)
    {
        AuthProvider authProvider = AuthProvider.getInstance();

        if (!authProvider.isAuthorized())
        {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
        }
        else
        {
            PaymentManager.getInstance().getPaymentOptions().selectGpayPayment();
            Analytics.getInstance().logEvent("on_gpay_select", new Bundle());
            Analytics.getInstance().flushGpayEvents();
            applyPaymentOptionSelection();
            if (viewState == ViewState.FINISH_ORDER_SCREEN)
            {
                PaymentManager.getInstance().getPaymentOptions().selectCardMode();
                if (listener != null)
                {
                    listener.onPaymentSourceSelected(PaymentSource.GP);
                }
            }
        }
    }

    private void onQrClick(View view)
    {
        PaymentManager.getInstance().getPaymentOptions().selectQrPayment();
        applyPaymentOptionSelection();
        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().selectCashlessNCashMode();
            if (listener != null)
            {
                listener.onPaymentSourceSelected(PaymentSource.QR);
            }
        }
    }

    /**
     * Subscribes only while attached, because a subscription made after detach would miss the
     * clear in onDetachedFromWindow.
     */
    private void getAddingCardUpdates()
    {
        if (isAttachedToWindow())
        {
            Disposable disposable = PaymentManager.getInstance().getCardsSubject()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAddCardResult, this::onAddCardError);

            disposables.add(disposable);
        }
    }

    /**
     * A successful add re-enables the row, logs and flushes analytics, and auto-selects a lone
     * card. The list is rebuilt in every case, which replaces the placeholder row.
     */
    private void onAddCardResult(boolean result)
    {
        if (result)
        {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
            updateAddCardItem(true);
            Analytics.getInstance().logEvent("on_card_add", new Bundle());
            Analytics.getInstance().flushEvents();
            selectSingleCard();
        }

        onContentUpdate();
    }

    /**
     * Success runs onDeleteCardSuccess and failure runs onDeleteCardError, and both replace the
     * placeholder.
     */
    private void getDeletingCardUpdates()
    {
        Disposable disposable = PaymentManager.getInstance().getDeleteSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardDeleted, this::onDeleteCardError);

        disposables.add(disposable);
    }

    private void onCardDeleted(Boolean aBoolean)
            throws Exception
    {
        onDeleteCardSuccess();
    }

    /**
     * A family member gets the family owner's cards only when family cards are allowed, and an
     * empty list otherwise. Other clients get the manager's own list. No selected client also
     * gives an empty list.
     */
    private List<BankCard> getCards()
    {
        ClientInfo client = getSelectedClientInfo();
        if (client != null)
        {
            List<BankCard> cardList;

            if (client.isFamily())
            {
                if (client.canUseFamilyCards())
                {
                    String clientId = client.getFamilyOwnerId();
                    cardList = PaymentManager.getInstance().getCardsForClient(clientId);
                }
                else
                {
                    cardList = new ArrayList<>();
                }
            }
            else
            {
                cardList = PaymentManager.getInstance().getCardList();
            }

            return cardList;
        }

        return new ArrayList<>();
    }

    /**
     * The caller chooses the result for a missing client: true skips the Google Pay row, and false
     * keeps the cash and card-remove paths.
     */
    private boolean isSelectedClientFamily(boolean isDefaultValue)
    {
        ClientInfo client = getSelectedClientInfo();

        return client == null ? isDefaultValue : client.isFamily();
    }

    /**
     * Reads the repository's current client rather than the order's client. Delivery clients never
     * see Google Pay.
     */
    private boolean isGooglePayAvailable()
    {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null)
        {
            return false;
        }

        boolean isDelivery = clientInfo.isDelivery();
        if (isDelivery)
        {
            return false;
        }

        boolean isCashlessEnabled = PaymentManager.getInstance().isCashlessEnabled();
        boolean isGpayEnabled = PaymentManager.getInstance().isGpayEnabled();

        return isCashlessEnabled && isGpayEnabled;
    }

    /**
     * A family member needs both the family cashless flag and the cashless flag. Any other client
     * needs only the cashless flag, and a null client yields false.
     */
    public static boolean isCashlessAvailable(ClientInfo client)
    {
        if (client != null)
        {
            return client.isFamily() ? client.isFamilyCashlessAllowed() && client.isCashlessAllowed() : client.isCashlessAllowed();
        }
        return false;
    }

    /**
     * Worked cases: with no client, the result is true. When logged out, it is true for any
     * non-delivery client. When logged in, it is true only when cards are disabled and cashless is
     * not allowed.
     */
    private boolean isCashAvailable()
    {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null)
        {
            return true;
        }

        boolean isCardsEnabled = PaymentManager.getInstance().isCardsEnabled();
        boolean isCashlessAllowed = clientInfo.isCashlessAllowed();
        boolean isLoggedOut = PaymentManager.getInstance().isLoggedOut();
        return (!isCardsEnabled && !isCashlessAllowed && !isLoggedOut) || (!clientInfo.isDelivery() && isLoggedOut);
    }

    /**
     * Puts the bonus and balance rows into a loading state before new amounts arrive.
     * updateParentAmounts ends that state. The bonus row shows loading only when bonuses are
     * unused and the effective sum is 0.
     */
    public void refreshAmounts()
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (bonusItem != null && paymentOptions != null && !paymentOptions.isBonusUsed()
                && paymentOptions.getEffectiveBonusSum() == 0)
        {
            bonusItem.setValue(null);
            bonusItem.setValueLoading(true);
        }
        ClientInfo client = getSelectedClientInfo();
        if (entityItem != null && client != null && client.isBalanceVisible())
        {
            entityItem.setAmount(null);
            if (entityItem.getVisibility() == VISIBLE)
            {
                entityItem.setProgress(true);
            }
        }
        if (individualItem != null && client != null && client.isBalanceVisible() && individualItem.getVisibility() == VISIBLE)
        {
            individualItem.setProgress(true);
        }
    }

    /**
     * The authorization check comes first, so an unauthorized user never reaches the card check
     * and the row is re-enabled at once.
     */
    private void onAddCardRequested()
    {
        AuthProvider authProvider = AuthProvider.getInstance();

        if (!authProvider.isAuthorized())
        {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            updateAddCardItem(true);
        }
        else
        {
            requestCardAdding();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose agree or cancel. Both choices
     * re-enable the add-card row.
     */
    private void showCardAgreementDialog()
    {
        CardAgreementDialog fragment = new CardAgreementDialog();
        fragment.setCancelable(false);
        fragment.setListener(getCardAgreementDialogListener());

        FragmentActivity activity = (FragmentActivity) getContext();

        fragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Deletion is started for the stored card, and the placeholder is shown before subscribing, so
     * the delete subject's result replaces it.
     */
    @Override
    public void onDeleteConfirmed()
    {
        PaymentManager.getInstance().deleteCard(pendingDeleteCard);
        showUpdatingCardItem();
        getDeletingCardUpdates();
    }

    private CardAgreementDialog.Listener getCardAgreementDialogListener()
    {
        return new CardAgreementDialog.Listener()
        {
            @Override
            public void onAgreed()
            {
                updateAddCardItem(true);
            }

            @Override
            public void onCancelled()
            {
                updateAddCardItem(true);
                if (listener != null)
                {
                    listener.onCardAddCancelled();
                }
            }
        };
    }

    /**
     * Starts a card reload for the client and shows the placeholder until the cards subject emits,
     * then scrolls to the bottom of the list.
     */
    public void refreshAfterCardAdded()
    {
        PaymentManager.getInstance().loadCardsForClient();
        showUpdatingCardItem();
        getAddingCardUpdates();
        scrollToBottomDelayed();
    }

    public boolean isSelectedClientEntity()
    {
        final ClientInfo client = getSelectedClientInfo();

        return client != null && client.isEntity();
    }

    public boolean isSelectedClientIndividual()
    {
        final ClientInfo client = getSelectedClientInfo();

        return client != null && client.isIndividual();
    }

    /**
     * On the finish screen this returns the repository client whose id matches the order's client
     * id when that id is greater than 0. For example, an id of 42 returns client 42 if it is
     * listed. In every other case it falls back to the current client.
     */
    private ClientInfo getSelectedClientInfo()
    {
        if (viewState == ViewState.FINISH_ORDER_SCREEN)
        {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null)
            {
                int clientId = order.getClientId();
                if (clientId > 0)
                {
                    List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();

                    if (clients != null && !clients.isEmpty())
                    {
                        for (ClientInfo client : clients)
                        {
                            if (client != null && client.getId() == clientId)
                            {
                                return client;
                            }
                        }
                    }
                }
            }
        }

        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    /**
     * A null current method counts as unchanged. Otherwise the method is compared with the one
     * recorded at construction.
     */
    public boolean isPaymentOptionChanged()
    {
        String method = PaymentManager.getInstance().getPaymentOptions().getPaymentMethod();

        if (method != null)
        {
            return !method.equals(initialPaymentOptionId);
        }

        return false;
    }

    public ViewState getViewState()
    {
        return viewState;
    }

    /**
     * Pairs with refreshAmounts: the bonus value is filled in and the balance spinners are
     * cleared.
     */
    public void updateParentAmounts()
    {
        updateBonusValue();
        updateProgressStates();
    }

    private void updateProgressStates()
    {
        if (entityItem != null && (entityItem.getVisibility() == VISIBLE))
        {
            entityItem.setProgress(false);
            updateEntityAmount();
        }

        // userDataLoaded is set whenever the individual row exists, even when it is hidden, so
        // later rebuilds skip the spinners.
        if (individualItem != null)
        {
            userDataLoaded = true;

            if (individualItem.getVisibility() == VISIBLE)
            {
                individualItem.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    /**
     * The value passed to onPaymentSourceSelected. GP is sent for Google Pay.
     */
    public enum PaymentSource
    {
        CASH, CASHLESS, CARD, QR, GP
    }
}
