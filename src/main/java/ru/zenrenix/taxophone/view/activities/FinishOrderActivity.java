/*
 * Drives the end of an order. It watches the current order through OrderManager, lets the user
 * settle the remaining sum by cash, cashless, card or Google Pay through PaymentManager, and then
 * swaps the content to a completion view for tips, feedback, sharing and rating. Order updates
 * flow through one RxJava pipeline from loadOrderState: payment is recalculated on an io thread,
 * onOrderUpdated and onOrderStateChanged decide on the main thread, and card or Google Pay results
 * reach handlePaymentResult. Attempts set shared flags such as paymentInProgress,
 * paymentErrorShown and paymentStatusPolling, which later callbacks read. onListenerClose and
 * resetAfterPayment clear order and payment state before leaving for MainActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import analytics.Analytics;
import auth.AuthProvider;
import app.clientinfo.ClientInfoRepository;
import crewtypes.CrewTypeManager;
import dialogs.CancelNotificationDialog;
import dialogs.CardAuthDialog;
import dialogs.InfoDialog;
import dialogs.PaymentFailureDialog;
import dialogs.RateAppDialog;
import dialogs.TipsErrorDialog;
import feedback.FeedbackSettings;
import googlepay.PaymentsFactory;
import data.DataManager;
import logging.ErrorLogger;
import app.order.OrderManager;
import paymentmethods.PaymentMethod;
import app.payments.PaymentManager;
import preferences.AppPreferences;
import referral.ReferralInfo;
import requirements.RequirementsManager;
import screens.Screens;
import session.UserSession;
import state.AppState;
import app.sync.DataSyncManager;
import topbar.BarBackgroundType;
import utils.DateUtils;

import io.reactivex.Flowable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Implements the listeners of the payment options view, the completion view, the card auth dialog
 * and the rate dialog, so user actions in those components call straight back into the payment and
 * tips flows below.
 */
public class FinishOrderActivity extends BaseActivity
        implements FinishOrderPaymentOptionsView.OptionsListener,
        FinishOrderCompletionView.Listener,
        CardAuthDialog.Listener,
        RateAppDialog.Listener {
    /**
     * Intent extra that startWithState sets to true and startWithoutState to false; readExtras
     * copies it into readyToProcessState, and a missing extra reads as false because
     * Bundle.getBoolean defaults to false.
     */
    private final static String READY_TO_PROCESS_STATE_EXTRA = "readyToProcessState";

    /**
     * Request codes that onActivityResult switches on; this one carries the Google Pay result for
     * the order itself and is used by requestGooglePayment.
     */
    private static final int GPAY_PAYMENT_REQUEST_CODE = 42;
    /**
     * Carries the Google Pay result for a tip; onGooglePayRequested uses it and the result is
     * passed on to payTipsWithGpay.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 47;
    /**
     * On RESULT_OK the award form, if open, starts a card checkout; otherwise the options view is
     * told a card was added.
     */
    private static final int ADD_CARD_REQUEST_CODE = 421;
    /**
     * On RESULT_OK the payment whose id is held in paymentId is loaded again.
     */
    private static final int BANK_CARD_AUTH_REQUEST_CODE = 525;

    /**
     * Created once in onCreate and reused; showPaymentOptions puts it into the content container.
     */
    private FinishOrderPaymentOptionsView paymentOptionsView;
    /**
     * Replaced by a fresh instance on each showCompletionView call, so the activity only talks to
     * the newest one.
     */
    private FinishOrderCompletionView completionView;
    /**
     * Built non-cancelable in createProgressDialog; showLoadingDialog decides when it may appear
     * and dismissProgress closes it.
     */
    private ProgressDialog progressDialog;
    private TopBarView topBarView;
    /**
     * Overlay shown by loadPaymentOptions while client data loads and hidden by hideUserDataWait
     * on load success, load error and the teardown paths.
     */
    private View userDataWaitView;

    /**
     * Id of the card payment awaiting confirmation: set from the result in handlePaymentAction or
     * from the saved id in payWithCard, and read by loadPaymentAfterAuth and applyCoupon; it is
     * null until one of those setters runs.
     */
    private String paymentId;

    /**
     * Keeps the cancel notification dialog to one showing per activity instance, although each
     * order emission may carry the notification.
     */
    private boolean cancelNotificationShown;
    /**
     * Lets handlePaymentResult act on an auth-required result once; onPayClick clears it before a
     * new card attempt so the next confirmation request is handled again.
     */
    private boolean paymentActionHandled;
    /**
     * Set by onOrderUpdated after the hold dialog; besides preventing a second hold dialog it is a
     * precondition for showPaymentFailureIfNeeded.
     */
    private boolean holdConfirmShown;
    /**
     * Starts true so no failure InfoDialog can appear before the hold dialog; closing the hold
     * dialog sets it false and closing the failure dialog sets it true again.
     */
    private boolean paymentFailureShown = true;
    /**
     * Marks that the first order emission has run processPaymentState, startPaymentIfNeeded and
     * checkOrderPayment; processReadyState checks it to avoid a second processPaymentState.
     */
    private boolean orderStateHandled;
    /**
     * Set when payWithCard or payWithGpay starts an attempt and cleared in onResume;
     * isCardPaymentAllowed needs it for the card branch, so after a pause and resume that branch
     * stays closed until a new attempt starts.
     */
    private boolean cardPaymentRequested;
    /**
     * Keeps the rate dialog to one attempt per activity instance.
     */
    private boolean rateDialogShown;
    /**
     * True from the start of a card or Google Pay attempt until an online onPaymentFailure,
     * completePaymentAndExit or finishPaymentCompleted; while true, onOrderStateChanged neither
     * closes the progress nor shows the error block and toast, and showPaymentFailureIfNeeded
     * keeps the progress open.
     */
    private boolean paymentInProgress;
    /**
     * Cleared when payWithCard or payWithGpay starts and set by the first guarded error toast, so
     * the several failure paths of one attempt show that toast once.
     */
    private boolean paymentErrorShown;
    /**
     * Copied from the intent extra; when true, onCreate runs processReadyState right after
     * subscribing to the order.
     */
    private boolean readyToProcessState;
    /**
     * Set together with paymentInProgress by payWithCard and payWithGpay; resumeCardPayment reads
     * it.
     */
    private boolean paymentStatusPolling;
    /**
     * A back step put off while a form was open; the default back handling drops it.
     */
    private Runnable pendingBackAction;

    // Заглушки процесса оплаты и ошибки семейной оплаты
    private View fundsFillingShadow;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingMessage;
    /**
     * The family payment error views share the shadow with the funds filling views;
     * showPaymentErrorBlock, showFundsFillingProgress and hideAllPaymentViews switch both groups
     * together.
     */
    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMessage;

    /**
     * The order pipeline from loadOrderState; disposeOrderLoad disposes and nulls it so a later
     * loadOrderState can subscribe again.
     */
    private Disposable orderStateDisposable;
    /**
     * Subscription of payWithCard, released by disposePayment.
     */
    private Disposable cardPaymentDisposable;
    /**
     * Subscription of payWithGpay, released by disposeCashPayment.
     */
    private Disposable gpayPaymentDisposable;
    /**
     * Status polling from checkOrderPayment or resumeCardPayment, released by disposeCardPayment;
     * a new poll overwrites the field.
     */
    private Disposable paymentStatusDisposable;

    /**
     * The Disposable fields are also added here, except orderStateRequestDisposable and
     * orderClosedDisposable.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Card list refresh from startCardCheckout; onCancelOrderFailure disposes it on error.
     */
    private Disposable cardCheckoutDisposable;
    /**
     * Tip status request from checkTransaction; onTipsTransaction disposes it once the tip
     * succeeds, fails or is cancelled.
     */
    private Disposable transactionDisposable;
    /**
     * Set by reloadOrderState; lying outside the composite, it survives the disposeAll that
     * reloadOrderState runs just before subscribing.
     */
    private Disposable orderStateRequestDisposable;
    /**
     * Rating state subscription made once by subscribeToPaymentEvents.
     */
    private Disposable orderClosedDisposable;

    /**
     * Hold the tracking-restore delay from scheduleTrackingRestore so cancelDelayedAction can
     * remove it in onDestroy; the other postDelayed calls in this activity use their own Handler
     * instances and are not kept here.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;

    /**
     * Whether the next showPaymentOptions logs the options-shown events; set in
     * updatePaymentOptionsState and by onOrderStateChanged on a failed payment, cleared by
     * showPaymentOptions and set again 750 ms later.
     */
    private boolean shouldTrackPaymentOptions;

    /**
     * Opens the screen without immediate state processing; onCreate still subscribes to the order
     * and waits for its first emission.
     */
    public static void startWithoutState(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE_EXTRA, false);
        context.startActivity(intent);
    }

    /**
     * Opens the screen and has onCreate run processReadyState at once instead of waiting for the
     * first order emission.
     */
    public static void startWithState(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE_EXTRA, true);
        context.startActivity(intent);
    }

    /**
     * Callback from the base class when access returns; the hasAccess check ignores it when the
     * base class disagrees. loadOrderState is a no-op while the order subscription is alive, and
     * resumeCardPayment acts only if a payment was being polled.
     */
    @Override
    protected void onAccessGranted() {
        if (!hasAccess()) {
            return;
        }

        loadOrderState();
        resumeCardPayment();

        hideNoAccessView();
    }

    /**
     * When access is lost the card, Google Pay and status subscriptions are dropped, but the order
     * subscription and the payment flags are kept so onAccessGranted can pick up where the attempt
     * stopped.
     */
    @Override
    protected void onAccessDenied() {
        if (hasAccess()) {
            return;
        }

        showNoAccessView();
        disposePayment();
        disposeCashPayment();
        disposeCardPayment();
    }

    /**
     * Pans the window over the keyboard instead of resizing it and keeps the keyboard hidden at
     * first; enableResizeInputMode is the counterpart.
     */
    @Override
    public void enablePanInputMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Resizes the content above the keyboard; getWindow is null-checked before the mode is set.
     */
    @Override
    public void enableResizeInputMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Branches are checked in order and the first matching payment type wins. Cashless, cash,
     * corporate or fully paid go straight to beginPayment behind the loading dialog; a selected
     * card clears paymentActionHandled so the coming authorization is handled; Google Pay disables
     * the pay button until onActivityResult reports back. With none of these selected nothing
     * happens.
     */
    @Override
    public void onPayClick() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.isCashlessPayment() || paymentOptions.isCashPayment() || paymentOptions.isPaidByCorporate() || paymentOptions.isPaidInFull()) {
            showLoadingDialog();
            beginPayment();
        } else if (paymentOptions.isCardSelected()) {
            paymentActionHandled = false;
            payWithCard();
        } else if (paymentOptions.isGpayPayment()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }

            requestGooglePayment();
        }
    }

    @Override
    public void onCouponApplied(String couponName) {
        applyCoupon(couponName);
    }

    /**
     * GP and CARD hide the option list after 500 ms and QR and CASHLESS toggle the QR mode; those
     * four then call payWithCash and clear the cash flag. CASH sets the cash flag, turns QR mode
     * off and calls payWithCash but returns before the flag is cleared, so it stays set. A null or
     * unlisted type does nothing.
     */
    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentSource type) {
        if (type == null) {
            return;
        }

        switch (type) {
            case GP:
            case CARD:
                new Handler().postDelayed(this::hidePaymentOptions, 500);
                break;
            case CASH:
                PaymentManager.getInstance().setCashSelected(true);
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(false);
                }
                payWithCash();
                return;
            case QR:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(true);
                }
                break;
            case CASHLESS:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMode(false);
                }
                break;
            default:
                return;
        }

        payWithCash();
        PaymentManager.getInstance().setCashSelected(false);
    }

    /**
     * Tip paid from the completion view. An empty order id or a sum of zero or less shows a toast
     * and stops; otherwise the action button is locked in progress and the tip transaction runs on
     * io, with statuses going to onTipsStatusUpdated and errors to onTipsError, which unlocks the
     * button.
     */
    @Override
    public void onAwardPaid(double sum, String orderId) {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (TextUtils.isEmpty(orderId)) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (sum <= 0.0) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setAwardInProgress(true);
        }

        final Disposable disposable = paymentManager.getTipsTransaction(orderId, sum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTipsStatusUpdated, this::onTipsError);
        disposables.add(disposable);
    }

    /**
     * Needs a current order and does nothing without one. The history filter is cleared first so
     * loadHistory returns the unfiltered list, in which onOrderHistoryLoaded looks for this
     * order's item.
     */
    @Override
    public void onFeedbackFinished() {
        final OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return;
        }

        DataManager.getInstance().setHistoryFilter(null);

        final Disposable disposable = DataManager.getInstance().loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderHistoryLoaded, this::logError);
        disposables.add(disposable);
    }

    /**
     * Tip payment through Google Pay: the amount comes from the completion view and must be above
     * zero. Without the Google Pay helper or a request JSON the call ends silently; otherwise the
     * sheet's result comes back under LOAD_PAYMENT_DATA_REQUEST_CODE.
     */
    @Override
    public void onGooglePayRequested() {
        final double sum = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (sum > 0.0) {
            final PaymentsFactory paymentsFactory = PaymentManager.getInstance().getGpayHelper();
            final PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();

            if (paymentsFactory != null) {
                final JsonElement json = paymentsFactory.createPaymentDataRequest(sum);
                if (json == null) {
                    return;
                }

                // PaymentDataRequest.fromJson takes the request as a JSON string, hence the
                // toString of the built element.
                final PaymentDataRequest request = PaymentDataRequest.fromJson(json.toString());

                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request),
                        this,
                        LOAD_PAYMENT_DATA_REQUEST_CODE
                );
            }
        }
    }

    /**
     * Asks Google Pay for a token for the order's sum; the result arrives under
     * GPAY_PAYMENT_REQUEST_CODE. Without the helper or a request the pay button is enabled again.
     */
    private void requestGooglePayment() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        final PaymentsFactory paymentsFactory = PaymentManager.getInstance().getGpayHelper();
        // The amount asked of Google Pay is the total minus the bonus share, e.g. a total of 500
        // with 120 in bonuses requests 380.
        final JsonElement json = paymentsFactory != null
                ? paymentsFactory.createPaymentDataRequest(options.getTotalSum() - options.getBonusSum()) : null;
        if (json == null) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            return;
        }

        AutoResolveHelper.resolveTask(
                PaymentManager.getInstance().getPaymentsClient().loadPaymentData(PaymentDataRequest.fromJson(json.toString())),
                this,
                GPAY_PAYMENT_REQUEST_CODE
        );
    }

    /**
     * The paymentMethodData object of Google Pay's result JSON; null without data.
     */
    private static JsonObject getPaymentMethodData(PaymentData paymentData) {
        if (paymentData == null || paymentData.toJson() == null) {
            return null;
        }
        // parseString throws on malformed JSON and getAsJsonObject throws when the root is not an
        // object; neither is caught here, so such errors propagate out of onActivityResult.
        final JsonObject root = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
        return root.has("paymentMethodData") ? root.getAsJsonObject("paymentMethodData") : null;
    }

    /**
     * The token of paymentMethodData.tokenizationData; null when the result has none.
     */
    private static String getPaymentToken(PaymentData paymentData) {
        final JsonObject methodData = getPaymentMethodData(paymentData);
        if (methodData == null || !methodData.has("tokenizationData")) {
            return null;
        }
        final JsonObject tokenization = methodData.getAsJsonObject("tokenizationData");
        // A missing token key gives null, while a present token is read with getAsString.
        return tokenization.has("token") ? tokenization.get("token").getAsString() : null;
    }

    /**
     * The card's network and last digits from paymentMethodData.info; null when the result has
     * none.
     */
    private static PaymentOptions.GpayCardInfo toGpayCardInfo(PaymentData paymentData) {
        final JsonObject methodData = getPaymentMethodData(paymentData);
        if (methodData == null || !methodData.has("info")) {
            return null;
        }
        // Gson fills GpayCardInfo by matching its field names against the keys of the info object;
        // keys with no matching field are skipped.
        return new Gson().fromJson(methodData.get("info"), PaymentOptions.GpayCardInfo.class);
    }

    /**
     * This and onProgressDismissRequested only close the progress dialog; the payment
     * subscriptions and flags stay as they are.
     */
    @Override
    public void onPaymentCancelled() {
        dismissProgress();
    }

    @Override
    public void onProgressDismissRequested() {
        dismissProgress();
    }

    /**
     * The closing callback reloads the client data so the options view reflects changes made on
     * the funds screen.
     */
    @Override
    public void onFillFunds() {
        FundsFillingActivity.start(this, this::onFundsFillingClosed);
    }

    /**
     * Runs a card gate check with an empty CardForGate; a result goes to processPaymentResult and
     * an error to onCardGateError, and both choose between the failure dialog and adding a card.
     */
    @Override
    public void onListenerDismiss() {
        CardForGate gate = new CardForGate("", "", "", "");

        final Disposable disposable = PaymentManager.getInstance().checkCard(gate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::processPaymentResult, this::onCardGateError);
        disposables.add(disposable);
    }

    /**
     * The completion view ticks once, a second after it is attached; by then it is laid out and
     * the views can refresh.
     */
    @Override
    public void onFeedbackTick() {
        refreshViews();
    }

    @Override
    public void onListenerClose() {
        // Чистим данные сессии заказа и заказ из памяти, переходим на главный экран
        OrderManager.getInstance().ignoreCurrentOrder();

        PaymentManager.getInstance().getPaymentOptions().clearPaymentSession();
        PaymentManager.getInstance().clearPayment();

        Analytics.getInstance().trackOrderCancelled();

        hideUserDataWait();
        clearPaymentRecords();
        disposeAll();
        persistOrderId();
        trackTipsApplied();
        clearOrderSession();

        DataSyncManager.getInstance().sync();
        PaymentManager.getInstance().resetOptions();

        MainActivity.start(this);
        finish();
    }

    /**
     * Sends the split chosen in the distribution form through submitTips; on success
     * resumeAfterPaymentOptions closes the progress and shows the options again, and errors go to
     * onRetryError.
     */
    @Override
    public void onPaymentDistributionConfirmed(double tips, double bonus, double fullPrice, double totalPayment) {
        showLoadingDialog();

        submitTips(tips, bonus, fullPrice, totalPayment, this::resumeAfterPaymentOptions);
    }

    /**
     * "do_not_ask" and "rate_now" both disable the rate dialog in AppPreferences, while onNotNow
     * only logs, leaving isRateDialogDue to decide on later orders.
     */
    @Override
    public void onDoNotAsk() {
        AppPreferences.getInstance().disableRateDialog();

        Analytics.getInstance().trackRateDialogAction("do_not_ask");
    }

    @Override
    public void onRateNow() {
        AppPreferences.getInstance().disableRateDialog();
        openMarketPage();

        Analytics.getInstance().trackRateDialogAction("rate_now");
    }

    @Override
    public void onNotNow() {
        Analytics.getInstance().trackRateDialogAction("not_now");
    }

    /**
     * Back closes the innermost open form first: the payment distribution, also hiding the top bar
     * that goes with it, then the award form. Only when neither is open does the press reach the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (paymentOptionsView != null && paymentOptionsView.isDistributionShown()) {
            paymentOptionsView.closeDistribution();

            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }

            return;

        } else if (completionView != null && completionView.isAwardFormShown()) {
            completionView.showMainScreen();
            return;
        }

        pendingBackAction = null;

        super.onBackPressed();
    }

    /**
     * The viewer gets a copy of the feedback file paths; with prepareCallback set, its exit
     * callback writes that copy into the completion view's photo list, otherwise no callback is
     * passed.
     */
    @Override
    public void onPhotoSelected(String url, boolean prepareCallback) {
        final FeedbackSettings feedbackSettings = FeedbackSettings.getInstance();
        final List<String> historyItems = feedbackSettings.getFilePaths();

        final List<String> historyList = historyItems != null
                ? new ArrayList<>(historyItems)
                : new ArrayList<>();

        MediaViewerActivity.start(
                this,
                prepareCallback ? createHistoryCallback(historyList) : null,
                url
        );
    }

    /**
     * Hides the top bar again; topBarView is used without a null check, so initTopBar must have
     * run.
     */
    @Override
    public void onPaymentDistributionClosed() {
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Shows the top bar for the distribution form, sets its title and logs the opening.
     */
    @Override
    public void onPaymentDistributionOpened() {
        topBarView.setVisibility(View.VISIBLE);
        setTopBarTitle(R.string.select_payment_options_bonus);
        trackPaymentDistribution();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);

        userDataWaitView = findViewById(R.id.user_data_wait_flap);

        // The funds filling and family error views are looked up before anything can call the show
        // or hide helpers, which use them without null checks.
        initFundsFillingViews();
        initFamilyPaymentViews();

        // Decides from the stored order whether opening the options should be logged, before any
        // showPaymentOptions call reads the flag.
        updatePaymentOptionsState();

        // readExtras must run before the readyToProcessState check below.
        readExtras();

        initTopBar();
        // The progress dialog and the options view exist before loadOrderState, so order emissions
        // and processReadyState can show them.
        createProgressDialog();

        createPaymentOptionsView();

        loadOrderState();

        // With the extra set, state is processed now; if the first order emission has already run,
        // processPaymentState is skipped inside processReadyState.
        if (readyToProcessState) {
            processReadyState();
        }

        if (AppState.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // Runs after processReadyState, so a funds filling overlay shown by showPaymentOptions
        // during start is hidden again.
        hideAllPaymentViews();

        // Reloads client data, with the waiting overlay up until it arrives.
        loadPaymentOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so a card attempt started before leaving the screen no longer
        // passes isCardPaymentAllowed until payWithCard or payWithGpay runs again.
        cardPaymentRequested = false;
        if (hasAccess()) hideNoAccessView(); else showNoAccessView();
        // Access monitoring pairs with stopAccessMonitoring in onPause.
        startAccessMonitoring();
        // The screen view is logged on each resume, not once per creation.
        registerScreenTracking();
    }

    @Override
    protected void onPause() {
        stopAccessMonitoring();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The composite is cleared first; the two subscriptions outside it and the pending
        // tracking restore are then released by hand.
        disposeAll();
        cancelDelayedAction();

        if (orderStateRequestDisposable != null) {
            orderStateRequestDisposable.dispose();
            orderStateRequestDisposable = null;
        }

        if (orderClosedDisposable != null) {
            orderClosedDisposable.dispose();
            orderClosedDisposable = null;
        }

        super.onDestroy();
    }

    private void registerScreenTracking() {
        final Analytics analytics = Analytics.getInstance();

        final Bundle args = new Bundle();
        final String screenName = Screens.FINISH_ORDER;
        final Class<?> screenClass = getClass();

        analytics.trackScreen(this, screenName, screenClass, args);
    }

    /**
     * Picks the account a card charge goes through. With a current order whose positive client id
     * maps to a family client, payWithCardForClient charges on behalf of the family owner's id; no
     * order, a client id of zero or less, an unknown client or a non-family client fall back to
     * payWithCard. Callers pass a card id as the token argument.
     */
    private Flowable<PaymentResult> createPaymentSource(final String token,
                                                   final double amount) {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return PaymentManager.getInstance().payWithCard(token, amount);
        }

        final int clientId = order.getClientId();
        if (clientId <= 0) {
            return PaymentManager.getInstance().payWithCard(token, amount);
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);
        if (clientInfo == null) {
            return PaymentManager.getInstance().payWithCard(token, amount);
        }

        if (clientInfo.isFamily()) {
            final String parentId = clientInfo.getFamilyOwnerId();
            return PaymentManager.getInstance().payWithCardForClient(parentId, token, amount);

        } else {
            return PaymentManager.getInstance().payWithCard(token, amount);
        }
    }

    /**
     * Used as a method reference in the order pipeline's flatMapSingle; asks for the asynchronous
     * order payment calculation with the flag set to true.
     */
    private static SingleSource<PaymentResult> createWalletSource(Order order) throws Exception {
        return PaymentManager.getInstance().calcOrderPaymentAsync(order, true);
    }

    /**
     * Only one order subscription is kept. While the existing orderStateDisposable passes the
     * guard below, this returns early, so onAccessGranted can call it repeatedly. Callers that
     * need a fresh subscription call disposeOrderLoad first, which nulls the field.
     */
    private void loadOrderState() {
        // Подписываемся на состояние текущего заказа
        if (orderStateDisposable != null && !orderStateDisposable.isDisposed()) {
            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();
        // One emission: createPaymentSingle may recalculate tips on io, then onOrderUpdated and
        // onOrderStateChanged update the screen on the main thread. Only orders passing
        // isCardPaymentAllowed go back to io for createWalletSource, whose result reaches
        // handlePaymentResult. An error ends the stream and passes through onPaymentFailure twice,
        // from doOnError and from the error consumer; paymentErrorShown keeps the toast to one.
        // After the error the subscription reads as disposed, so the next loadOrderState builds a
        // new one.
        orderStateDisposable = orderManager.observeCurrentOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(this::createPaymentSourceForOrder)
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::onOrderUpdated)
                .map(this::onOrderStateChanged)
                .filter(this::isCardPaymentAllowed)
                .observeOn(Schedulers.io())
                .flatMapSingle(FinishOrderActivity::createWalletSource)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onPaymentFailure)
                .subscribe(this::handlePaymentResult, this::onPaymentFailure);

        disposables.add(orderStateDisposable);
    }

    /**
     * For Google Pay both isGooglePay and isGpayPayment must hold; for a card it must be selected
     * and cardPaymentRequested set. Since && binds tighter than ||, either pair alone lets the
     * order through.
     */
    private boolean isCardPaymentAllowed(Order order) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        final boolean isGooglePaySelected = paymentManager.getPaymentOptions().isGpayPayment();
        final boolean payWithGp = paymentOptions.isGooglePay();
        final boolean payWithCard = paymentOptions.isCardSelected();

        return payWithGp && isGooglePaySelected || payWithCard && cardPaymentRequested;
    }

    /**
     * Adapts createPaymentSingle to the Publisher that flatMap expects.
     */
    private Publisher<Order> createPaymentSourceForOrder(Order order) throws Exception {
        return createPaymentSingle(order).toFlowable();
    }

    /**
     * Passes the order on unchanged unless options exist, a card id is selected, and either the
     * client uses a bank card or the card share is above zero; then calcOrderTips recalculates for
     * that card and share. E.g. with no selected card id the result is Single.just(order) and
     * PaymentManager is not asked for anything more.
     */
    private Single<Order> createPaymentSingle(Order order) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();
        if (options == null) {
            return Single.just(order);
        }

        final String cardId = paymentManager.getPaymentOptions().getSelectedCardId();
        if (TextUtils.isEmpty(cardId)) {
            return Single.just(order);
        }

        final boolean cardAvailable = options.isClientUseBankCard();
        final double cardAmount = options.getCardSum();
        if (!cardAvailable && !(cardAmount > 0.0)) {
            return Single.just(order);
        }

        return paymentManager.calcOrderTips(order, cardId, cardAmount);
    }

    /**
     * Main-thread step for each order emission; it returns the order unchanged so
     * onOrderStateChanged sees it next.
     */
    private Order onOrderUpdated(Order order) {
        // Первая обработка состояния заказа
        if (!orderStateHandled) {
            orderStateHandled = true;

            // The first emission runs the state decision, a possible automatic payment start and a
            // pending payment check, once per activity instance.
            processPaymentState();
            startPaymentIfNeeded();
            checkOrderPayment();
        }

        // Views are refreshed on every emission; refreshViews skips views that are not laid out
        // yet.
        refreshViews();

        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        if (order.isPaymentCalculated()) {
            final double cardAmount = options.getCardSum();
            final boolean isCardSelected = options.isCardSelected();
            final double fullPrice = options.getTotalSum();
            final double bonusApplied = options.getBonusSum();
            // A card order fully covered by bonuses ends here: card share zero or less, bonus
            // equal to the total, bonus used and no QR. E.g. total 300, bonus 300, card 0 starts
            // beginPayment, shows the completion view and skips the checks below for this
            // emission. Bonus and total are compared with == on doubles, so they must match
            // exactly.
            if (isCardSelected && cardAmount <= 0.0 && bonusApplied == fullPrice && paymentManager.getPaymentOptions().isBonusUsed() && !options.isQrPayment()) {
                beginPayment();
                dismissProgress();
                showCompletionView(null);

                return order;
            }
        }

        // The first emission in hold mode shows the hold dialog, shows the options and stores tips
        // and client, then returns before the cancel checks.
        if (options.isHoldMode() && !holdConfirmShown) {
            showHoldConfirmDialog();
            holdConfirmShown = true;
            showPaymentOptions();
            saveOrderTipsAndClient();
            return order;
        }

        // With no bonus at all, payment not complete and no linked card, a cancelled or aborted
        // order, or one with a non-zero cash share, moves on to the completion view.
        if (!options.isBonusApplied() && !PaymentManager.getInstance().getPaymentOptions().isPaymentComplete() && options.getBonusSum() == 0.0 && !paymentManager.isOrderCardLinked()) {
            if (order.isCancelled() || order.isAborted() || options.getCashSum() != 0.0) {
                showCompletionView(null);
            }
        }

        // The cancel dialog cannot be dismissed by back or outside taps; confirming runs
        // onListenerClose. A blank cancel reason leaves the message unset.
        if (order.hasCancelNotification() && !cancelNotificationShown) {
            cancelNotificationShown = true;

            final CancelNotificationDialog dialog = new CancelNotificationDialog();
            final String message = order.getCancelReason();

            if (!TextUtils.isEmpty(message)) {
                dialog.setMessage(message);
            }

            dialog.setOnConfirmListener(this::onListenerClose);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }

        // isOrderClosed is false only for a present order that is not completed, so a cancelled or
        // aborted order in that state sends the user to MainActivity and clears the payment state.
        // finish() does not stop this method; the paid check below still runs.
        final boolean isOrderCanceled = order.isCancelled() || order.isAborted();
        if (!isOrderClosed() && isOrderCanceled) {
            MainActivity.start(this);

            hidePaymentViews();
            resetAfterPayment();
            finish();
        }

        if (isOrderPaid()) {
            showCompletionView(null);
        }

        return order;
    }

    /**
     * Reloads only when the options view exists.
     */
    private void onFundsFillingClosed() {
        if (paymentOptionsView != null) {
            loadPaymentOptions();
        }
    }

    /**
     * Does nothing unless an order is in progress and not cancelled; the options view is created
     * and shown when missing, then refreshed.
     */
    protected void onPaymentOptionsChanged() {
        final OrderManager orderManager = OrderManager.getInstance();

        if (!orderManager.isOrderInProgress() || orderManager.isOrderCancelled()) {
            return;
        }

        if (paymentOptionsView == null) {
            createPaymentOptionsView();
            showPaymentOptions();
        }

        paymentOptionsView.refresh();
    }

    /**
     * Without a current order nothing is cleared; otherwise stored tips are cleared and
     * setOrderCardId is given the order.
     */
    private void clearPaymentRecords() {
        final OrderManager orderManager = OrderManager.getInstance();

        final Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return;
        }

        PaymentManager.getInstance().clearTips();
        PaymentManager.getInstance().setOrderCardId(order);
    }

    /**
     * Stores the order id for the card and removes the order's marks; without a current order
     * nothing happens.
     */
    private void clearOrderSession() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        PaymentManager.getInstance().setCardOrderId(order.getId());
        OrderManager.getInstance().removeOrderMarks(order.getId());
    }

    /**
     * Dispatches by request code; codes not listed below get only the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BANK_CARD_AUTH_REQUEST_CODE:
                // Only RESULT_OK reloads the payment; other results leave the flow as it is.
                if (resultCode == RESULT_OK) {
                    loadPaymentAfterAuth();
                }
                return;
            case ADD_CARD_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // With the award form open, startCardCheckout refreshes the card list for the
                    // tips form; otherwise the options view takes the new card.
                    if (completionView != null && completionView.isAwardFormShown()) {
                        startCardCheckout();
                    } else if (paymentOptionsView != null) {
                        paymentOptionsView.onCardAdded();
                    }
                }
                return;
            case GPAY_PAYMENT_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    final PaymentData paymentData = PaymentData.getFromIntent(data);
                    final String token = getPaymentToken(paymentData);

                    // Card info is stored before the token is checked, so it is replaced even by a
                    // result without a token, possibly with null.
                    PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(toGpayCardInfo(paymentData));

                    // A usable token starts the order payment; a missing token re-enables the pay
                    // button that onPayClick disabled.
                    if (paymentData != null && !TextUtils.isEmpty(token)) {
                        PaymentManager.getInstance().getPaymentOptions().setGpayToken(token);
                        payWithGpay();
                    } else {
                        if (paymentOptionsView != null) {
                            paymentOptionsView.setPayButtonState(true);
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled sheet re-enables the pay button as well; other result codes
                    // leave it as it is.
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setPayButtonState(true);
                    }
                }
                return;
            }
            case LOAD_PAYMENT_DATA_REQUEST_CODE: {
                // Tips result: anything but RESULT_OK is ignored, and a result without a token is
                // dropped without a message.
                if (resultCode != RESULT_OK) {
                    return;
                }

                final PaymentData paymentData = PaymentData.getFromIntent(data);
                final String token = getPaymentToken(paymentData);

                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    payTipsWithGpay(token, paymentData);
                }
                return;
            }
            default:
        }
    }

    /**
     * Disposes and nulls the card payment subscription; a null or already disposed field is left
     * untouched.
     */
    private void disposePayment() {
        if (cardPaymentDisposable != null && !cardPaymentDisposable.isDisposed()) {
            cardPaymentDisposable.dispose();
            cardPaymentDisposable = null;
        }
    }

    /**
     * Disposes and nulls gpayPaymentDisposable under the same rule.
     */
    private void disposeCashPayment() {
        if (gpayPaymentDisposable != null && !gpayPaymentDisposable.isDisposed()) {
            gpayPaymentDisposable.dispose();
            gpayPaymentDisposable = null;
        }
    }

    /**
     * CompositeDisposable.clear disposes the contained subscriptions but, unlike dispose, keeps
     * the container usable, so subscriptions added afterwards still run.
     */
    private void disposeAll() {
        disposables.clear();
    }

    /**
     * When isOrderClosed is false, meaning an order is present and not completed, no split is
     * applied and completePaymentAndExit leaves the screen. Otherwise applyPaymentSplit(true) runs
     * on io, success goes to finishPaymentCompleted and errors to onPaymentError.
     */
    private void beginPayment() {
        if (!isOrderClosed()) {
            completePaymentAndExit();
            return;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();

        final Disposable disposable = paymentManager.applyPaymentSplit(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishPaymentCompleted, this::onPaymentError);
        disposables.add(disposable);
    }

    /**
     * Same guard as beginPayment. The order subscription is dropped before the split is applied,
     * and both the success and error handlers rebuild it, so the pipeline resumes with the new
     * split.
     */
    private void payWithCash() {
        if (!isOrderClosed()) {
            completePaymentAndExit();
            return;
        }

        disposeOrderLoad();

        final PaymentManager paymentManager = PaymentManager.getInstance();

        final Disposable disposable = paymentManager.applyPaymentSplit(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsConfirmed, this::onCashPaymentError);
        disposables.add(disposable);
    }

    private void onCashPaymentError(Throwable throwable) throws Exception {
        // Every error shows a toast and is logged; the order subscription is rebuilt to pick up
        // the current state.
        if (PaymentManager.getInstance().isCardError(throwable)) {
            // Card errors get the generic toast text, other errors the payment error text.
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        } else {
            showPaymentErrorToast();
        }
        ErrorLogger.getInstance().logError(throwable);
        disposeOrderLoad();
        loadOrderState();
    }

    /**
     * Error handler of submitTips; the progress closes first. Non-card errors are logged with a
     * long toast and the screen stays as it is; card errors are not logged but reload the order
     * state from the server, which ends in the completion view.
     */
    private void onRetryError(Throwable throwable) throws Exception {
        dismissProgress();

        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isCardError(throwable)) {
            ErrorLogger.getInstance().logError(throwable);
            Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();

        } else {
            disposeOrderLoad();
            reloadOrderState();
        }
    }

    /**
     * With the order still open, MainActivity is started and payment state reset, but the method
     * carries on. The composite is cleared, then the order state is requested by id; success and
     * error both end in showCompletionView, and without a current order the completion view is
     * shown at once.
     */
    private void reloadOrderState() {
        if (!isOrderClosed()) {
            MainActivity.start(this);
            resetAfterPayment();
            finish();
        }

        disposeAll();

        final OrderManager orderManager = OrderManager.getInstance();

        final Order order = orderManager.getCurrentOrder();
        if (order != null) {
            orderStateRequestDisposable = orderManager.loadOrderState(order.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderStateLoaded, this::onOrderStateError);

        } else {
            showCompletionView(null);
        }
    }

    /**
     * Nulls the field after disposing, so the guard in loadOrderState lets a new subscription
     * through.
     */
    private void disposeOrderLoad() {
        if (orderStateDisposable != null && !orderStateDisposable.isDisposed()) {
            orderStateDisposable.dispose();
            orderStateDisposable = null;
        }
    }

    /**
     * Stops status polling started by checkOrderPayment or resumeCardPayment.
     */
    private void disposeCardPayment() {
        if (paymentStatusDisposable != null && !paymentStatusDisposable.isDisposed()) {
            paymentStatusDisposable.dispose();
            paymentStatusDisposable = null;
        }
    }

    /**
     * True when there is no current order or it is completed; a running order gives false, which
     * several callers treat as a reason to leave for MainActivity.
     */
    private boolean isOrderClosed() {
        final OrderManager orderManager = OrderManager.getInstance();

        final Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return true;
        }

        return order.isCompleted();
    }

    /**
     * Records whether the split ended up as cash, then rebuilds the order subscription that
     * payWithCash dropped.
     */
    private void onPaymentOptionsConfirmed() throws Exception {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        final PaymentOptions options = paymentManager.getPaymentOptions();
        final boolean isCashPayment = options.isCashPayment();

        paymentManager.setPaidInCash(isCashPayment);

        disposeOrderLoad();
        loadOrderState();
    }

    /**
     * Success callback of submitTips, run on the main thread.
     */
    private void resumeAfterPaymentOptions() {
        dismissProgress();
        showPaymentOptions();
    }

    /**
     * Stores the payment id first so a later loadPaymentAfterAuth or applyCoupon targets this
     * payment. "amount" opens CardAuthDialog, which back and outside taps cannot dismiss;
     * "web_form" stores the confirmation URL and opens PaymentAuthActivity. Any other auth type
     * only stores the id.
     */
    private void handlePaymentAction(final PaymentResult paymentResult) {
        paymentId = paymentResult.getPaymentId();

        final String action = paymentResult.getAuthType();
        if ("amount".equals(action)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
            return;
        }

        if ("web_form".equals(action)) {
            PaymentManager.getInstance().setConfirmationUrl(paymentResult.getAuthUrl());
            PaymentAuthActivity.start(this);
        }
    }

    /**
     * With a current order, clears the confirmation URL and the stored order payment; without one
     * it does nothing.
     */
    private void clearOrderCache() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();

        if (order != null) {
            paymentManager.setConfirmationUrl(null);

            paymentManager.clearOrderPayment();
        }
    }

    /**
     * Sends tips, bonus, full price and total payment with the flag set to false; the callback
     * runs on the main thread on success, and errors go to onRetryError.
     */
    private void submitTips(final double tips,
                            final double bonus,
                            final double fullPrice,
                            final double totalPayment,
                            final SuccessCallback callback) {
        final Disposable disposable = PaymentManager.getInstance()
                .setGpayPaymentAsync(tips, bonus, fullPrice, totalPayment, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, this::onRetryError);
        disposables.add(disposable);
    }

    /**
     * Passed to SharingActivity as its exit callback, so the rate dialog can follow sharing when
     * it is enabled and due.
     */
    private void maybeShowRating() {
        final AppPreferences preferences = AppPreferences.getInstance();
        if (preferences.isRateDialogEnabled() && preferences.isRateDialogDue()) {
            showRateAppDialog();
        }
    }

    /**
     * While the order is not closed the funds filling overlay covers the options. The
     * options-shown events are logged once and then held back for 750 ms until
     * restorePaymentOptionsTracking sets the flag again; a failed payment in onOrderStateChanged
     * can set it sooner.
     */
    private void showPaymentOptions() {
        if (!isOrderClosed()) {
            showFundsFillingProgress();
        }

        showContent(R.id.finish_order_content_container, paymentOptionsView);

        if (shouldTrackPaymentOptions) {
            shouldTrackPaymentOptions = false;
            Analytics.getInstance().trackPaymentOptionsShown();

            logPaymentOptionsConfirm();
            scheduleTrackingRestore();
        }
    }

    private void logPaymentOptionsConfirm() {
        Analytics.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    private void scheduleTrackingRestore() {
        delayRunnable = this::restorePaymentOptionsTracking;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayRunnable, 750L);
    }

    private void restorePaymentOptionsTracking() {
        shouldTrackPaymentOptions = true;
    }

    /**
     * Decides, at the first order emission or from processReadyState, whether to show the options
     * or the completion view. The checks run in order and the first match ends the method; if none
     * sends the user to the options, the completion view is shown.
     */
    private void processPaymentState() {
        final OrderManager orderManager = OrderManager.getInstance();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        // Flags are reset and any active payment is finished before deciding, so the
        // checks below see no leftovers from an earlier attempt.
        paymentManager.clearOrderFlag();

        if (paymentManager.getPaymentOptions().isPaymentInProgress()) {
            paymentManager.getPaymentOptions().clearPaymentSession();
        }

        // An unfinished, uncancelled order paid by card or Google Pay goes straight to the
        // options.
        if (!orderManager.isOrderFinished()
                && !orderManager.isOrderCancelled()
                && (paymentManager.getPaymentOptions().isCardPayment() || paymentManager.getPaymentOptions().isGpayPayment())) {
            showPaymentOptions();
            return;
        }

        // Fully prepaid and cash-only orders need no more input and go to the completion view.
        if (isFullyPrepaid()) {
            showCompletionView(null);
            return;
        }

        if (isCashOnlyPayment()) {
            showCompletionView(null);
            return;
        }

        // The last group applies when the order is not prepaid, a payment is in progress, no card
        // is linked or QR is used, and also the order has an auto payment status and is neither
        // finished nor cancelled.
        if ((!paymentManager.isPrepaidOrder() || paymentManager.getPaymentOptions().isPaymentInProgress() || !paymentManager.isOrderCardLinked() || options.isQrPayment())
                && !paymentManager.getPaymentOptions().hasNoAutoPaymentStatus()
                && !orderManager.isOrderFinished()
                && !orderManager.isOrderCancelled()) {
            // Inside it, an open order with a cash share, no card share and no bonus leaves for
            // MainActivity, e.g. cash 400 and card 0.
            if (!isOrderClosed() && !options.isBonusApplied() && options.getCashSum() > 0.0 && options.getCardSum() == 0.0) {
                MainActivity.start(this);
                resetAfterPayment();
                finish();
                return;
            }

            // An unpaid QR order on a QR pay system switches the options to QR mode before they
            // are shown.
            if (options.isQrPayment() && paymentOptionsView != null && !isOrderPaid() && options.isQrPaySystem()) {
                paymentOptionsView.setQrMode(true);
            }

            if (!isOrderPaid()) {
                showPaymentOptions();
                return;
            }
        }

        showCompletionView(null);
    }

    /**
     * True only when the whole total was prepaid and nothing else is due: no bank card use or
     * applied bonus, zero cash, card and bonus shares, and a positive prepaid amount equal to the
     * total with no pay system. E.g. total 450 and prepaid 450 give true, prepaid 449.99 gives
     * false since the comparison is exact. Null options give false.
     */
    private boolean isFullyPrepaid() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        return options != null
                && !options.isClientUseBankCard()
                && !options.isBonusApplied()
                && options.getCashSum() == 0.0
                && options.getCardSum() == 0.0
                && options.getBonusSum() == 0.0
                && options.getPrepaidAmount() > 0.0
                && options.getPrepaidAmount() == options.getTotalSum()
                && PaymentManager.getInstance().getPaymentOptions().hasNoPaySystem();
    }

    /**
     * A "finished" state counts as paid. A QR order with a card share above zero also counts at
     * "pay_type_defined" or "calc_completed"; e.g. card 200 with QR at "calc_completed" is paid,
     * the same state without QR is not. No order, no options or a null state give false.
     */
    private boolean isOrderPaid() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (order == null || options == null) {
            return false;
        }

        final String state = order.getState();
        if (state == null) {
            return false;
        }

        if (state.equals("finished")) {
            return true;

        } else if (options.getCardSum() > 0.0 && options.isQrPayment()) {
            if (state.equals("pay_type_defined")
                    || state.equals("calc_completed")) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when no linked card, bank card, QR, cashless or applied bonus is involved and the four
     * shares add up exactly to the total, e.g. bonus 0 + prepaid 0 + cash 350 + card 0 against a
     * total of 350. Null options give false.
     */
    private boolean isCashOnlyPayment() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            return false;
        }

        return !PaymentManager.getInstance().isOrderCardLinked()
                && !options.isClientUseBankCard()
                && !options.isQrPayment()
                && !options.isClientUseCashless()
                && !options.isBonusApplied()
                && options.getBonusSum() + options.getPrepaidAmount() + options.getCashSum() + options.getCardSum() == options.getTotalSum();
    }

    /**
     * For an online failure the card and Google Pay subscriptions and the progress are dropped,
     * the error is logged, the guarded toast may show, tips and client are saved and the pay
     * button is enabled for another try.
     */
    private void onPaymentFailure(Throwable throwable) {
        // Offline failures return before any state changes. paymentStatusPolling and
        // paymentInProgress stay set, so resumeCardPayment picks the payment up again from
        // onAccessGranted.
        if (!hasAccess()) {
            return;
        }

        disposePayment();
        disposeCashPayment();
        dismissProgress();

        ErrorLogger.getInstance().logError(throwable);

        if (!paymentErrorShown) {
            paymentErrorShown = true;
            showPaymentErrorToast();
        }

        saveOrderTipsAndClient();

        paymentInProgress = false;
        if (paymentOptionsView != null) {
            paymentOptionsView.setPayButtonState(true);
        }
        paymentStatusPolling = false;
    }

    /**
     * Offline errors are ignored here, keeping the confirmation data and flags for
     * resumeCardPayment; online ones clear the confirmation URL and order payment before the
     * common failure handling.
     */
    private void onGpayPaymentError(Throwable throwable) throws Exception {
        if (hasAccess()) {
            clearOrderCache();
            onPaymentFailure(throwable);
        }
    }

    /**
     * Error handler of applyPaymentSplit(true) in beginPayment. A null error, a null message, the
     * message "104" or a card error leads on to the completion view; other errors only show a
     * toast. The progress closes and the error is logged in both cases.
     */
    private void onPaymentError(Throwable throwable) {
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().equals("104")) {
            showCompletionView(null);
        } else if (paymentManager.isCardError(throwable)) {
            showCompletionView(null);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }

        dismissProgress();

        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Tears down payment and order state before leaving for MainActivity. clearOrderCache and
     * persistOrderId read the current order, so they run before clearOrderData, whose last step is
     * clearCurrentOrder. The polling and order subscriptions then stop, the composite is cleared,
     * and sync and the option reset run last.
     */
    private void resetAfterPayment() {
        clearOrderCache();
        persistOrderId();
        clearOrderData();

        disposeCardPayment();
        disposeOrderLoad();

        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.getPaymentOptions().isPaymentInProgress()) {
            paymentManager.getPaymentOptions().clearPaymentSession();
        }

        hideUserDataWait();
        disposeAll();

        clearOrderSession();

        DataSyncManager.getInstance().sync();
        PaymentManager.getInstance().resetOptions();
    }

    /**
     * Uses completionView without a null check, so the completion view must exist when the
     * viewer's exit callback fires.
     */
    private void setHistoryItems(List<String> items) {
        completionView.updatePhotoList(items);
    }

    /**
     * Returns a callback that hands the captured list to setHistoryItems.
     */
    private OrdersHistoryActivity.ExitCallback createHistoryCallback(final List<String> items) {
        return () -> setHistoryItems(items);
    }

    /**
     * The charged cost is the card share if above zero, else the prepaid amount if above zero,
     * else the total minus the bonus; e.g. card 0, prepaid 0, total 600 and bonus 100 charge 500.
     */
    private void payWithGpay() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();

        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        setAutoPayment(true);

        double cost;
        if (options.getCardSum() > 0.0) {
            cost = options.getCardSum();

        } else if (options.getPrepaidAmount() > 0.0) {
            cost = options.getPrepaidAmount();
        } else {
            cost = options.getTotalSum() - options.getBonusSum();
        }

        final double totalCost = cost;

        showLoadingDialog();

        // The order payment is calculated once without retry and invalid results are dropped; the
        // Google Pay transaction supplies the card id that createPaymentSource charges with the
        // cost; then the final order payment state is fetched and handed to handlePaymentResult,
        // with errors going to onGpayPaymentError.
        final Disposable disposable = paymentManager.calcOrderPaymentNoRetry(order, false)
                .toFlowable()
                .filter(PaymentResult::isValid)
                .flatMap(paymentResult -> createBalanceSource(paymentManager, paymentResult))
                .flatMap(transaction -> createGpayPaymentSource(totalCost, transaction))
                .flatMap(paymentResult -> createCashlessSource(paymentManager, order, paymentResult))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onGpayPaymentError);
        gpayPaymentDisposable = disposable;
        disposables.add(disposable);

        // The flags are set after subscribing; results reach the main thread later through
        // observeOn, so the handlers already see the attempt as started.
        paymentErrorShown = false;
        paymentInProgress = true;
        cardPaymentRequested = true;

        paymentStatusPolling = true;
    }

    private void payWithCard() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        final String bankCardId = options.getSelectedCardId();

        // The selected card id is saved as the order token and auto payment is switched off before
        // the empty-id check; with no card selected only the error toast follows.
        saveComment(bankCardId);
        setAutoPayment(false);

        if (TextUtils.isEmpty(bankCardId)) {
            showPaymentErrorToast();
            return;
        }

        showLoadingDialog();

        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();

        // A payment already saved for this order is reloaded instead of starting a new charge;
        // with no current order the lookup uses id 0.
        final String savedPaymentId = paymentManager
                .getSavedPaymentId(order != null ? order.getId() : 0L);
        if (!TextUtils.isEmpty(savedPaymentId)) {
            paymentId = savedPaymentId;
            loadPaymentAfterAuth();
            return;
        }

        // The cost is the card share if above zero, otherwise the prepaid amount; hold mode always
        // charges the prepaid amount. E.g. card 150 and prepaid 200 charge 150, or 200 in hold
        // mode.
        double cost = options.getCardSum() > 0.0
                ? options.getCardSum()
                : options.getPrepaidAmount();

        if (options.isHoldMode()) {
            cost = options.getPrepaidAmount();
        }

        final double explicitCost = cost == 0.0 && options.isBonusApplied() && options.getBonusSum() > 0.0
                && (paymentManager.isCashbackSelected() || paymentManager.isOrderPaidCard())
                ? options.getPrepaidAmount()
                : cost;

        // Same shape as the Google Pay chain: a valid order payment result triggers the card
        // charge with the captured id and cost, then the final order payment state goes to
        // handlePaymentResult and errors go to onPaymentFailure.
        final Disposable disposable = paymentManager
                .calcOrderPaymentNoRetry(order, false)
                .toFlowable()
                .filter(PaymentResult::isValid)
                .flatMap(paymentResult -> buildPaymentSource(bankCardId, explicitCost, paymentResult))
                .flatMap(paymentResult -> createCardPaymentSource(paymentManager, order, paymentResult))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentFailure);
        cardPaymentDisposable = disposable;
        disposables.add(disposable);

        // Flags are set after subscribing, as in payWithGpay.
        cardPaymentRequested = true;
        paymentErrorShown = false;
        paymentInProgress = true;
        paymentStatusPolling = true;
    }

    /**
     * The calculation result only acts as a trigger; the charge uses the card id and cost captured
     * in payWithCard.
     */
    private Publisher<PaymentResult> buildPaymentSource(String bankCardId, double explicitCost, PaymentResult paymentResult) throws Exception {
        return createPaymentSource(bankCardId, explicitCost);
    }

    /**
     * After the charge, fetches the order payment state with the flag true; the charge result
     * itself is not inspected.
     */
    private static Publisher<PaymentResult> createCardPaymentSource(PaymentManager paymentManager, Order order, PaymentResult paymentResult) throws Exception {
        return paymentManager.calcOrderPaymentTask(order, true);
    }

    /**
     * Loads the payment held in paymentId, after bank confirmation or when payWithCard found a
     * saved payment; results share handlePaymentResult and onPaymentFailure with the card chain.
     */
    private void loadPaymentAfterAuth() {
        final Disposable disposable = PaymentManager.getInstance().loadPaymentById(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentFailure);
        disposables.add(disposable);
    }

    /**
     * Applies the coupon to the payment in paymentId, which is null until an authorization or a
     * saved payment sets it.
     */
    private void applyCoupon(String couponName) {
        final Disposable disposable = PaymentManager.getInstance().applyCoupon(paymentId, couponName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentFailure);
        disposables.add(disposable);
    }

    /**
     * Charges the card id carried by the Google Pay transaction with the cost chosen in
     * payWithGpay.
     */
    private Publisher<PaymentResult> createGpayPaymentSource(double totalCost, GpayTransaction transaction) throws Exception {
        return createPaymentSource(transaction.getCardId(), totalCost);
    }

    /**
     * The same follow-up as createCardPaymentSource, used in the Google Pay chain.
     */
    private static Publisher<PaymentResult> createCashlessSource(PaymentManager paymentManager, Order order, PaymentResult paymentResult) throws Exception {
        return paymentManager.calcOrderPaymentTask(order, true);
    }

    /**
     * The calculation result only triggers the Google Pay transaction request.
     */
    private static Publisher<GpayTransaction> createBalanceSource(PaymentManager paymentManager, PaymentResult paymentResult) throws Exception {
        return paymentManager.getGpayTransaction().toFlowable();
    }

    /**
     * Stores the auto payment flag under the current order's id; without an order nothing is
     * stored.
     */
    private void setAutoPayment(final boolean autoPayment) {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().setAutoPayment(order.getId(), autoPayment);
        }
    }

    /**
     * Result of checkOrderPayment. Pending, auth-required, authorized or failed results show the
     * loading dialog and go to handlePaymentResult; other statuses close the progress and stop the
     * polling subscription. A null result or status is ignored and the subscription is kept.
     */
    private void onPaymentStatus(PaymentResult result) throws Exception {
        if (result == null || result.getStatus() == null) {
            return;
        }

        if (result.isPending() || result.isAuthRequired() || result.isAuthorized() || result.isFailed()) {
            showLoadingDialog();
            handlePaymentResult(result);
            return;
        }

        dismissProgress();
        disposeCardPayment();
    }

    /**
     * Runs on the first order emission and polls only when PaymentManager reports a pending
     * payment for the current order.
     */
    private void checkOrderPayment() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasPendingPayment(order)) {
            return;
        }

        final Disposable disposable = paymentManager
                .calcOrderPaymentRx(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentStatus, this::onPaymentFailure);
        paymentStatusDisposable = disposable;
        disposables.add(disposable);
    }

    /**
     * Unlike checkOrderPayment, results go straight to handlePaymentResult.
     */
    private void resumeCardPayment() {
        // paymentStatusPolling is set by payWithCard and payWithGpay. It is cleared by an
        // authorized or failed result and by an online onPaymentFailure. Because onAccessDenied
        // keeps it, this resubscribes to the payment status once the network returns.
        if (!paymentStatusPolling) {
            return;
        }

        final Order order = OrderManager.getInstance().getCurrentOrder();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (order == null) {
            return;
        }

        final Disposable disposable = paymentManager
                .calcOrderPaymentRx(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult, this::onPaymentFailure);
        paymentStatusDisposable = disposable;
        disposables.add(disposable);
    }

    /**
     * Failed gate check: a client with saved cards sees the failure dialog, one without is sent to
     * add a card; the error is logged in both cases.
     */
    private void onCardGateError(Throwable throwable) throws Exception {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.hasCards(ClientInfoRepository.getInstance().getCurrentClient())) {
            showPaymentFailureDialog();

        } else {
            AddCardActivity.start(this);
        }

        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * CardForGate without saved cards opens AddCardActivity; CardForGate with cards, or a BankCard
     * with cards, shows the failure dialog; a BankCard without cards or any other type does
     * nothing.
     */
    private void processPaymentResult(GateCard gateCard) throws Exception {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (gateCard instanceof CardForGate) {
            if (!paymentManager.hasCards(ClientInfoRepository.getInstance().getCurrentClient())) {
                AddCardActivity.start(this);
                return;
            }
        } else if (!(gateCard instanceof BankCard) || !paymentManager.hasCards(ClientInfoRepository.getInstance().getCurrentClient())) {
            return;
        }

        showPaymentFailureDialog();
    }

    /**
     * Runs after a card is added from the award form. The check uses an empty CardForGate and its
     * errors are replaced by that same gate, so the card list loads even when the check fails; the
     * loaded list refreshes the completion view and list errors go to onCancelOrderFailure.
     */
    private void startCardCheckout() {
        if (completionView != null) {
            completionView.setProgressVisible(true);
            completionView.setListElementsClickable(false);
        }
        CardForGate cardForGate = new CardForGate("", "", "", "");

        final Disposable disposable = PaymentManager.getInstance()
                .checkCard(cardForGate)
                .onErrorReturn(error -> ignoreGateError(cardForGate, error))
                .flatMapObservable(FinishOrderActivity::mapGateResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCashlessResult, this::onCancelOrderFailure);
        cardCheckoutDisposable = disposable;
        this.disposables.add(disposable);
    }

    /**
     * Error fallback for the gate check; the error itself is dropped.
     */
    private static GateCard ignoreGateError(CardForGate cardForGate, Throwable throwable) throws Exception {
        return cardForGate;
    }

    /**
     * The list itself is not passed on; the view only hides its progress and refreshes its cards.
     */
    private void onCashlessResult(List<BankCard> bankCards) {
        if (completionView != null) {
            completionView.setProgressVisible(false);
            completionView.refreshCards();
        }
    }

    /**
     * The gate result only triggers loading the card list.
     */
    private static ObservableSource<List<BankCard>> mapGateResult(GateCard gateCard) throws Exception {
        return PaymentManager.getInstance().loadCardList();
    }

    /**
     * Error handler of startCardCheckout: drops the checkout subscription, makes the completion
     * view's list clickable again and clears its progress states, then logs and shows a toast.
     */
    private void onCancelOrderFailure(Throwable e) {
        if (cardCheckoutDisposable != null) {
            cardCheckoutDisposable.dispose();
            cardCheckoutDisposable = null;
        }

        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setAwardInProgress(false);
            completionView.setProgressVisible(false);
        }

        ErrorLogger.getInstance().logError(e);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both the success and the error handler hide the waiting overlay, so it goes away whichever
     * way the load ends.
     */
    public void loadPaymentOptions() {
        showUserDataWait();
        if (paymentOptionsView != null) {
            paymentOptionsView.showLoading();
        }

        final Disposable disposable = ClientInfoRepository.getInstance().loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsLoaded, this::onPaymentOptionsError);
        disposables.add(disposable);
    }

    /**
     * Scheduled 500 ms after the completion view appears; it reloads the client list and
     * onReviewList chooses between sharing and rating.
     */
    private void checkRatingPrompt() {
        final Disposable disposable = ClientInfoRepository.getInstance().loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onReviewList, FinishOrderActivity::logRatingError);
        disposables.add(disposable);
    }

    private static void logRatingError(Throwable e) throws Exception {
        ErrorLogger.getInstance().logError(e);
    }

    /**
     * Stores the given text as the order's token under its id; an empty text or no current order
     * stores nothing. payWithCard passes the selected card id, onOrderStateChanged the card field
     * from getOrderToken.
     */
    private void saveComment(final String comment) {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (TextUtils.isEmpty(comment) || order == null) {
            return;
        }

        PaymentManager.getInstance().storeOrderToken(order.getId(), comment);
    }

    /**
     * Needs a current order and a non-empty session token, otherwise null; the card field is
     * looked up by the order id as a string.
     */
    private String getOrderToken() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        final String token = UserSession.getInstance().getToken();
        if (order != null && token != null && !token.isEmpty()) {
            return PaymentManager.getInstance().getCardField(String.valueOf(order.getId()), token);
        }

        return null;
    }

    /**
     * Runs after onOrderUpdated on every emission. Success outside hold mode completes the
     * payment. Failure outside hold mode turns options tracking back on; with no attempt in
     * progress it closes the progress, shows the error block while the order is open, and shows
     * the toast once unless the order is prepaid.
     */
    private Order onOrderStateChanged(Order order) {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isPaymentSucceeded() && !options.isHoldMode()) {
            finishPaymentCompleted();

        } else if (options.isPaymentFailed() && !options.isHoldMode()) {
            shouldTrackPaymentOptions = true;

            if (!paymentInProgress) {
                dismissProgress();

                if (!isOrderClosed()) {
                    showPaymentErrorBlock();
                }
            }

            if (!paymentErrorShown && !paymentInProgress) {
                paymentErrorShown = true;

                if (!PaymentManager.getInstance().isPrepaidOrder()) {
                    showPaymentErrorToast();
                }
            }
        }

        // Then either the order token is saved or auto payment is switched on, the token check
        // coming first.
        if (order.requiresPaymentToken()) {
            saveComment(getOrderToken());

        } else if (order.isAutoPaymentRequired()) {
            setAutoPayment(true);
        }

        return order;
    }

    private void handlePaymentResult(PaymentResult paymentResult) {
        // A null result returns to the options, checks whether the failure dialog is due and stops
        // the card and Google Pay subscriptions.
        if (paymentResult == null) {
            showFinishState();
            disposePayment();
            disposeCashPayment();
            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();

        final Order order = orderManager.getCurrentOrder();

        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();

        // The first auth-required result of an attempt starts the confirmation; repeated ones only
        // update the amount below.
        if (paymentResult.isAuthRequired() && !paymentActionHandled) {
            // Преавторизация: подтверждение суммой или через веб-форму
            paymentActionHandled = true;
            handlePaymentAction(paymentResult);

        } else if (paymentResult.isAuthorized() && !options.isHoldMode()) {
            PaymentManager.getInstance().setConfirmationUrl(null);

            beginPayment();
            disposePayment();
            disposeCashPayment();
            disposeCardPayment();

            paymentStatusPolling = false;
            paymentManager.saveOrderPayment(order);

        } else if (paymentResult.isFailed()) {
            showFinishState();
            disposePayment();
            disposeCashPayment();
            disposeCardPayment();
            paymentStatusPolling = false;
            paymentManager.saveOrderPayment(order);
            dismissProgress();

            if (!paymentErrorShown) {
                paymentErrorShown = true;
                showPaymentErrorToast();
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            clearOrderCache();
            showPaymentErrorToast();

        } else if (paymentResult.isPending()) {
            paymentManager.markPaymentPending(order);
        }

        // Обновляем значение суммы заказа в платежных опциях.
        final String paymentAmountText = paymentResult.getAmount();
        // Non-null results with amount text update the prepaid amount, e.g. "250.50" sets 250.5;
        // text that does not parse as a double is ignored and the old amount stays.
        if (!TextUtils.isEmpty(paymentAmountText)) {
            try {
                final double amount = Double.parseDouble(paymentAmountText);
                options.setPrepaidAmount(amount);

            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The loaded list is not read here; the options view is told loading finished and the overlay
     * goes away.
     */
    private void onPaymentOptionsLoaded(List list) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.onDataLoaded();
        }

        hideUserDataWait();
    }

    private void onPaymentOptionsError(Throwable e) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.onDataLoadFailed();
        }

        hideUserDataWait();

        ErrorLogger.getInstance().logError(e);
    }

    private void logError(Throwable e) {
        ErrorLogger.getInstance().logError(e);
    }

    /**
     * Looks for the first history item whose order id matches the current order, hands it to the
     * completion view and opens the history screen with it selected. An empty list, no order or no
     * match leaves the screen as it is.
     */
    private void onOrderHistoryLoaded(List<OrdersHistoryItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        final long orderId = order.getId();
        OrdersHistoryItem currentItem = null;
        for (OrdersHistoryItem item : items) {
            if (item != null && item.getOrderId() == orderId) {
                completionView.setCurrentHistoryItem(item);
                currentItem = item;
                break;
            }
        }

        if (currentItem != null) {
            DataManager.getInstance().setSelectedHistoryItem(currentItem);
            OrdersHistoryActivity.start(this, true, null);
        }
    }

    /**
     * Only a null list stops here; an empty list still goes on. Sharing wins when enabled and due,
     * and the rate dialog is shown only otherwise; after sharing it may still follow through
     * maybeShowRating.
     */
    private void onReviewList(List reviewItems) throws Exception {
        if (reviewItems == null) {
            return;
        }

        final AppPreferences appPreferences = AppPreferences.getInstance();
        if (appPreferences.isSharingEnabled()
                && appPreferences.isSharingDue()) {
            openSharing();

        } else if (appPreferences.isRateDialogEnabled() && appPreferences.isRateDialogDue()) {
            showRateAppDialog();
        }
    }

    /**
     * Marks sharing as shown before opening, so isSharingDue can take it into account next time.
     */
    private void openSharing() {
        AppPreferences.getInstance().markSharingShown();
        Analytics.getInstance().trackSharingOpened();

        SharingActivity.start(
                this,
                SharingActivity.Source.ORDER_FINISH,
                this::maybeShowRating
        );
    }

    /**
     * Status of a tip paid through Google Pay. Success unlocks the form, shows the success state
     * and saves the amount; failure or cancellation unlocks it and shows the error dialog; waiting
     * for confirmation opens PaymentAuthActivity only when both the confirmation and its path are
     * present; other statuses are checked again by payment id.
     */
    private void onCashlessTransaction(CashlessTransaction transaction) {
        if (transaction == null) {
            return;
        }

        final BaseTransaction.Status status = transaction.getStatus();

        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showAwardSuccess();
                completionView.setAwardLinkClickable(false);
            }

            saveAwardAmount();

        } else if (status == BaseTransaction.Status.FAILED
                || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.setAwardLinkClickable(true);
            }

            showTipsErrorDialog();

        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            final String confirmation = transaction.getConfirmation();
            if (TextUtils.isEmpty(confirmation)) {
                return;
            }

            final String confirmationPath = transaction.getConfirmationPath();
            if (TextUtils.isEmpty(confirmationPath)) {
                return;
            }

            PaymentManager.getInstance().setConfirmationUrl(confirmationPath);
            PaymentAuthActivity.start(this);

        } else {
            checkTransaction(transaction.getPaymentId());
        }
    }

    /**
     * Result of checkTransaction. Success, failure and cancellation end the status request and
     * update the form; other statuses change nothing here.
     */
    private void onTipsTransaction(TipsTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();

        if (status == BaseTransaction.Status.SUCCESS) {
            if (transactionDisposable != null) {
                transactionDisposable.dispose();
                transactionDisposable = null;
            }

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showAwardSuccess();
                completionView.setAwardLinkClickable(false);
            }

            saveAwardAmount();

        } else if (status == BaseTransaction.Status.FAILED
                || status == BaseTransaction.Status.CANCELLED) {
            if (transactionDisposable != null) {
                transactionDisposable.dispose();
                transactionDisposable = null;
            }

            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showMainScreen();
                completionView.setAwardLinkClickable(true);
            }

            showTipsErrorDialog();
        }
    }

    /**
     * Retry reopens the award form with its input reset; cancel returns to the main completion
     * screen.
     */
    private void showTipsErrorDialog() {
        TipsErrorDialog dialog = new TipsErrorDialog();

        dialog.setListener(new TipsErrorDialog.Listener() {
            @Override
            public void onRetry() {
                if (completionView != null) {
                    // Повторяем ввод чаевых
                    completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
                    completionView.resetAward();
                }
            }

            @Override
            public void onCancel() {
                // Закрываем форму чаевых.
                if (completionView != null) {
                    completionView.showMainScreen();
                }
            }
        });

        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "TIPS_ERROR_DIALOG_TAG");
    }

    /**
     * Retry reopens the award screen; adding a card opens AddCardActivity.
     */
    private PaymentFailureDialog.Listener createTipsListener() {
        return new PaymentFailureDialog.Listener() {
            @Override
            public void onRetry() {
                if (completionView != null) {
                    completionView.showAwardScreen();
                }
            }

            @Override
            public void onAddCard() {
                AddCardActivity.start(FinishOrderActivity.this);
            }
        };
    }

    /**
     * Shown without a tag and not cancelable.
     */
    private void showPaymentFailureDialog() {
        final PaymentFailureDialog dialog = new PaymentFailureDialog();

        dialog.setCancelable(false);
        dialog.setListener(createTipsListener());
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Like onCashlessTransaction but for onAwardPaid: failure or cancellation returns to the main
     * screen without an error dialog.
     */
    private void onTipsStatusUpdated(TipsTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();

        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showAwardSuccess();
                completionView.setAwardLinkClickable(false);
            }

            saveAwardAmount();

        } else if (status == BaseTransaction.Status.FAILED
                || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setAwardInProgress(false);
                completionView.showMainScreen();
                completionView.setAwardLinkClickable(true);
            }

        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            String confirmation = transaction.getConfirmation();
            if (TextUtils.isEmpty(confirmation)) {
                return;
            }

            String confirmationPath = transaction.getConfirmationPath();
            if (TextUtils.isEmpty(confirmationPath)) {
                return;
            }

            PaymentManager.getInstance().setConfirmationUrl(confirmationPath);
            PaymentAuthActivity.start(this);

        } else {
            checkTransaction(transaction.getPaymentId());
        }
    }

    /**
     * Empty ids are ignored; a new request overwrites transactionDisposable.
     */
    private void checkTransaction(String transactionId) {
        if (TextUtils.isEmpty(transactionId)) {
            return;
        }

        final Disposable disposable = PaymentManager.getInstance().getTipsById(transactionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTipsTransaction, this::onTipsError);
        transactionDisposable = disposable;
        disposables.add(disposable);
    }

    /**
     * Shared error handler of the tip flows: logs, unlocks the form and shows the tips error
     * dialog.
     */
    private void onTipsError(Throwable e) {
        ErrorLogger.getInstance().logError(e);

        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setAwardInProgress(false);
            completionView.setAwardLinkClickable(true);
        }

        showTipsErrorDialog();
    }

    /**
     * Public entry for a Google Pay tip. A missing token, missing payment data or an award of zero
     * or less each show the same toast and stop; otherwise the form is locked and the transaction
     * is created with the card info from the result.
     */
    public void payTipsWithGpay(String token, PaymentData paymentData) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (paymentData == null) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (awardAmount <= 0.0) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setAwardInProgress(true);
        }

        final PaymentOptions.GpayCardInfo cardInfo = toGpayCardInfo(paymentData);

        final Disposable disposable = PaymentManager.getInstance().createGpayTransaction(cardInfo, token, awardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCashlessTransaction, this::onTipsError);
        disposables.add(disposable);
    }

    /**
     * Saved only with a current order and an award amount above zero from the completion view.
     */
    private void saveAwardAmount() {
        final Order order = OrderManager.getInstance().getCurrentOrder();

        // Получаем сумму чаевых из виджета
        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;

        if (order == null || awardAmount <= 0.0) {
            return;
        }

        OrderManager.getInstance().saveTipsAmount(order.getId(), awardAmount);
    }

    /**
     * Logs "on_tips_applied" when the order carries the crew type's tips requirement with a value
     * above zero, or when a stored current tip amount is above zero. The first requirement with a
     * matching id decides; no order, crew type or tips requirement means no event. The logged sum
     * is 0 without a completion view.
     */
    private void trackTipsApplied() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        final CrewType crewType = getCrewType();
        if (crewType == null) {
            return;
        }

        final Requirement requirement = RequirementsManager.getInstance().getTipsRequirement(crewType);
        if (requirement == null) {
            return;
        }

        boolean tipsApplied = false;
        final List<Requirement> requirements = order.getRequirements();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement orderRequirement : requirements) {
                if (orderRequirement != null && orderRequirement.getRequirementId() == requirement.getRequirementId()) {
                    tipsApplied = orderRequirement.getValue() != null && orderRequirement.getValue().getDecimalValue() > 0.0;
                    break;
                }
            }
        }

        if (tipsApplied || OrderManager.getInstance().getCurrentOrderTipAmount() > 0.0) {
            final double sum = completionView != null ? completionView.getAwardAmount() : 0.0;
            final Bundle params = new Bundle();
            params.putDouble("sum", sum);
            Analytics.getInstance().logEvent("on_tips_applied", params);
        }
    }

    /**
     * Crew type of the current order, or null without an order.
     */
    private CrewType getCrewType() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return CrewTypeManager.getInstance().getCrewTypeById(order.getCrewTypeId());
        }

        return null;
    }

    /**
     * Without a current order, saveOrderTips gets id 0 and saveOrderPayment gets null.
     */
    private void saveOrderTipsAndClient() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager.getInstance().saveOrderTips(order != null ? order.getId() : 0L);
        PaymentManager.getInstance().saveOrderPayment(order);
    }

    /**
     * Only positive ids are stored, as strings, for the card and as the finished order id.
     */
    private void persistOrderId() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null || order.getId() <= 0) {
            return;
        }

        PaymentManager.getInstance().storeCardAll(String.valueOf(order.getId()));

        OrderManager.getInstance().saveFinishedOrderId(String.valueOf(order.getId()));
    }

    /**
     * startPaymentIfNeeded runs here regardless of orderStateHandled, so with the first emission
     * already processed it can run a second time.
     */
    private void processReadyState() {
        if (!orderStateHandled) {
            processPaymentState();
        }

        startPaymentIfNeeded();
    }

    /**
     * Decides whether to start a payment without user input; checks run in order and a return ends
     * the decision.
     */
    private void startPaymentIfNeeded() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();
        final OrderManager orderManager = OrderManager.getInstance();

        // A payment in progress with none of Google Pay, card or cash selected is left to finish.
        if (paymentManager.getPaymentOptions().isPaymentInProgress() && !options.isGpayPayment() && !paymentManager.getPaymentOptions().isCardPayment() && !paymentManager.getPaymentOptions().isCashPayment()) {
            return;
        }

        if (PaymentManager.getInstance().getPaymentOptions().isPaymentComplete()) {
            return;
        }

        // A non-zero cash share starts beginPayment at once, e.g. cash 100 with card 300.
        if (options.getCashSum() != 0.0) {
            beginPayment();
            return;
        }

        // Awaiting payment without an applied bonus shows the loading dialog but keeps going.
        if (paymentManager.isPaymentAwaiting() && !options.isBonusApplied()) {
            showLoadingDialog();
        }

        if (paymentManager.isCashbackSelected()) {
            return;
        }

        // Google Pay stops here when the order was paid by card, payment is not allowed, or a
        // bonus is applied.
        if (options.isGpayPayment() && paymentManager.isOrderPaidCard()
                || options.isGpayPayment() && !orderManager.isPaymentAllowed()
                || options.isGpayPayment() && options.isBonusApplied()) {
            return;
        }

        // A QR order with unused bonus that is not finished shows loading and waits.
        if (paymentManager.getPaymentOptions().isQrPayment() && !paymentManager.getPaymentOptions().isBonusUsed() && !orderManager.isOrderFinished()) {
            showLoadingDialog();
            return;
        }

        // Without cashless and bonus use, cash waits behind loading; otherwise the payment starts
        // only for an applied bonus on an in-progress order with no linked card, no Google Pay, no
        // selected card and no QR.
        if (!paymentManager.getPaymentOptions().isCashlessPayment() && !paymentManager.getPaymentOptions().isBonusUsed()) {
            if (paymentManager.getPaymentOptions().isCashPayment()) {
                showLoadingDialog();
                return;
            }

            if (!options.isBonusApplied() || paymentManager.isOrderCardLinked() || options.isGpayPayment()
                    || !orderManager.isOrderInProgress() || options.isCardSelected() || options.isQrPayment()) {
                return;
            }
        } else if (isOrderPaid() || !options.isQrPaySystem()) {
            return;
        }

        // The remaining cases start the payment behind the loading dialog.
        showLoadingDialog();
        beginPayment();
    }

    /**
     * Used when payment code finds the order still open. The success toast is skipped for fully
     * prepaid orders, tips and client are saved, subscriptions cleared, and MainActivity opens
     * after 750 ms on a new Handler.
     */
    private void completePaymentAndExit() {
        dismissProgress();
        hideAllPaymentViews();

        if (!isFullyPrepaid()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        }

        saveOrderTipsAndClient();
        hideUserDataWait();
        disposeAll();
        paymentInProgress = false;

        new Handler().postDelayed(this::openMainAndFinish, 750L);
    }

    /**
     * Completion after a successful split or payment: subscriptions are cleared, the order state
     * is reloaded to show the completion view, and the success toast is skipped for fully prepaid
     * orders.
     */
    private void finishPaymentCompleted() {
        disposeAll();
        dismissProgress();
        reloadOrderState();

        if (!isFullyPrepaid()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        }

        saveOrderTipsAndClient();
        hideUserDataWait();
        Analytics.getInstance().trackPaymentSuccess();
        paymentInProgress = false;
    }

    private void openMainAndFinish() {
        MainActivity.start(this);
        finish();
    }

    /**
     * Not cancelable, so back presses do not close it; dismissProgress does.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * Must run after setContentView; the views are used later without null checks.
     */
    private void initFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingMessage = findViewById(R.id.funds_filling_transfer_progress_msg);

        fundsFillingMessage.setText(R.string.order_finish_payment_in_progress);
    }

    /**
     * Same for the family error views, whose texts are set once here.
     */
    private void initFamilyPaymentViews() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMessage = findViewById(R.id.family_payment_error_msg);

        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMessage.setText(R.string.family_payment_error_msg);
    }

    /**
     * Error variant: shadow and family error visible, funds progress hidden.
     */
    private void showPaymentErrorBlock() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingMessage.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Progress variant: shadow, spinner and message visible, family error hidden.
     */
    private void showFundsFillingProgress() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingMessage.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMessage.setVisibility(View.GONE);
    }

    /**
     * Hides both groups.
     */
    private void hideAllPaymentViews() {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingMessage.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMessage.setVisibility(View.GONE);
    }

    private void hidePaymentViews() {
        hideAllPaymentViews();
    }

    private void showUserDataWait() {
        if (userDataWaitView != null) {
            userDataWaitView.setVisibility(View.VISIBLE);
        }
    }

    private void hideUserDataWait() {
        if (userDataWaitView != null) {
            userDataWaitView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to the options after a null or failed payment result, then checks whether the
     * failure dialog is due.
     */
    private void showFinishState() {
        showPaymentOptions();

        showPaymentFailureIfNeeded();
    }

    /**
     * The progress closes unless an attempt is in progress. The dialog appears only after the hold
     * dialog was shown and closed, since paymentFailureShown starts true: closing the hold dialog
     * sets false, a failure shows the dialog, closing it sets true, and a later failure shows
     * none.
     */
    private void showPaymentFailureIfNeeded() {
        if (!paymentInProgress) {
            dismissProgress();
        }

        if (!holdConfirmShown) {
            return;
        }

        if (paymentFailureShown) {
            return;
        }

        final InfoDialog dialog = new InfoDialog();
        dialog.setTitleRes(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessageRes(R.string.finish_order_activity_payment_failure);
        dialog.setButtonTextRes(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setOnCloseListener(this::onPaymentFailureDialogClosed);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    private void onPaymentFailureDialogClosed() {
        paymentFailureShown = true;
    }

    /**
     * The progress closes even when the dialog is skipped.
     */
    private void showHoldConfirmDialog() {
        dismissProgress();

        if (holdConfirmShown) {
            return;
        }

        final InfoDialog dialog = new InfoDialog();
        dialog.setTitleRes(R.string.dialog_alert_title);
        dialog.setMessageRes(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setButtonTextRes(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setOnCloseListener(this::onHoldConfirmDialogClosed);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Arms the failure dialog for the next failed result.
     */
    private void onHoldConfirmDialogClosed() {
        paymentFailureShown = false;
    }

    private void showPaymentErrorToast() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Created once; later calls keep the existing view and listener.
     */
    private void createPaymentOptionsView() {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * Runs 500 ms after a card or Google Pay choice and asks the view to update its options.
     */
    private void hidePaymentOptions() {
        if (paymentOptionsView != null) {
            paymentOptionsView.updateOptions();
        }
    }

    /**
     * Options opening is tracked unless a method is already fixed. With a bonus applied and a
     * linked card it is tracked unless Google Pay or card payment is chosen; cashless, cash,
     * corporate, Google Pay or card turn it off; no order or options turn it off too.
     */
    private void updatePaymentOptionsState() {
        // Определяем, нужно ли трекать открытие платёжных опций
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            shouldTrackPaymentOptions = false;
            return;
        }

        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            shouldTrackPaymentOptions = false;
            return;
        }

        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            shouldTrackPaymentOptions = false;
            return;
        }

        if (options.isBonusApplied() && paymentManager.isOrderCardLinked()) {
            shouldTrackPaymentOptions = !paymentManager.getPaymentOptions().isGpayPayment() && !paymentManager.getPaymentOptions().isCardPayment();
            return;
        }

        if (options.isCashlessPayment()
                || options.isCashPayment()
                || options.isPaidByCorporate()
                || paymentManager.getPaymentOptions().isGpayPayment()
                || paymentManager.getPaymentOptions().isCardPayment()) {
            shouldTrackPaymentOptions = false;
            return;
        }

        shouldTrackPaymentOptions = true;
    }

    /**
     * A missing intent or extras keep readyToProcessState false.
     */
    private void readExtras() {
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        readyToProcessState = extras.getBoolean(READY_TO_PROCESS_STATE_EXTRA);
    }

    /**
     * The bar stays hidden until the distribution form opens; its click closes that form.
     */
    private void initTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.hideMenuButton();
        topBarView.setClickListener(this::onTopBarClick);

        topBarView.setVisibility(View.GONE);
    }

    private void onTopBarClick(View view) {
        closePaymentOptions();
    }

    /**
     * Nothing to cancel when no restore was scheduled.
     */
    private void cancelDelayedAction() {
        if (delayHandler == null || delayRunnable == null) {
            return;
        }

        delayHandler.removeCallbacks(delayRunnable);
        delayHandler = null;
        delayRunnable = null;
    }

    /**
     * paymentOptionsView is used without a null check; onCreate creates it before the bar can be
     * clicked.
     */
    private void closePaymentOptions() {
        if (paymentOptionsView.isDistributionShown()) {
            paymentOptionsView.closeDistribution();
            topBarView.setVisibility(View.GONE);
        }
    }

    private void setTopBarTitle(int resId) {
        topBarView.setTitle(getString(resId));
        topBarView.refresh();
    }

    /**
     * Views not yet laid out are skipped, so an early emission changes nothing on them.
     */
    private void refreshViews() {
        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.refresh();
        }

        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.updateOptions();
        }

        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            completionView.refresh();
        }
    }

    /**
     * Resets the amounts and fills bonus, paid and cost from the server response; the completion
     * view receives these options as the last loaded ones.
     */
    private void onOrderStateLoaded(OrderForStateResponse response) throws Exception {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            options.resetAmounts();
            options.updateAmounts(response.getBonusAmount(), response.getPaidAmount(), response.getCost());
        }

        showCompletionView(options);
    }

    /**
     * A failed reload still shows the completion view, without loaded options.
     */
    private void onOrderStateError(Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
        showCompletionView(null);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is not shown while the completion view is visible, while it already shows, or
     * while the order is still open; it appears only for a completed or absent order.
     */
    private void showLoadingDialog() {
        if (completionView != null && completionView.isAttachedToWindow() && completionView.isShown()) {
            return;
        }

        if (progressDialog == null || progressDialog.isShowing()) {
            return;
        }

        if (!isOrderClosed()) {
            return;
        }

        progressDialog.show();
    }

    /**
     * A false value is ignored; true closes the order flow through onListenerClose.
     */
    private void onStateChanged(Boolean isChanged) throws Exception {
        if (!isChanged) {
            return;
        }

        onListenerClose();
    }

    /**
     * With the order still open, MainActivity is started and state reset, but the completion view
     * is still built. A new view replaces the previous one and shows its main screen; the rating
     * check follows after 500 ms.
     */
    private void showCompletionView(final PaymentOptions options) {
        if (!isOrderClosed()) {
            MainActivity.start(this);
            resetAfterPayment();
            finish();
        }

        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(options);
        completionView.setListener(this);
        completionView.showMainScreen();

        showContent(R.id.finish_order_content_container, completionView);

        dismissProgress();

        new Handler().postDelayed(this::checkRatingPrompt, 500);

        // Order data is cleared and stored, analytics run, and the polling and order subscriptions
        // stop, so no later order emission moves the screen back to the options.
        clearOrderCache();
        persistOrderId();
        clearFinishedOrderData();

        trackOrderFinish();
        trackBonusConfirmed();

        disposeCardPayment();

        trackPayByQr();

        disposeOrderLoad();

        if (PaymentManager.getInstance().getPaymentOptions().isPaymentInProgress()) {
            PaymentManager.getInstance().getPaymentOptions().clearPaymentSession();
        }

        Analytics.getInstance().trackOrderCompleted();

        // The rating state subscription is made once and outlives the composite.
        subscribeToPaymentEvents();
    }

    /**
     * orderClosedDisposable is never added to disposables. disposeAll in onListenerClose,
     * resetAfterPayment and the completion paths leaves this subscription in place; only onDestroy
     * releases it.
     */
    private void subscribeToPaymentEvents() {
        // Подписка выполняется только один раз
        boolean subscribed = orderClosedDisposable != null;
        if (!subscribed) {
            // The order creation date is filled in before the rating state subscription starts.
            ensureOrderDate();

            final OrderManager orderManager = OrderManager.getInstance();
            orderClosedDisposable = orderManager
                    .observeRatingState()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onStateChanged, ErrorLogger.getInstance()::logError);
        }
    }

    /**
     * Logged when the bonus share is above zero.
     */
    private void trackBonusConfirmed() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null
                && paymentOptions.getBonusSum() > 0.0) {
            Analytics.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    /**
     * getPaymentOptions is used here without a null check.
     */
    private void trackPayByQr() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isQrPayment()) {
            Analytics.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    private void trackPaymentDistribution() {
        Analytics.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    /**
     * Referral code priority: a pending referral info, cleared after use, then a stored code, also
     * cleared, else the text "null"; clearing means each code goes out with one finish event.
     * Nothing is logged when options are null.
     */
    private void trackOrderFinish() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            Bundle params = new Bundle();
            params.putDouble("cost", paymentOptions.getTotalSum());
            ReferralInfo referralInfo = AuthProvider.getInstance().getReferralInfo();
            if (referralInfo != null
                    && referralInfo.isPending()) {
                params.putString("referral_code", referralInfo.getCode());
                AuthProvider.getInstance().clearReferralInfo();
            } else if (!TextUtils.isEmpty(AuthProvider.getInstance().getReferralCode())) {
                params.putString("referral_code", AuthProvider.getInstance().getReferralCode());
                AuthProvider.getInstance().clearReferralCode();
            } else {
                params.putString("referral_code", "null");
            }
            params.putString("first_launch", AuthProvider.getInstance().isFirstLaunch() ? "true" : "false");

            Analytics.getInstance().logEvent("on_order_finish", params);
            Analytics.getInstance().sendPendingEvents();
        }
    }

    /**
     * The flag is set before committing, so a failed commit is logged and not retried.
     */
    private void showRateAppDialog() {
        if (rateDialogShown) {
            return;
        }

        rateDialogShown = true;

        try {
            RateAppDialog dialog = new RateAppDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            // Asked for while the screen is not in front (the sharing screen's exit), the dialog
            // shows once the screen starts again.
            getSupportFragmentManager().beginTransaction().add(dialog, "RATE_APP_DIALOG_TAG").commitAllowingStateLoss();

        } catch (IllegalStateException exception) {
            ErrorLogger.getInstance().logError(exception);
        }
    }

    /**
     * Tries the store app's market scheme first, then the store's web page, and shows a toast when
     * neither resolves to an activity.
     */
    public void openMarketPage() {
        final PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();

        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        final Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        final Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
        final Intent webIntent = new Intent("android.intent.action.VIEW", webUri);

        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    private void ensureOrderDate() {
        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return;
        }

        // Убеждаемся, что у заказа задана дата создания
        String orderDate = order.getCreationDate();
        if (orderDate == null || orderDate.isEmpty()) {
            PaymentMethod paymentMethod = orderManager.getCurrentPaymentMethod();
            if (paymentMethod == null) {
                paymentMethod = PaymentMethod.DEFAULT;
            }

            // The date is formatted with the current payment method, or DEFAULT when none is set.
            orderManager.setOrderDate(DateUtils.format(new Date(), paymentMethod));
        }
    }

    /**
     * Needs an order with a positive id; clears state, addresses, history cache, selected options
     * and the current order.
     */
    private void clearOrderData() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null || order.getId() <= 0) {
            return;
        }

        orderManager.clearOrderState();
        orderManager.clearAddresses();
        orderManager.clearOrderHistoryCache();
        orderManager.clearSelectedOptions();
        orderManager.clearCurrentOrder();
    }

    /**
     * Differs from clearOrderData by clearing the order draft instead of the history cache.
     */
    private void clearFinishedOrderData() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null || order.getId() <= 0) {
            return;
        }

        orderManager.clearOrderState();
        orderManager.clearAddresses();
        orderManager.clearOrderDraft();
        orderManager.clearSelectedOptions();
        orderManager.clearCurrentOrder();
    }

    /**
     * Success callback for submitTips, taking no arguments so resumeAfterPaymentOptions fits as a
     * method reference.
     */
    private interface SuccessCallback {
        void onSuccess();
    }
}
