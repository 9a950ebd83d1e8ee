package state;

import android.text.TextUtils;

import java.util.Map;

import app.garlavex.GarlaVexManager;
import io.reactivex.Single;

/**
 * What the app was started for by a push, and the device's push registration.
 * <p>
 * A push comes either as the launcher intent's extras (pushExtras) or as the data of a tapped
 * notification (pushData, with its type). Both are string maps; the keys read here are "type",
 * "order_id", "company_id", "bundle_id", "group_code", "client_id", "account_id", "force_open" and
 * "shortcut". Types: order, bundle, crew_history, company_change, auth, sharing, news, balance,
 * bonus, orders_history, shortcut.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    private Map<String, String> pushExtras;
    private Map<String, String> pushData;
    private Map<String, String> notificationData;
    private String pushType;
    private String pendingAction;
    private boolean restartDone;
    private boolean companyChangeHandled;
    private boolean orderAborted;
    private String pushToken;
    private String phone;
    private boolean synced;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getPushExtras() {
        return pushExtras;
    }

    public void setPushExtras(Map<String, String> pushExtras) {
        this.pushExtras = pushExtras;
    }

    public Map<String, String> getPushData() {
        return pushData;
    }

    /**
     * The data of the tapped notification; it is also kept as the notification data until the
     * screen it opens has read it.
     */
    public void setPushData(Map<String, String> pushData) {
        this.pushData = pushData;
        this.notificationData = pushData;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public void setNotificationData(Map<String, String> notificationData) {
        this.notificationData = notificationData;
    }

    /**
     * The account the notification is about, or -1.
     */
    public int getNotificationAccountId() {
        String accountId = notificationData != null ? notificationData.get("account_id") : null;
        return accountId != null && accountId.matches("\\d+") ? Integer.parseInt(accountId) : -1;
    }

    public void setPendingAction(String pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * Nothing is left to act on: no push extras and no pending action.
     */
    public boolean isPushProcessed() {
        return pushExtras == null && pendingAction == null;
    }

    public boolean isRestartDone() {
        return restartDone;
    }

    public void setRestartDone(boolean restartDone) {
        this.restartDone = restartDone;
    }

    public void setCompanyChangeHandled(boolean companyChangeHandled) {
        this.companyChangeHandled = companyChangeHandled;
    }

    public void setOrderAborted(boolean orderAborted) {
        this.orderAborted = orderAborted;
    }

    public String getOrderId() {
        return value("order_id");
    }

    public String getPushOrderId() {
        return pushExtras != null ? pushExtras.get("order_id") : null;
    }

    public String getCompanyId() {
        return value("company_id");
    }

    public String getBundleId() {
        return value("bundle_id");
    }

    public String getPushGroupCode() {
        return value("group_code");
    }

    public boolean isForceOpen() {
        return "true".equalsIgnoreCase(value("force_open"));
    }

    public boolean isShortcutLaunch() {
        return "true".equalsIgnoreCase(value("shortcut"));
    }

    /**
     * The push is for a company other than the one the app works with now.
     */
    public boolean isGroupChangeRequired() {
        String groupCode = getPushGroupCode();
        return !TextUtils.isEmpty(groupCode)
                && !groupCode.equals(GarlaVexManager.getInstance().getSelectedGroupName());
    }

    public boolean isOrderPush() {
        return isType("order");
    }

    public boolean isBundlePush() {
        return isType("bundle");
    }

    public boolean isCrewHistoryPush() {
        return isType("crew_history");
    }

    public boolean isCompanyChangePush() {
        return isType("company_change");
    }

    public boolean isAuthPush() {
        return isType("auth");
    }

    public boolean isSharingPush() {
        return isType("sharing");
    }

    public boolean isNewsPush() {
        return isType("news");
    }

    public boolean hasUnreadNews() {
        return isNewsPush();
    }

    public boolean isBalancePush() {
        return isType("balance");
    }

    public boolean isBonusPush() {
        return isType("bonus");
    }

    /** PushActivity's name for a balance push. */
    public boolean isBalanceNotAccessiblePush() {
        return isBalancePush();
    }

    /** PushActivity's name for a bonus push. */
    public boolean isCardNotVerifiedPush() {
        return isBonusPush();
    }

    public boolean isOrdersHistoryPush() {
        return isType("orders_history");
    }

    public boolean isShortcutPush() {
        return isType("shortcut");
    }

    /**
     * The notification data wins over the launcher extras.
     */
    private String value(String key) {
        if (pushData != null && pushData.get(key) != null) {
            return pushData.get(key);
        }
        return pushExtras != null ? pushExtras.get(key) : null;
    }

    private boolean isType(String type) {
        return type.equals(pushType != null ? pushType : value("type"));
    }

    /**
     * The device's push token, or null while it has none.
     */
    public String getData() {
        return pushToken;
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Marks the token registered for the signed-in phone; true when there was a token to
     * register.
     */
    public Single<Boolean> sync(boolean force) {
        return Single.fromCallable(() -> {
            if (force || !synced) {
                synced = pushToken != null;
            }
            return synced;
        });
    }

    /**
     * Switches the registration to the given phone; another phone has to register again. Gives
     * whether a token is there to register.
     */
    public Single<Boolean> loadForPhone(String phone, boolean force) {
        return Single.fromCallable(() -> {
            if (force || !TextUtils.equals(this.phone, phone)) {
                this.phone = phone;
                synced = false;
            }
            return pushToken != null;
        });
    }

    public Single<Boolean> unregisterPush(String token, boolean force) {
        return Single.fromCallable(() -> {
            if (force || TextUtils.equals(token, pushToken)) {
                synced = false;
            }
            return true;
        });
    }

    public void clearPushToken() {
        pushToken = null;
        synced = false;
    }

    /**
     * Forgets the push and the registration, as after logout.
     */
    public void clear() {
        pushExtras = null;
        pushData = null;
        notificationData = null;
        pushType = null;
        pendingAction = null;
        restartDone = false;
        companyChangeHandled = false;
        orderAborted = false;
        phone = null;
        synced = false;
    }
}
