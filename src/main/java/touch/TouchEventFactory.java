package touch;

import menustate.ScreenState;

/**
 * Says which parts of the main menu a drag reveals, by the screen shown and whether an order is
 * active. isExpanded fades in the whole menu content; showAdditional only the additional buttons
 * group of a new order.
 */
public final class TouchEventFactory {

    /**
     * With an active order, only its plain order view (nothing selected) expands; while its
     * addresses or options are being edited the drag reveals nothing more.
     */
    public static TouchEventData forActiveOrder(ScreenState state) {
        TouchEventData data = new TouchEventData();
        data.isExpanded = state == ScreenState.NOTHING_SELECTED;
        return data;
    }

    /**
     * For a new order the pre-screen expands whole, and the special transport choice shows the
     * additional buttons group.
     */
    public static TouchEventData forNewOrder(ScreenState state) {
        TouchEventData data = new TouchEventData();
        data.isExpanded = state == ScreenState.PRE_SCREEN;
        data.showAdditional = state == ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
        return data;
    }
}
