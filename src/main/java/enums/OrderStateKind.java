package enums;

/**
 * What the order panel shows while no crew is confirmed: the client picks a crew, or the server
 * searches for one, or a created order is being updated.
 */
public enum OrderStateKind {
    SELECTING_AVAILABLE_CREW, ORDER_AUTO_SEARCH, UPDATING_CREATED_ORDER_STATE
}
