package mapdata;

/**
 * What a map shows: which markers, routes and camera moves apply.
 */
public enum MapMode {
    RIPPLE_ANIMATION,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    MAIN_SCREEN_CREWS,
    PRE_SCREEN_CREWS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    WORK_ADDRESS_WITH_ASSIGNED_TECH,
    DRIVER_LOCATION,
    CHAT,
    /** A created order's addresses are being edited. */
    ORDER_EDIT,
    ORDERS_HISTORY,
    ORDERS_HISTORY_DETAIL,
    SPECIAL_TRANSPORT_HISTORY
}
