/*
 * Collects analytics events in memory for one shared instance. logEvent is the single path: it
 * merges the current user properties with the event's params, writes the line to Logcat and
 * appends it to one of two pending lists, picking the Google Pay list by the event name. The
 * property setters change only the shared Bundle, so they affect events logged after them. The
 * flush methods only empty the lists, and most named methods wrap logEvent with an empty or small
 * params Bundle.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's analytics: every event is written to Logcat at once and kept, with the user
 * properties in force, in a pending list until it is flushed. Named methods are events of their
 * own name; setters change the properties sent with later events.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Created lazily by getInstance and not reassigned anywhere in this class.
     */
    private static Analytics instance;

    /**
     * Attached to every event. Setters overwrite single keys; clearParams removes them all.
     */
    private final Bundle userProperties = new Bundle();
    private final List<String> pendingEvents = new ArrayList<>();
    private final List<String> pendingGpayEvents = new ArrayList<>();
    /**
     * Counter behind the order_count property; clearParams does not reset it.
     */
    private int orderCount;

    public static Analytics getInstance() {
        // The outer test skips locking once the instance exists. The inner test keeps two threads
        // that both saw null from creating two instances.
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    public void init() {
        // Marks the user as not authorized, so events logged before any other setter carry
        // authorized=false.
        setAnonymousUser();
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Copying first keeps the stored properties unchanged by the event; putAll then lets a
        // param override a property with the same key.
        Bundle event = new Bundle(userProperties);
        event.putAll(params);
        String line = name + " " + event;
        // The line is built once, so Logcat and the list hold the same text.
        // "log_google_pay_order" contains "google_pay" and goes to pendingGpayEvents; "rating"
        // goes to pendingEvents.
        Log.d(TAG, line);
        (name.contains("gpay") || name.contains("google_pay") ? pendingGpayEvents : pendingEvents).add(line);
    }

    public void trackScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        Bundle event = new Bundle(params);
        // These keys are put after the copy, so they win over params of the same name.
        // screen_class is the simple class name, e.g. MainActivity for a class of that name.
        event.putString("screen_name", screenName);
        event.putString("screen_class", screenClass.getSimpleName());
        logEvent("screen_view", event);
    }

    public void trackScreen() {
        // Logs a screen_view with only the user properties, without a screen name or class.
        logEvent("screen_view", new Bundle());
    }

    public synchronized void flushEvents() {
        // Only empties the list; its lines are not written anywhere else.
        pendingEvents.clear();
    }

    public synchronized void flushGpayEvents() {
        pendingGpayEvents.clear();
    }

    public synchronized void sendPendingEvents() {
        // Empties both lists in turn under one lock; the nested synchronized calls re-enter the
        // lock this method already holds.
        flushEvents();
        flushGpayEvents();
    }

    public synchronized void clearParams() {
        // Also drops authorized, so later events have no authorized key until a setter puts it
        // back.
        userProperties.clear();
    }

    public synchronized void setAnonymousUser() {
        userProperties.putBoolean("authorized", false);
    }

    public synchronized void setAuthorizedUser() {
        userProperties.putBoolean("authorized", true);
    }

    public synchronized void incrementOrderCount() {
        // Pre-increment, so the first call puts 1. After two calls and a clearParams, the next
        // call puts 3.
        userProperties.putInt("order_count", ++orderCount);
    }

    public synchronized void setCardCount(int count) {
        // Overwrites the previous count rather than adding to it.
        userProperties.putInt("card_count", count);
    }

    public synchronized void setTariffChanged(boolean changed) {
        userProperties.putBoolean("tariff_changed", changed);
    }

    public synchronized void setCrewSelectionSource(String source) {
        userProperties.putString("crew_selection_source", source);
    }

    public synchronized void setCrewConfirmSource(String source) {
        userProperties.putString("crew_confirm_source", source);
    }

    /**
     * city and company travel as params of a single company event.
     */
    public void trackCompany(String city, String company) {
        Bundle params = new Bundle();
        params.putString("city", city);
        params.putString("company", company);
        logEvent("company", params);
    }

    public void trackRateDialogAction(String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        logEvent("rate_dialog_action", params);
    }

    public void logRating(int rating) {
        Bundle params = new Bundle();
        // The rating is logged as given; no range is checked here.
        params.putInt("rating", rating);
        logEvent("rating", params);
    }

    public void logPurchase(double sum) {
        Bundle params = new Bundle();
        params.putDouble("sum", sum);
        logEvent("purchase", params);
    }

    public void logPaymentAmount(double amount) {
        Bundle params = new Bundle();
        params.putDouble("amount", amount);
        logEvent("payment_amount", params);
    }

    /**
     * From here on, each method logs an event named after itself in snake case with an empty
     * params Bundle, so the event carries only the user properties.
     */
    public void initInstallTracking() {
        logEvent("init_install_tracking", new Bundle());
    }

    public void initPushTracking() {
        logEvent("init_push_tracking", new Bundle());
    }

    public void initScreenTracking() {
        logEvent("init_screen_tracking", new Bundle());
    }

    public void initSessionTracking() {
        logEvent("init_session_tracking", new Bundle());
    }

    public void initUserTracking() {
        logEvent("init_user_tracking", new Bundle());
    }

    public void logActionClick() {
        logEvent("log_action_click", new Bundle());
    }

    public void logAddressesDone() {
        logEvent("log_addresses_done", new Bundle());
    }

    public void logAddressesEdited() {
        logEvent("log_addresses_edited", new Bundle());
    }

    public void logArrivalSearchOpened() {
        logEvent("log_arrival_search_opened", new Bundle());
    }

    public void logBlackListAdded() {
        logEvent("log_black_list_added", new Bundle());
    }

    public void logCompanyClick() {
        logEvent("log_company_click", new Bundle());
    }

    public void logCrewSelected() {
        logEvent("log_crew_selected", new Bundle());
    }

    public void logCrewTypeSelected() {
        logEvent("log_crew_type_selected", new Bundle());
    }

    public void logFavoriteAdded() {
        logEvent("log_favorite_added", new Bundle());
    }

    public void logFavoriteAddressesClick() {
        logEvent("log_favorite_addresses_click", new Bundle());
    }

    public void logFavouriteAdded() {
        logEvent("log_favourite_added", new Bundle());
    }

    public void logFramePartnerCrew() {
        logEvent("log_frame_partner_crew", new Bundle());
    }

    /**
     * The name contains "google_pay", so this event lands in pendingGpayEvents and is cleared by
     * flushGpayEvents, not flushEvents.
     */
    public void logGooglePayOrder() {
        logEvent("log_google_pay_order", new Bundle());
    }

    public void logGuidesShown() {
        logEvent("log_guides_shown", new Bundle());
    }

    public void logMarkedAddressSelected() {
        logEvent("log_marked_address_selected", new Bundle());
    }

    public void logMenuItemClick() {
        logEvent("log_menu_item_click", new Bundle());
    }

    public void logNewsClick() {
        logEvent("log_news_click", new Bundle());
    }

    public void logOrderCreated() {
        logEvent("log_order_created", new Bundle());
    }

    public void logOrderFinished() {
        logEvent("log_order_finished", new Bundle());
    }

    public void logPartnerCrew() {
        logEvent("log_partner_crew", new Bundle());
    }

    public void logPartnerSelected() {
        logEvent("log_partner_selected", new Bundle());
    }

    public void logPaymentOptionsClick() {
        logEvent("log_payment_options_click", new Bundle());
    }

    public void logPromoCodeOrder() {
        logEvent("log_promo_code_order", new Bundle());
    }

    public void logSharingClick() {
        logEvent("log_sharing_click", new Bundle());
    }

    public void logStartupFinished() {
        logEvent("log_startup_finished", new Bundle());
    }

    public void logStatusChanged() {
        logEvent("log_status_changed", new Bundle());
    }

    public void logStopAddedFromTrack() {
        logEvent("log_stop_added_from_track", new Bundle());
    }

    public void logStopRemoved() {
        logEvent("log_stop_removed", new Bundle());
    }

    public void logTariffsClick() {
        logEvent("log_tariffs_click", new Bundle());
    }

    public void logTrackListOpened() {
        logEvent("log_track_list_opened", new Bundle());
    }

    public void logTrackOpened() {
        logEvent("log_track_opened", new Bundle());
    }

    public void logTripCompleted() {
        logEvent("log_trip_completed", new Bundle());
    }

    public void onAutoSearchStarted() {
        logEvent("on_auto_search_started", new Bundle());
    }

    public void onFavoriteSaved() {
        logEvent("on_favorite_saved", new Bundle());
    }

    public void onFavoritesTabOpened() {
        logEvent("on_favorites_tab_opened", new Bundle());
    }

    public void onMapSearchStarted() {
        logEvent("on_map_search_started", new Bundle());
    }

    public void onMapTabOpened() {
        logEvent("on_map_tab_opened", new Bundle());
    }

    public void reportAccelerate() {
        logEvent("report_accelerate", new Bundle());
    }

    public void reportAccountProperties() {
        logEvent("report_account_properties", new Bundle());
    }

    public void reportAppearanceProperties() {
        logEvent("report_appearance_properties", new Bundle());
    }

    public void reportCrewAtPlace() {
        logEvent("report_crew_at_place", new Bundle());
    }

    public void reportDeviceProperties() {
        logEvent("report_device_properties", new Bundle());
    }

    public void reportLocationProperties() {
        logEvent("report_location_properties", new Bundle());
    }

    public void reportOrderCancel() {
        logEvent("report_order_cancel", new Bundle());
    }

    public void reportOrderProperties() {
        logEvent("report_order_properties", new Bundle());
    }

    public void reportPaymentProperties() {
        logEvent("report_payment_properties", new Bundle());
    }

    public void sendPreScreenTemplateEvent() {
        logEvent("send_pre_screen_template_event", new Bundle());
    }

    public void sendTrackListClosedEvent() {
        logEvent("send_track_list_closed_event", new Bundle());
    }

    public void sendTrackMoved() {
        logEvent("send_track_moved", new Bundle());
    }

    public void sendTrackUpdated() {
        logEvent("send_track_updated", new Bundle());
    }

    /**
     * Only logs the event; no session state is kept in this class.
     */
    public void startTrackingSession() {
        logEvent("start_tracking_session", new Bundle());
    }

    public void stopTrackingSession() {
        logEvent("stop_tracking_session", new Bundle());
    }

    public void trackOrderCancelled() {
        logEvent("track_order_cancelled", new Bundle());
    }

    public void trackOrderCompleted() {
        logEvent("track_order_completed", new Bundle());
    }

    public void trackPaymentOptionsShown() {
        logEvent("track_payment_options_shown", new Bundle());
    }

    public void trackPaymentSuccess() {
        logEvent("track_payment_success", new Bundle());
    }

    public void trackSharingOpened() {
        logEvent("track_sharing_opened", new Bundle());
    }

    /**
     * Only logs an event with the current properties attached; it changes no property itself.
     */
    public void updateUserProperties() {
        logEvent("update_user_properties", new Bundle());
    }
}
