package store;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import app.order.OrderManager;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * The payment choices kept across restarts, in the app preferences under "pay_" keys:
 * <ul>
 * <li>the current choice: method ("cash", "card", "cashless", "cashless_n_cash", "gPay", "qr"),
 * card id, bonus flag and Google Pay transaction JSON;</li>
 * <li>per order: a saved copy of that choice (slot = order id, "0" when there is no order), the
 * card bound to the order, payment info and flags;</li>
 * <li>per client: payment type, card id, token, name and paid flag.</li>
 * </ul>
 */
public class OrderStore {

    private static final String PREFIX = "pay_";
    private static final String METHOD = PREFIX + "method";
    private static final String CARD_ID = PREFIX + "card_id";
    private static final String USE_BONUS = PREFIX + "use_bonus";
    private static final String GPAY = PREFIX + "gpay";
    private static final String SLOT = PREFIX + "slot_";
    private static final String ORDER = PREFIX + "order_";
    private static final String CLIENT = PREFIX + "client_";
    private static final String CARD = PREFIX + "card_";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    private static String getString(String key) {
        return prefs().getString(key, "");
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    private static void removePrefix(String prefix) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // ---- the current choice ----

    /** Never null; "cash" until something else is chosen. */
    public static String getPaymentMethod() {
        return prefs().getString(METHOD, "cash");
    }

    public static void setPaymentMethod(String method) {
        putString(METHOD, method);
    }

    public static String getSelectedCardId() {
        return getString(CARD_ID);
    }

    public static void setSelectedCardId(String cardId) {
        putString(CARD_ID, cardId);
    }

    public static boolean isUseBonus() {
        return prefs().getBoolean(USE_BONUS, false);
    }

    public static void setUseBonus(boolean useBonus) {
        putBoolean(USE_BONUS, useBonus);
    }

    public static void setGpayTransaction(String json) {
        putString(GPAY, json);
    }

    /**
     * Keeps the Google Pay transaction both as the current one and in the current order's slot,
     * so it survives a restart during the payment.
     */
    public static void saveGpayJson(String json) {
        setGpayTransaction(json);
        Order order = OrderManager.getInstance().getCurrentOrder();
        putString(SLOT + "gpay_" + (order != null ? order.getId() : 0), json);
    }

    public static void setClientId(long clientId) {
        prefs().edit().putLong(PREFIX + "client_id", clientId).apply();
    }

    public static void setCardOrderFlag(boolean flag) {
        putBoolean(PREFIX + "card_order_flag", flag);
    }

    /** Forgets the current choice. */
    public static void clearSession() {
        remove(METHOD, CARD_ID, USE_BONUS, GPAY);
    }

    /** Forgets everything kept per order. */
    public static void clearCache() {
        removePrefix(ORDER);
    }

    /** Forgets every saved copy of a choice. */
    public static void clearSavedOptions() {
        removePrefix(SLOT);
    }

    // ---- saved copies (slots) ----

    public static String getSavedPaymentMethod(String slot) {
        return prefs().getString(SLOT + "method_" + slot, "cash");
    }

    public static String getSavedCardId(String slot) {
        return getString(SLOT + "card_" + slot);
    }

    public static boolean getSavedUseBonus(String slot) {
        return prefs().getBoolean(SLOT + "bonus_" + slot, false);
    }

    public static String getGpayTransaction(String slot) {
        return getString(SLOT + "gpay_" + slot);
    }

    public static String getCardIdForOrder(String slot) {
        return getSavedCardId(slot);
    }

    public static void removeSaved(String slot) {
        remove(SLOT + "method_" + slot, SLOT + "card_" + slot, SLOT + "bonus_" + slot,
                SLOT + "gpay_" + slot, SLOT + "group_" + slot);
    }

    /**
     * Copies the current choice into the order's slot and marks it as made under the given group.
     */
    public static void saveOrderPayment(String orderId, String group) {
        prefs().edit()
                .putString(SLOT + "method_" + orderId, getPaymentMethod())
                .putString(SLOT + "card_" + orderId, getSelectedCardId())
                .putBoolean(SLOT + "bonus_" + orderId, isUseBonus())
                .putString(SLOT + "gpay_" + orderId, getString(GPAY))
                .putString(SLOT + "group_" + orderId, group)
                .apply();
    }

    public static void clearOrderPayment(String orderId, String group) {
        removeSaved(orderId);
    }

    public static void setOrderPayState(boolean isSet, String orderId, String group) {
        if (isSet) {
            saveOrderPayment(orderId, group);
        } else {
            clearOrderPayment(orderId, group);
        }
    }

    /** True when the order's slot was saved under this group with the card method. */
    public static boolean isOrderCardBound(String orderId, String group) {
        return "card".equals(prefs().getString(SLOT + "method_" + orderId, ""))
                && getString(SLOT + "group_" + orderId).equals(group != null ? group : "");
    }

    /** As isOrderCardBound, and a card id is saved too. */
    public static boolean isOrderCardBoundAll(String orderId, String group) {
        return isOrderCardBound(orderId, group) && !getSavedCardId(orderId).isEmpty();
    }

    public static void setOrderUpdated(String orderId, String group, boolean isUpdated) {
        putBoolean(ORDER + "updated_" + orderId + "_" + group, isUpdated);
    }

    // ---- per order ----

    public static void savePaymentInfo(long orderId, Object paymentInfo) {
        putString(ORDER + "info_" + orderId, new Gson().toJson(paymentInfo));
    }

    public static boolean isOrderPaid(long orderId) {
        return !getString(ORDER + "info_" + orderId).isEmpty();
    }

    public static void removeOrderPayment(long orderId) {
        remove(ORDER + "info_" + orderId);
    }

    /** Binds the current card to the order. */
    public static void setOrderCard(long orderId) {
        putString(ORDER + "card_" + orderId, getSelectedCardId());
    }

    public static void removeOrderCard(long orderId) {
        remove(ORDER + "card_" + orderId);
    }

    public static void clearOrderCard(long orderId) {
        removeOrderCard(orderId);
    }

    public static boolean hasOrderCard(long orderId) {
        return prefs().contains(ORDER + "card_" + orderId);
    }

    public static boolean isOrderCardLinked(String orderId) {
        return !getString(ORDER + "card_" + orderId).isEmpty();
    }

    public static boolean isOrderPaidCard(long orderId) {
        return isOrderPaid(orderId) && hasOrderCard(orderId);
    }

    public static void setOrderFlag(long orderId, boolean isSelected) {
        putBoolean(ORDER + "flag_" + orderId, isSelected);
    }

    public static void clearOrderFlag(long orderId) {
        remove(ORDER + "flag_" + orderId);
    }

    public static boolean isOrderCardSet(long orderId) {
        return prefs().getBoolean(ORDER + "flag_" + orderId, false);
    }

    public static void storeOrderSum(long orderId) {
        prefs().edit().putLong(ORDER + "sum_id", orderId).apply();
    }

    public static void storeOrderTips(long orderId) {
        prefs().edit().putLong(ORDER + "tips_id", orderId).apply();
    }

    public static void saveOrderTips(long orderId) {
        storeOrderTips(orderId);
    }

    public static void storeOrderClient(long clientId) {
        prefs().edit().putLong(ORDER + "client_id", clientId).apply();
    }

    public static void saveOrderClient(long orderId) {
        prefs().edit().putLong(ORDER + "client_order_id", orderId).apply();
    }

    public static void saveOrderCardId(String cardId) {
        putString(ORDER + "card_id", cardId);
    }

    public static void saveCardId(String cardId) {
        putString(CARD + "last_id", cardId);
    }

    public static void storeCardAll(String cardId) {
        saveOrderCardId(cardId);
        saveCardId(cardId);
    }

    /** The gateway payment under way for the order, "" when none. */
    public static String getPaymentId(long orderId) {
        return getString(ORDER + "payment_" + orderId);
    }

    public static void setPaymentId(long orderId, String paymentId) {
        putString(ORDER + "payment_" + orderId, paymentId);
    }

    /** The gateway answered that the order's payment is still pending. */
    public static boolean isPaymentPending(long orderId) {
        return prefs().getBoolean(ORDER + "pending_" + orderId, false);
    }

    public static void setPaymentPending(long orderId, boolean pending) {
        putBoolean(ORDER + "pending_" + orderId, pending);
    }

    public static void setAutoPayment(long orderId, boolean autoPayment) {
        putBoolean(ORDER + "auto_" + orderId, autoPayment);
    }

    // ---- per client ----

    /** The client's payment type, "" when none was chosen. */
    public static String getPaymentType(long clientId) {
        return getString(CLIENT + "type_" + clientId);
    }

    public static String getCardLabel(long clientId) {
        return getPaymentType(clientId);
    }

    public static boolean isClientCard(long clientId) {
        return "card".equalsIgnoreCase(getPaymentType(clientId));
    }

    public static void resetClientPaymentType(long clientId) {
        remove(CLIENT + "type_" + clientId, CLIENT + "card_" + clientId);
    }

    public static String getClientCardId(String clientId) {
        return getString(CLIENT + "card_" + clientId);
    }

    public static void clearClientCard(String clientId) {
        remove(CLIENT + "card_" + clientId);
    }

    /** Makes the card the client's payment card; a null or empty id is skipped. */
    public static void saveCardToken(String cardId, long clientId) {
        if (cardId == null || cardId.isEmpty()) {
            return;
        }
        prefs().edit()
                .putString(CLIENT + "card_" + clientId, cardId)
                .putString(CLIENT + "type_" + clientId, "card")
                .apply();
    }

    public static void saveClientToken(long clientId, String token) {
        putString(CLIENT + "token_" + clientId, token);
    }

    public static void setClientPayment(long clientId, boolean isPaid) {
        putBoolean(CLIENT + "paid_" + clientId, isPaid);
    }

    public static String getClientName(long clientId) {
        return getString(CLIENT + "name_" + clientId);
    }

    /** The label of the client's card, as saved with saveCardOwner. */
    public static String getClientCardName(long clientId) {
        return getCardField(getClientCardId(String.valueOf(clientId)), "name");
    }

    public static void saveCardOwner(String cardId, long clientId) {
        putString(CARD + cardId + "_owner", String.valueOf(clientId));
    }

    public static String getCardField(String cardId, String fieldName) {
        return getString(CARD + cardId + "_" + fieldName);
    }
}
