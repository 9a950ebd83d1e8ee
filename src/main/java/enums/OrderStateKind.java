package enums;

/**
 * What the order panel shows while no crew is confirmed: the client picks a crew, or the server
 * searches for one.
 */
public enum OrderStateKind {
    SELECTING_AVAILABLE_CREW, ORDER_AUTO_SEARCH
}
