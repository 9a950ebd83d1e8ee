/*
 * Stores per-order flags and id sets in one private preferences file through static helpers, with
 * no instance state of its own. Every public method goes through prefs(), and each write is
 * applied asynchronously with its own editor, so steps such as markIgnored or removeOrderData
 * commit as several separate edits. Id sets are copied into a sorted TreeSet on read and into a
 * fresh HashSet on write, so callers change only their own copy until it is stored. Cleanup scans
 * all stored keys: by the order id between slashes, by the company prefix, or by wiping the file.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the device remembers about orders between runs: the orders it follows, the orders the
 * client hid, and per order and company (guid) which notices were already shown.
 * <p>
 * Kept in the "order_marks" preferences. Marks are stored under "guid/orderId/mark"; hidden ids in
 * the "ignored" set, each with its company under "ignored/orderId"; followed ids in the "active"
 * set; serials under "serial/serial".
 */
public class OrderIgnoreList {
    private static final String FILE = "order_marks";
    private static final String IGNORED = "ignored";
    private static final String ACTIVE = "active";

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The company comes first so that clearGroup and hasMarks can match every mark of a company by
     * the "guid/" prefix alone.
     */
    private static String key(String orderId, String guid, String mark) {
        return guid + "/" + orderId + "/" + mark;
    }

    private static boolean isMarked(String orderId, String guid, String mark) {
        return prefs().getBoolean(key(orderId, guid, mark), false);
    }

    /**
     * Marks are only ever set to true here; they go away only through removeOrder, clearGroup,
     * removeOrderData or clearAll.
     */
    private static void mark(String orderId, String guid, String mark) {
        prefs().edit().putBoolean(key(orderId, guid, mark), true).apply();
    }

    private static Set<String> set(String name) {
        // The set returned by getStringSet must not be changed in place, so it is copied; TreeSet
        // orders ids as strings, so "10" comes before "9".
        return new TreeSet<>(prefs().getStringSet(name, new HashSet<>()));
    }

    /**
     * The copy keeps the stored set apart from the caller's set, which may be changed later.
     */
    private static void putSet(String name, Set<String> values) {
        prefs().edit().putStringSet(name, new HashSet<>(values)).apply();
    }

    /**
     * All removals share one editor and one apply, so the keys are removed in a single edit.
     */
    private static void removeKeys(String prefix) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * The ids of the orders the device follows.
     */
    public static Set<String> getActiveOrderIds() {
        return set(ACTIVE);
    }

    public static void addActiveOrder(long orderId) {
        // Read, change and write back; adding an id that is already there leaves the stored set as
        // it was.
        Set<String> ids = set(ACTIVE);
        ids.add(String.valueOf(orderId));
        putSet(ACTIVE, ids);
    }

    public static void removeActiveOrder(long orderId) {
        Set<String> ids = set(ACTIVE);
        ids.remove(String.valueOf(orderId));
        putSet(ACTIVE, ids);
    }

    /**
     * Hides the order from this device.
     */
    public static void markIgnored(String orderId, String guid) {
        Set<String> ids = set(IGNORED);
        ids.add(orderId);
        putSet(IGNORED, ids);
        // The company is stored apart from the set so that removeGroup can find which hidden
        // orders belong to a company.
        prefs().edit().putString(IGNORED + "/" + orderId, guid).apply();
    }

    public static Set<String> getIgnoredOrderIds() {
        return set(IGNORED);
    }

    /**
     * Shows a hidden order again.
     */
    public static void remove(Long orderId) {
        restoreOrder(orderId);
    }

    /**
     * Removing an id that is not hidden leaves the set unchanged and removes a key that does not
     * exist.
     */
    public static void restoreOrder(long orderId) {
        Set<String> ids = set(IGNORED);
        ids.remove(String.valueOf(orderId));
        putSet(IGNORED, ids);
        prefs().edit().remove(IGNORED + "/" + orderId).apply();
    }

    /**
     * Forgets the notices shown for the order.
     */
    public static void removeOrder(long orderId) {
        String id = String.valueOf(orderId);
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            // The slashes on both sides stop partial matches: for id 12, "g/12/rated" is removed
            // but "g/123/rated" and "tip/12" are not.
            if (key.contains("/" + id + "/")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Forgets everything about the order: notices, tips, following and hiding.
     */
    public static void removeOrderData(String orderId) {
        // Throws NumberFormatException when the id is not a whole number, before anything is
        // removed.
        long id = Long.parseLong(orderId);
        removeOrder(id);
        removeActiveOrder(id);
        restoreOrder(id);
        // Tips are keyed as "tip/orderId" with no trailing slash, so removeOrder does not match
        // them and they are removed here.
        prefs().edit().remove("tip/" + orderId).apply();
    }

    public static void clearAll() {
        prefs().edit().clear().apply();
    }

    /**
     * Forgets the notices shown for the company's orders.
     */
    public static void clearGroup(String guid) {
        // Only keys that start with the company go, so tips, serials, the id sets and
        // "ignored/orderId" entries stay.
        removeKeys(guid + "/");
    }

    /**
     * Forgets the company's notices and shows its hidden orders again.
     */
    public static void removeGroup(String guid) {
        clearGroup(guid);
        // set() returns a copy, so restoreOrder can rewrite the stored set while this loop runs;
        // an id that is not a number makes parseLong throw partway through.
        for (String orderId : set(IGNORED)) {
            if (guid.equals(prefs().getString(IGNORED + "/" + orderId, null))) {
                restoreOrder(Long.parseLong(orderId));
            }
        }
    }

    public static boolean hasMarks(String guid) {
        // Returns at the first matching key; an empty file or an unknown company gives false.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(guid + "/")) {
                return true;
            }
        }
        return false;
    }

    public static void saveSerial(String serial, String orderId, String guid) {
        // The serial is the key and "guid/orderId" is the value, but containsSerial checks only
        // the key.
        prefs().edit().putString("serial/" + serial, guid + "/" + orderId).apply();
    }

    public static boolean containsSerial(String serial) {
        return prefs().contains("serial/" + serial);
    }

    public static void removeSerial(String serial) {
        prefs().edit().remove("serial/" + serial).apply();
    }

    /**
     * The tag of the hotspot the last order was placed at.
     */
    public static void saveTag(String tag) {
        prefs().edit().putString("tag", tag).apply();
    }

    /**
     * The client's note on the order, or null.
     */
    public static String getNote(String orderId, String guid) {
        return prefs().getString(key(orderId, guid, "note"), null);
    }

    public static long getTimestamp(String orderId, String guid) {
        // Gives 0 when no timestamp was stored.
        return prefs().getLong(key(orderId, guid, "timestamp"), 0L);
    }

    public static void setTimestamp(String orderId, String guid, long timestamp) {
        prefs().edit().putLong(key(orderId, guid, "timestamp"), timestamp).apply();
    }

    /**
     * Tips are kept per order only; the company does not matter.
     */
    public static double getTipAmount(String orderId, String guid) {
        // The guid parameter is unused. The default is 0 when no tip was stored.
        return prefs().getFloat("tip/" + orderId, 0f);
    }

    public static void setTipAmount(String orderId, double amount) {
        // Stored as a float, so the amount read back may differ slightly from the double passed
        // in.
        prefs().edit().putFloat("tip/" + orderId, (float) amount).apply();
    }

    public static void setMapNotified(String orderId, String guid, boolean notified) {
        // Unlike mark(), this stores the given value, so false can be written back.
        prefs().edit().putBoolean(key(orderId, guid, "map_notified"), notified).apply();
    }

    public static void setArrivalShown(String orderId, String guid) {
        mark(orderId, guid, "arrival_shown");
    }

    public static void setFeedbackShown(String orderId, String guid) {
        mark(orderId, guid, "feedback_shown");
    }

    public static void setPaymentShown(String orderId, String guid) {
        mark(orderId, guid, "payment_shown");
    }

    public static void setCancelShown(String orderId, String guid) {
        mark(orderId, guid, "cancel_shown");
    }

    public static void setTipsShown(String orderId, String guid) {
        mark(orderId, guid, "tips_shown");
    }

    public static void setRated(String orderId, String guid) {
        mark(orderId, guid, "rated");
    }

    public static boolean isPriceChangeShown(String orderId, String guid) {
        return isMarked(orderId, guid, "price_change_shown");
    }

    /**
     * Set once the client has told the driver that they are coming out.
     */
    public static boolean isClientComing(String orderId, String guid) {
        return isMarked(orderId, guid, "client_coming");
    }

    public static void setClientComing(String orderId, String guid) {
        mark(orderId, guid, "client_coming");
    }

    public static boolean isDriverCalled(String orderId, String guid) {
        return isMarked(orderId, guid, "driver_called");
    }

    public static void setDriverCalled(String orderId, String guid) {
        mark(orderId, guid, "driver_called");
    }

    public static boolean isWaitingNotified(String orderId, String guid) {
        return isMarked(orderId, guid, "waiting_notified");
    }

    public static void setWaitingNotified(String orderId, String guid) {
        mark(orderId, guid, "waiting_notified");
    }

    public static boolean isCancelNotified(String orderId, String guid) {
        return isMarked(orderId, guid, "cancel_notified");
    }

    public static void setCancelNotified(String orderId, String guid) {
        mark(orderId, guid, "cancel_notified");
    }

    public static boolean isFinishNotified(String orderId, String guid) {
        return isMarked(orderId, guid, "finish_notified");
    }

    public static void setFinishNotified(String orderId, String guid) {
        mark(orderId, guid, "finish_notified");
    }
}
