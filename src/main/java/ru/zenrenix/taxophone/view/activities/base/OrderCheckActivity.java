/*
 * Runs a fixed chain of pre-order checks before an order can go ahead. Each failing check shows
 * its own dialog at most once while that dialog's shown flag is set, reports false to the caller's
 * callback and stops the chain. The callback is kept in pendingCallback, so the dialog listener
 * methods at the end can set a skip flag and run the whole chain again from the top. Shown flags
 * clear shortly after their dialog is dismissed or cancelled. All skip and shown flags clear when
 * the chain passes or stops at the order-limit or past-time checks. checkOrderReadiness is a
 * separate gate that looks only at the destination address.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import fj.BonusHintDialog;
import fj.CashlessOfferDialog;
import fj.CrewsNotFoundDialog;
import fj.EmptyAddressesDialog;
import fj.EmptyEntranceErrorDialog;
import fj.NoPaymentsDialog;
import fj.NonStrictAddressesCheckDialog;
import fj.NotInRadiusOfTaxiDialog;
import fj.PhoneToDialErrorDialog;
import fj.StrictAddressesCheckDialog;
import fj.TimezoneWarningDialog;

import app.clientinfo.ClientInfoRepository;

import gj.BaseDialogFragment;

import app.payments.PaymentManager;

import java.util.List;

import settings.AppSettings;

import location.LocationManager;

import dates.DateFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

import app.order.OrderManager;

import auth.AuthProvider;

import address.Address2;
import app.address.OrderEvent;

import crews.Crew;

/**
 * Implements the listeners of the check dialogs; the callbacks below either resume the chain with
 * a skip flag set or hand control to the subclass hook.
 */
public abstract class OrderCheckActivity extends BaseActivity implements
        NonStrictAddressesCheckDialog.Listener,
        BonusHintDialog.Listener,
        CashlessOfferDialog.Listener,
        PhoneToDialErrorDialog.Listener,
        TimezoneWarningDialog.Listener,
        StrictAddressesCheckDialog.Listener,
        CrewsNotFoundDialog.Listener,
        NotInRadiusOfTaxiDialog.Listener,
        EmptyEntranceErrorDialog.Listener,
        NoPaymentsDialog.Listener {

    /**
     * Each tag is used three ways: as the fragment tag passed to showWithTag, as the key that
     * attachDismissListeners switches on, and as the key for dismissByTag in
     * dismissAllCheckDialogs.
     */
    private static final String PHONE_TO_DIAL_ERROR_DIALOG_TAG = "PHONE_TO_DIAL_ERROR_DIALOG_TAG";
    private static final String CASHLESS_OFFER_DIALOG_TAG = "CASHLESS_OFFER_DIALOG_TAG";
    private static final String NO_PAYMENTS_DIALOG_TAG = "NO_PAYMENTS_DIALOG_TAG";
    private static final String EMPTY_ENTRANCE_ERROR_DIALOG_TAG = "EMPTY_ENTRANCE_ERROR_DIALOG_TAG";
    private static final String NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG = "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG";
    private static final String CREWS_NOT_FOUND_DIALOG_TAG = "CREWS_NOT_FOUND_DIALOG_TAG";
    private static final String NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG = "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG";
    private static final String STRICT_ADDRESSES_CHECK_DIALOG_TAG = "STRICT_ADDRESSES_CHECK_DIALOG_TAG";
    private static final String EMPTY_ADDRESSES_DIALOG_TAG = "EMPTY_ADDRESSES_DIALOG_TAG";
    private static final String TIMEZONE_WARNING_DIALOG_TAG = "TIMEZONE_WARNING_DIALOG_TAG";
    private static final String BONUS_HINT_DIALOG_TAG = "BONUS_HINT_DIALOG_TAG";

    /**
     * Skip flags let the chain pass a check after the user has answered its dialog; they stay set
     * until resetAllDialogFlags runs, so later runs keep skipping those checks.
     */
    private boolean skipAddressCheckFlag;
    private boolean skipPaymentCheckFlag;
    private boolean skipCashlessCheckFlag;
    private boolean skipTimezoneCheckFlag;
    private boolean skipCrewsCheckFlag;
    private boolean skipEntranceCheckFlag;

    /**
     * Shown flags stop the same dialog from being added again while it is open or has just closed;
     * a failing check whose flag is still set reports false without showing anything.
     */
    private boolean strictAddressesDialogShown;
    private boolean nonStrictAddressesDialogShown;
    private boolean bonusHintDialogShown;
    private boolean entranceErrorDialogShown;
    private boolean notInRadiusDialogShown;
    private boolean cashlessDialogShown;
    private boolean crewsNotFoundDialogShown;
    private boolean phoneDialErrorDialogShown;
    private boolean emptyAddressesDialogShown;
    private boolean timezoneDialogShown;
    private boolean noPaymentsDialogShown;

    /**
     * Replaced by every checkOrderReadiness and runOrderChecks call; the listener re-runs pass it
     * back to runOrderChecks, which calls onChecked on it, so a check must have stored one first.
     */
    private OrderCheckCallback pendingCallback;

    /**
     * Receives true only from the last step of runOrderChecks or from checkOrderReadiness with a
     * set destination; every stop in the chain reports false.
     */
    public interface OrderCheckCallback {
        void onChecked(boolean passed);
    }

    // Hook for subclasses
    protected void onOrderChecksPassed() {
    }

    /**
     * The entrance dialog's skip: the order goes on without an entrance, through the checks that
     * follow.
     */
    @Override
    public void onResumeCheck() {
        skipEntranceCheckFlag = true;
        // Re-runs from the first check, so the checks before the entrance step are evaluated again
        // with the current order state.
        runOrderChecks(pendingCallback);
    }

    /**
     * Reports synchronously: false while the destination is null or unset, true otherwise. The
     * empty-addresses dialog is shown only on the first failing call and again once its flag has
     * cleared 100 ms after dismissal.
     */
    protected void checkOrderReadiness(OrderCheckCallback callback) {
        this.pendingCallback = callback;
        Address2 destinationAddress = OrderManager.getInstance().getDestinationAddress();
        boolean isReady = true;

        // While the empty-addresses dialog is still flagged as shown, this branch is skipped, so
        // the next branch reports not ready without showing it again.
        if ((destinationAddress == null || destinationAddress.isUnset()) && !emptyAddressesDialogShown) {
            emptyAddressesDialogShown = true;
            EmptyAddressesDialog emptyAddressesDialog = new EmptyAddressesDialog();

            isReady = false;

            showDialog(emptyAddressesDialog, false, EMPTY_ADDRESSES_DIALOG_TAG);
            attachDismissListeners(
                    emptyAddressesDialog.getDialog(),
                    EMPTY_ADDRESSES_DIALOG_TAG,
                    emptyAddressesDialog::dismiss
            );
        } else if (destinationAddress == null || destinationAddress.isUnset()) {
            isReady = false;
        } else {
            // A set destination clears every skip and shown flag, so the next runOrderChecks
            // starts with all optional dialogs enabled again.
            resetAllDialogFlags();
        }

        callback.onChecked(isReady);
    }

    protected void runOrderChecks(OrderCheckCallback callback) {
        // When the activity is not active nothing happens and the callback is never called, not
        // even with false.
        if (isActivityActive()) {
            this.pendingCallback = callback;

            OrderManager orderManager = OrderManager.getInstance();
            ActiveOrder orderDraft = orderManager.getOrderDraft();

            // A hard stop with no dialog. For example, with getTotalStops() returning 5 and
            // getMaxTime() returning 5, 5 >= 5 holds, so the city-order flag is turned off, a
            // toast appears, all flags reset and the draft's pending state is cleared.
            if (orderManager.getTotalStops() >= orderManager.getMaxTime()) {
                orderManager.setCityOrder(false);

                Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();

                resetAllDialogFlags();
                callback.onChecked(false);
                clearOrderPendingState();

                return;
            }

            // Also a hard stop with no dialog. Unlike the limit branch above, it clears the
            // pending state before calling the callback.
            if (DateFormatter.getInstance().isOrderTimeInPast()) {
                orderManager.setCityOrder(false);

                Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT)
                        .show();
                resetAllDialogFlags();
                clearOrderPendingState();
                callback.onChecked(false);

                return;
            }

            // No skip flag guards this check. It keeps failing until validateAddresses() returns
            // true, and no dialog answer can get past it.
            if (!orderManager.validateAddresses()) {
                // Same guard pattern as every dialog step below. The flag is set before showing,
                // so a second run while the dialog is up, or within the reset delay after it
                // closes, returns false silently instead of stacking a second dialog.
                if (!strictAddressesDialogShown) {
                    strictAddressesDialogShown = true;
                    StrictAddressesCheckDialog dialog = new StrictAddressesCheckDialog();
                    dialog.setListener(this);
                    showDialog(dialog, false, STRICT_ADDRESSES_CHECK_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            STRICT_ADDRESSES_CHECK_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            // Skipped once skipAddressCheckFlag is set; in this class only onNoPaymentsChecked
            // sets it.
            if (!orderManager.isRouteValid() && !skipAddressCheckFlag) {

                if (!nonStrictAddressesDialogShown) {
                    nonStrictAddressesDialogShown = true;
                    NonStrictAddressesCheckDialog dialog = new NonStrictAddressesCheckDialog();
                    dialog.setListener(this);

                    // Only this dialog is shown as cancelable, so it is the only one that back or
                    // an outside tap can cancel, which fires its cancel listener.
                    showDialog(dialog, true, NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            // Applies only when an entrance is required and hasNoPromo() holds. The entrance
            // dialog's skip callback, onResumeCheck, sets the skip flag.
            if (orderManager.isEntranceRequired() && orderManager.hasNoPromo() && !skipEntranceCheckFlag) {
                if (!entranceErrorDialogShown) {
                    entranceErrorDialogShown = true;
                    EmptyEntranceErrorDialog dialog = new EmptyEntranceErrorDialog();
                    dialog.setListener(this);

                    showDialog(dialog, false, EMPTY_ENTRANCE_ERROR_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            EMPTY_ENTRANCE_ERROR_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            // No skip flag here: the chain stops on every run until isInTaxiRadius(true) returns
            // true.
            if (!LocationManager.getInstance().isInTaxiRadius(true)) {
                if (!notInRadiusDialogShown) {
                    notInRadiusDialogShown = true;
                    NotInRadiusOfTaxiDialog dialog = new NotInRadiusOfTaxiDialog();
                    dialog.setListener(this);

                    showDialog(dialog, false, NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            PaymentManager paymentManager = PaymentManager.getInstance();
            // Both conditions and the missing skip flag are needed. onCashlessAccepted sets the
            // flag after selecting cashless payment, and onPaymentCheckPassed sets it in sandbox
            // after selecting cash.
            if (paymentManager.isOwnTipsAllowed() && paymentManager.isNotSandbox()
                    && !skipCashlessCheckFlag) {
                if (!cashlessDialogShown) {
                   cashlessDialogShown = true;
                   CashlessOfferDialog dialog = new CashlessOfferDialog();
                   dialog.setListener(this);

                   showDialog(dialog, false, CASHLESS_OFFER_DIALOG_TAG);
                   attachDismissListeners(
                           dialog.getDialog(),
                           CASHLESS_OFFER_DIALOG_TAG,
                           dialog::dismiss
                   );
                }

                callback.onChecked(false);
                return;
            }

            // When canUseTips() holds, the bonus hint blocks until skipPaymentCheckFlag is set by
            // onBonusAccepted or onClientInfoReceived.
            if (PaymentManager.getInstance().canUseTips()) {
                if (!skipPaymentCheckFlag) {
                    if (!bonusHintDialogShown) {
                        bonusHintDialogShown = true;
                        BonusHintDialog dialog = new BonusHintDialog();
                        dialog.setListener(this);

                        showDialog(dialog, false, BONUS_HINT_DIALOG_TAG);
                        attachDismissListeners(
                                dialog.getDialog(),
                                BONUS_HINT_DIALOG_TAG,
                                dialog::dismiss
                        );
                    }

                    callback.onChecked(false);
                    return;
                }
            }

            List<Crew> crews = AppSettings.getInstance().getCrews();
            // Fires only for a non-scheduled draft whose crew check is required and whose crew
            // list is present but empty. A null list, a null draft or a scheduled order passes
            // this step.
            if (orderDraft != null && !orderDraft.isScheduled() && orderManager.isCrewsCheckRequired()
                    && crews != null && crews.isEmpty()) {
                if (!skipCrewsCheckFlag) {
                    if (!crewsNotFoundDialogShown) {
                        crewsNotFoundDialogShown = true;
                        CrewsNotFoundDialog dialog = new CrewsNotFoundDialog();
                        dialog.setListener(this);

                        showDialog(dialog, false, CREWS_NOT_FOUND_DIALOG_TAG);
                        attachDismissListeners(
                                dialog.getDialog(),
                                CREWS_NOT_FOUND_DIALOG_TAG,
                                dialog::dismiss
                        );
                    }

                    callback.onChecked(false);
                    return;
                }
            }

            // An empty or null note passes; a non-empty one must be accepted by isPhoneAllowed. No
            // skip flag exists, so the note itself has to change.
            String orderNote = orderManager.getOrderNote();
            if (!TextUtils.isEmpty(orderNote)
                    && !AuthProvider.getInstance().isPhoneAllowed(orderNote)) {
                if (!phoneDialErrorDialogShown) {
                    phoneDialErrorDialogShown = true;
                    // Turned off only on the first show; re-runs that hit the still-set shown flag
                    // leave the city-order setting alone.
                    orderManager.setCityOrder(false);

                    PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setListener(this);

                    showDialog(dialog, false, PHONE_TO_DIAL_ERROR_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            PHONE_TO_DIAL_ERROR_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            // Only scheduled drafts are compared. The device timezone from DateFormatter must
            // equal the draft's timezone exactly, or the warning blocks until onTimezoneAccepted
            // sets the skip flag.
            if (orderDraft != null && !skipTimezoneCheckFlag && orderDraft.isScheduled()
                    && !DateFormatter.getInstance().getTimezone().equals(orderDraft.getTimeZone())) {
                if (!timezoneDialogShown) {
                    timezoneDialogShown = true;
                    TimezoneWarningDialog dialog = new TimezoneWarningDialog();
                    dialog.setListener(this);

                    showDialog(dialog, false, TIMEZONE_WARNING_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            TIMEZONE_WARNING_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            // Blocks only when cards cannot be used for the current client and the payment options
            // report no available method; no skip flag covers this step.
            if (!PaymentManager.getInstance().canUseCards(clientInfo)
                    && !PaymentManager.getInstance().getPaymentOptions().hasAvailablePaymentMethods()) {
                if (!noPaymentsDialogShown) {
                    noPaymentsDialogShown = true;
                    NoPaymentsDialog dialog = new NoPaymentsDialog();
                    dialog.setListener(this);

                    showDialog(dialog, false, NO_PAYMENTS_DIALOG_TAG);
                    attachDismissListeners(
                            dialog.getDialog(),
                            NO_PAYMENTS_DIALOG_TAG,
                            dialog::dismiss
                    );
                }

                callback.onChecked(false);
                return;
            }

            // Reached only when every step above passed or was skipped; flags reset before
            // reporting true, so the next order starts fresh.
            resetAllDialogFlags();
            callback.onChecked(true);
        }
    }

    // Each handler runs the given action and clears the dialog's shown flag shortly afterwards
    private void attachDismissListeners(Dialog dialog, String tag, Runnable onCancel) {
        if (dialog == null || tag == null || tag.isEmpty()) {
            return;
        }

        // Tags outside the eleven constants fall to the default branch and get no handlers.
        switch (tag) {
            case NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onNonStrictAddressesDismissed(onCancel));
                dialog.setOnCancelListener(d -> onNonStrictAddressesDismissedLate(onCancel));
                break;
            case STRICT_ADDRESSES_CHECK_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onStrictAddressesDismissed(onCancel));
                dialog.setOnCancelListener(d -> onStrictAddressesDismissedLate(onCancel));
                break;
            case EMPTY_ADDRESSES_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onEmptyAddressesDismissed(onCancel));
                dialog.setOnCancelListener(d -> onEmptyAddressesDismissedLate(onCancel));
                break;
            case CASHLESS_OFFER_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onCashlessDismissed(onCancel));
                dialog.setOnCancelListener(d -> onCashlessDismissedLate(onCancel));
                break;
            case CREWS_NOT_FOUND_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onCrewsNotFoundDismissed(onCancel));
                dialog.setOnCancelListener(d -> onCrewsNotFoundDismissedLate(onCancel));
                break;
            case PHONE_TO_DIAL_ERROR_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onPhoneDialErrorDismissed(onCancel));
                dialog.setOnCancelListener(d -> onPhoneDialErrorDismissedLate(onCancel));
                break;
            case TIMEZONE_WARNING_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onTimezoneDismissed(onCancel));
                dialog.setOnCancelListener(d -> onTimezoneDismissedLate(onCancel));
                break;
            case NO_PAYMENTS_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onNoPaymentsDismissed(onCancel));
                dialog.setOnCancelListener(d -> onNoPaymentsDismissedLate(onCancel));
                break;
            case BONUS_HINT_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onBonusHintDismissed(onCancel));
                dialog.setOnCancelListener(d -> onBonusHintDismissedLate(onCancel));
                break;
            case EMPTY_ENTRANCE_ERROR_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onEntranceErrorDismissed(onCancel));
                dialog.setOnCancelListener(d -> onEntranceErrorDismissedLate(onCancel));
                break;
            case NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG:
                dialog.setOnDismissListener(d -> onNotInRadiusDismissed(onCancel));
                dialog.setOnCancelListener(d -> onNotInRadiusDismissedLate(onCancel));
                break;
            default:
                break;
        }
    }

    /**
     * A null dialog or empty tag shows nothing, although the caller has already set the shown
     * flag.
     */
    private void showDialog(BaseDialogFragment dialog, boolean cancelable, String tag) {
        if (dialog != null && !TextUtils.isEmpty(tag)) {
            dialog.setCancelable(cancelable);
            dialog.showWithTag(getSupportFragmentManager(), tag);

            // Runs the show transaction now instead of later, so the caller's getDialog() call
            // right after can see the fragment's created Dialog.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Runs the given action at once but clears the shown flag 750 ms later through a Handler on
     * the calling thread's Looper. For that window, a repeated check that fails here still reports
     * false without a dialog.
     */
    private void onNonStrictAddressesDismissed(Runnable onCancel) {
        new Handler().postDelayed(this::resetNonStrictAddressesFlag, 750L);

        if (onCancel != null) {
            onCancel.run();
        }
    }

    /**
     * Cancel-path twin of the handler above; it has the same delay and clears the same flag.
     */
    private void onNonStrictAddressesDismissedLate(Runnable onCancel) {
        new Handler().postDelayed(this::resetNonStrictAddressesFlagDelayed, 750L);

        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void resetNonStrictAddressesFlag() {
        nonStrictAddressesDialogShown = false;
    }

    private void resetNonStrictAddressesFlagDelayed() {
        nonStrictAddressesDialogShown = false;
    }

    private void onStrictAddressesDismissed(Runnable onCancel) {
        new Handler().postDelayed(this::resetStrictAddressesFlag, 750L);

        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void onStrictAddressesDismissedLate(Runnable onCancel) {
        new Handler().postDelayed(this::resetStrictAddressesFlagDelayed, 750L);

        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void resetStrictAddressesFlag() {
        strictAddressesDialogShown = false;
    }

    private void resetStrictAddressesFlagDelayed() {
        strictAddressesDialogShown = false;
    }

    private void onBonusHintDismissed(Runnable onCancel) {
        new Handler().postDelayed(this::resetBonusHintFlag, 750L);

        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void onBonusHintDismissedLate(Runnable onCancel) {
        new Handler().postDelayed(this::resetBonusHintFlagDelayed, 750L);

        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void resetBonusHintFlag() {
        bonusHintDialogShown = false;
    }

    private void resetBonusHintFlagDelayed() {
        bonusHintDialogShown = false;
    }

    private void onEntranceErrorDismissed(Runnable onCancel) {
        new Handler().postDelayed(this::resetEntranceErrorFlag, 750L);
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void onEntranceErrorDismissedLate(Runnable onCancel) {
        new Handler().postDelayed(this::resetEntranceErrorFlagDelayed, 750L);
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void resetEntranceErrorFlag() {
        entranceErrorDialogShown = false;
    }

    private void resetEntranceErrorFlagDelayed() {
        entranceErrorDialogShown = false;
    }

    private void onNotInRadiusDismissed(Runnable onCancel) {
        new Handler().postDelayed(this::resetNotInRadiusFlag, 750L);
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void onNotInRadiusDismissedLate(Runnable onCancel) {
        new Handler().postDelayed(this::resetNotInRadiusFlagDelayed, 750L);
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void resetNotInRadiusFlag() {
        notInRadiusDialogShown = false;
    }

    private void resetNotInRadiusFlagDelayed() {
        notInRadiusDialogShown = false;
    }

    private void onCashlessDismissed(Runnable onCancel) {
        new Handler().postDelayed(this::resetCashlessFlag, 750L);
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void onCashlessDismissedLate(Runnable onCancel) {
        new Handler().postDelayed(this::resetCashlessFlagDelayed, 750L);
        if (onCancel != null) {
            onCancel.run();
        }
    }

    private void resetCashlessFlag() {
        cashlessDialogShown = false;
    }

    private void resetCashlessFlagDelayed() {
        cashlessDialogShown = false;
    }

    /**
     * Here the action runs before the reset is posted. Since the flag clears only after the delay,
     * the flag value seen by the action is the same in either order.
     */
    private void onCrewsNotFoundDismissed(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetCrewsFlag, 750L);
    }

    private void onCrewsNotFoundDismissedLate(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetCrewsFlagDelayed, 750L);
    }

    private void resetCrewsFlag() {
        crewsNotFoundDialogShown = false;
    }

    private void resetCrewsFlagDelayed() {
        crewsNotFoundDialogShown = false;
    }

    private void onPhoneDialErrorDismissed(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetPhoneDialErrorFlag, 750L);
    }

    private void onPhoneDialErrorDismissedLate(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetPhoneDialErrorFlagDelayed, 750L);
    }

    private void resetPhoneDialErrorFlag() {
        phoneDialErrorDialogShown = false;
    }

    private void resetPhoneDialErrorFlagDelayed() {
        phoneDialErrorDialogShown = false;
    }

    /**
     * Uses a 100 ms delay instead of 750 ms, so checkOrderReadiness can show the empty-addresses
     * dialog again sooner after it closes.
     */
    private void onEmptyAddressesDismissed(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetEmptyAddressesFlag, 100L);
    }

    private void onEmptyAddressesDismissedLate(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetEmptyAddressesFlagDelayed, 100L);
    }

    private void resetEmptyAddressesFlag() {
        emptyAddressesDialogShown = false;
    }

    private void resetEmptyAddressesFlagDelayed() {
        emptyAddressesDialogShown = false;
    }

    private void onTimezoneDismissed(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetTimezoneFlag, 750L);
    }

    private void onTimezoneDismissedLate(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetTimezoneFlagDelayed, 750L);
    }

    private void resetTimezoneFlag() {

        timezoneDialogShown = false;
    }

    private void resetTimezoneFlagDelayed() {

        timezoneDialogShown = false;
    }

    private void onNoPaymentsDismissed(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetNoPaymentsFlag, 750L);
    }

    private void onNoPaymentsDismissedLate(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }

        new Handler().postDelayed(this::resetNoPaymentsFlagDelayed, 750L);
    }

    private void resetNoPaymentsFlag() {
        noPaymentsDialogShown = false;
    }

    private void resetNoPaymentsFlagDelayed() {
        noPaymentsDialogShown = false;
    }

    /**
     * Clears six skip flags and eleven shown flags. After this, every optional dialog can block
     * and be shown again.
     */
    private void resetAllDialogFlags() {
        skipAddressCheckFlag = false;
        skipPaymentCheckFlag = false;
        skipCashlessCheckFlag = false;
        skipTimezoneCheckFlag = false;
        skipCrewsCheckFlag = false;
        skipEntranceCheckFlag = false;

        strictAddressesDialogShown = false;
        nonStrictAddressesDialogShown = false;
        bonusHintDialogShown = false;
        entranceErrorDialogShown = false;
        notInRadiusDialogShown = false;
        cashlessDialogShown = false;
        crewsNotFoundDialogShown = false;
        phoneDialErrorDialogShown = false;
        emptyAddressesDialogShown = false;
        timezoneDialogShown = false;
        noPaymentsDialogShown = false;
    }

    /**
     * Only the draft's pending state is set to null; a missing draft is ignored.
     */
    private void clearOrderPendingState() {
        ActiveOrder draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null) {
            draft.setPendingState(null);
        }
    }

    /**
     * Removes any check dialog still showing by its tag. The shown flags are left here; where
     * handlers were attached, the dismiss handler then schedules each reset.
     */
    protected void dismissAllCheckDialogs() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), STRICT_ADDRESSES_CHECK_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), BONUS_HINT_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), EMPTY_ENTRANCE_ERROR_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), CASHLESS_OFFER_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), CREWS_NOT_FOUND_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), PHONE_TO_DIAL_ERROR_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), EMPTY_ADDRESSES_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), TIMEZONE_WARNING_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), NO_PAYMENTS_DIALOG_TAG);
    }

    /**
     * In sandbox, meaning isNotSandbox() is false, cash is selected and the chain resumes past the
     * cashless step. Otherwise all flags reset and nothing re-runs, so the stored callback gets no
     * further answer from this path.
     */
    @Override
    public void onPaymentCheckPassed() {
        if (!PaymentManager.getInstance().isNotSandbox()) {
            skipCashlessCheckFlag = true;
            PaymentManager.getInstance().getPaymentOptions().selectCashPayment();

            runOrderChecks(pendingCallback);
        } else {
            resetAllDialogFlags();
        }
    }

    @Override
    public void onPaymentCheckFailed() {

    }

    @Override
    public void onOrderEvent(OrderEvent orderEvent) {
    }

    /**
     * Selects cashless payment before re-running, so the payment steps later in the chain see the
     * new choice.
     */
    @Override
    public void onCashlessAccepted() {
        skipCashlessCheckFlag = true;

        PaymentManager.getInstance().getPaymentOptions().selectCashlessPayment();
        runOrderChecks(pendingCallback);
    }

    /**
     * The crew step is skipped from now until the flags reset, even if crews become available.
     */
    @Override
    public void onCrewsChecked() {
        skipCrewsCheckFlag = true;
        runOrderChecks(pendingCallback);
    }

    @Override
    public void onCardAccepted() {
    }

    /**
     * Turns bonus use off, sets the skip flag that bypasses the bonus hint, and resumes.
     */
    @Override
    public void onBonusAccepted() {
        skipPaymentCheckFlag = true;

        PaymentManager.getInstance().getPaymentOptions().setUseBonus(false);
        runOrderChecks(pendingCallback);
    }

    @Override
    public void onTimezoneAccepted() {
        skipTimezoneCheckFlag = true;
        runOrderChecks(pendingCallback);
    }

    /**
     * Calls the hook directly instead of re-running the chain, so the checks after the address
     * step are not evaluated on this path.
     */
    @Override
    public void onAddressesChecked() {
        onOrderChecksPassed();
    }

    @Override
    public void onDialogCancelled() {

    }

    @Override
    public void onOrderCancelled() {

    }

    /**
     * With a known client, bonus use is turned on and the bonus hint is skipped. The limit is set
     * to the balance only when hasBonuses() holds. A null client does nothing, and the pending
     * callback is not called.
     */
    @Override
    public void onClientInfoReceived() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            skipPaymentCheckFlag = true;
            PaymentManager.getInstance().getPaymentOptions().setUseBonus(true);

            if (clientInfo.hasBonuses()) {
                PaymentManager.getInstance().getPaymentOptions().setBonusLimit(clientInfo.getBonusBalance());
            }

            runOrderChecks(pendingCallback);
        }
    }

    @Override
    public void onOrderAccepted() {
    }

    /**
     * Sets skipAddressCheckFlag, which bypasses the non-strict route check, not the no-payments
     * step, before re-running.
     */
    @Override
    public void onNoPaymentsChecked() {
        skipAddressCheckFlag = true;
        runOrderChecks(pendingCallback);
    }
}
