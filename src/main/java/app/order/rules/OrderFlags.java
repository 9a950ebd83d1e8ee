/*
 * Static yes/no rules for the order screen, built from payment options, payment prefs, the feature
 * flag and the current order's status. Every call reads the singletons afresh and caches nothing,
 * so a result reflects their state at the moment of the call.
 */
package app.order.rules;

import app.payments.PaymentManager;

import settings.FeatureFlags;
import settings.PaymentsPrefs;

import app.order.OrderManager;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class OrderFlags {
    /**
     * Needs payments enabled, not disabled in prefs, paying during the ride allowed and a payment
     * possible.
     * Evaluation stops at the first false.
     */
    public static boolean isOrderActionAllowed() {
        return PaymentManager.getInstance()
                .getPaymentOptions()
                .isPaymentsEnabled()
                && !PaymentsPrefs.isDisabled()
                && FeatureFlags.isEnabled()
                && PaymentManager.getInstance()
                .canPay();
    }

    /**
     * Shares the first two conditions with isOrderActionAllowed, but also needs online payment to
     * be off. It does not look at the feature flag or canPay.
     */
    public static boolean isOrderEditAllowed() {
        return PaymentManager.getInstance()
                .getPaymentOptions()
                .isPaymentsEnabled()
                && !PaymentsPrefs.isDisabled()
                && !PaymentManager.getInstance()
                .isOnlinePaymentEnabled();
    }

    /**
     * Returns false whenever the ride is in progress, whatever the payment state. Otherwise a
     * running payment or hold mode makes it true.
     */
    public static boolean isPaymentPending() {
        boolean running = isRideInProgress();

        if (running) {
            return false;
        }

        return PaymentManager.getInstance()
                .getPaymentOptions()
                .isPaymentInProgress()
                || PaymentManager.getInstance()
                .getPaymentOptions()
                .isHoldMode();
    }

    /**
     * With no current order this returns false. Status pay_type_defined or finished returns true,
     * and so does calc_completed when canPay also holds.
     */
    public static boolean isOrderCompletedOrPaid() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        return "pay_type_defined".equals(order.getStatus())
                || "finished".equals(order.getStatus())
                || isCalcCompleted();
    }

    private static boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null
                && "calc_completed".equals(order.getStatus())
                && PaymentManager.getInstance().canPay();
    }

    /**
     * A client riding in the car only counts while the feature flag is on. With the flag off this
     * returns false, even mid-ride.
     */
    public static boolean isRideInProgress() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean allowed = order != null && order.isClientInCarOnWay();
        return allowed && FeatureFlags.isEnabled();
    }
}
