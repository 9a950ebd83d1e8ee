/*
 * Exposes the company's customization options as static accessors over the shared
 * CustomizationManager instance. Boolean options go through flag(), numbers through getInt and the
 * hidden group ids through getString, each keyed by a fixed string. The class keeps no state and
 * caches nothing, so each call reads the manager afresh and no call order is required.
 */
package flags;

import branding.CustomizationManager;

/**
 * What the company lets riders do, from its customization options. Each flag reads the option
 * named after it in snake case (isCallDriverEnabled reads "call_driver_enabled"); an option the
 * company did not send counts as off (or 0).
 */
public class AppFlags {

    /**
     * Every boolean accessor below funnels through here, and the key string is passed on
     * unchanged. Renaming a method therefore leaves the option it reads untouched, while a
     * mistyped key reads a different option.
     */
    private static boolean flag(String key) {
        return CustomizationManager.getInstance().getBoolean(key);
    }

    /**
     * Numeric options come straight from getInt with no bounds or default applied here, so callers
     * must cope with zero or negative values themselves.
     */
    public static int getFeedbackMaxLength() {
        return CustomizationManager.getInstance().getInt("feedback_max_length");
    }

    /** Ids of the crew types hidden from the rider, comma separated. */
    public static String getHiddenCrewGroupIds() {
        // Returned as one string and not parsed here; splitting it into ids is left to the caller.
        return CustomizationManager.getInstance().getString("hidden_crew_group_ids");
    }

    public static int getMaxActiveOrders() {
        return CustomizationManager.getInstance().getInt("max_active_orders");
    }

    /**
     * No clamping happens here: a value of 0 is passed through as is, and this class does not
     * decide what it means for the stop count.
     */
    public static int getMaxStops() {
        return CustomizationManager.getInstance().getInt("max_stops");
    }

    /**
     * Both pre-order limits are plain ints with no unit conversion here. Any check against dates
     * or times is done by the caller.
     */
    public static int getPreOrderMaxDays() {
        return CustomizationManager.getInstance().getInt("pre_order_max_days");
    }

    public static int getPreOrderMinMinutes() {
        return CustomizationManager.getInstance().getInt("pre_order_min_minutes");
    }

    public static boolean isAddressEditAllowed() {
        return flag("address_edit_allowed");
    }

    public static boolean isAddressHistoryEnabled() {
        return flag("address_history_enabled");
    }

    public static boolean isAddressValidationRequired() {
        return flag("address_validation_required");
    }

    public static boolean isAddressWithoutCoordinatesAllowed() {
        return flag("address_without_coordinates_allowed");
    }

    public static boolean isArrivalSaveEnabled() {
        return flag("arrival_save_enabled");
    }

    public static boolean isArrivalWithoutCoordinatesAllowed() {
        return flag("arrival_without_coordinates_allowed");
    }

    public static boolean isAutoSaveEnabled() {
        return flag("auto_save_enabled");
    }

    /**
     * The payment options (bonus, card, cash, cashless, custom) are separate keys read
     * independently. Nothing here requires any of them to be on or combines them.
     */
    public static boolean isBonusPaymentEnabled() {
        return flag("bonus_payment_enabled");
    }

    public static boolean isCallDriverEnabled() {
        return flag("call_driver_enabled");
    }

    public static boolean isCallbackEnabled() {
        return flag("callback_enabled");
    }

    public static boolean isCancelReasonEnabled() {
        return flag("cancel_reason_enabled");
    }

    public static boolean isCarArrivalNotificationEnabled() {
        return flag("car_arrival_notification_enabled");
    }

    public static boolean isCardPaymentEnabled() {
        return flag("card_payment_enabled");
    }

    public static boolean isCashPaymentEnabled() {
        return flag("cash_payment_enabled");
    }

    public static boolean isCashlessPaymentEnabled() {
        return flag("cashless_payment_enabled");
    }

    public static boolean isCommentEnabled() {
        return flag("comment_enabled");
    }

    public static boolean isCrewTypeSelectionEnabled() {
        return flag("crew_type_selection_enabled");
    }

    public static boolean isCustomPaymentEnabled() {
        return flag("custom_payment_enabled");
    }

    public static boolean isCustomStatusListUsed() {
        return flag("custom_status_list_used");
    }

    public static boolean isDriverRatingEnabled() {
        return flag("driver_rating_enabled");
    }

    public static boolean isDualOrderEnabled() {
        return flag("dual_order_enabled");
    }

    /**
     * dual_order_enabled and dual_order_switch_enabled are separate keys, so either can be on
     * while the other is off.
     */
    public static boolean isDualOrderSwitchEnabled() {
        return flag("dual_order_switch_enabled");
    }

    public static boolean isEmptyAddressAllowed() {
        return flag("empty_address_allowed");
    }

    public static boolean isFlightNumberEnabled() {
        return flag("flight_number_enabled");
    }

    public static boolean isMultiOrderEnabled() {
        return flag("multi_order_enabled");
    }

    /** The company's multi_order_enabled, as isMultiOrderEnabled reads it. */
    public static boolean isMultipleOrdersEnabled() {
        // Delegates rather than reading its own key, so the two methods read the same option and
        // the key needs changing only in isMultiOrderEnabled.
        return isMultiOrderEnabled();
    }

    public static boolean isOptionsScreenEnabled() {
        return flag("options_screen_enabled");
    }

    public static boolean isOrderEditingEnabled() {
        return flag("order_editing_enabled");
    }

    public static boolean isOrderEnabled() {
        return flag("order_enabled");
    }

    public static boolean isOrderForOtherHidden() {
        return flag("order_for_other_hidden");
    }

    public static boolean isOrderRepeatEnabled() {
        return flag("order_repeat_enabled");
    }

    public static boolean isOrderSharingEnabled() {
        return flag("order_sharing_enabled");
    }

    public static boolean isOrderTrackingEnabled() {
        return flag("order_tracking_enabled");
    }

    public static boolean isPassengerCountEnabled() {
        return flag("passenger_count_enabled");
    }

    public static boolean isPreOrderEnabled() {
        return flag("pre_order_enabled");
    }

    public static boolean isPriceEditingEnabled() {
        return flag("price_editing_enabled");
    }

    public static boolean isPromoCodeEnabled() {
        return flag("promo_code_enabled");
    }

    public static boolean isReturnTripEnabled() {
        return flag("return_trip_enabled");
    }

    public static boolean isRouteShown() {
        return flag("route_shown");
    }

    public static boolean isSaveAllowed() {
        return flag("save_allowed");
    }

    public static boolean isSmsInformEnabled() {
        return flag("sms_inform_enabled");
    }

    public static boolean isStopEditAllowed() {
        return flag("stop_edit_allowed");
    }

    public static boolean isStrictAddressCheck() {
        return flag("strict_address_check");
    }

    public static boolean isTipsEnabled() {
        return flag("tips_enabled");
    }

    /**
     * typed_address_allowed and typed_arrival_allowed are separate keys, as are the two
     * without_coordinates options, so the address and arrival settings can differ.
     */
    public static boolean isTypedAddressAllowed() {
        return flag("typed_address_allowed");
    }

    public static boolean isTypedArrivalAllowed() {
        return flag("typed_arrival_allowed");
    }

    public static boolean isWaitingTimeShown() {
        return flag("waiting_time_shown");
    }
}
