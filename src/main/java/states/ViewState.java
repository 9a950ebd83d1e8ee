package states;

/**
 * The screen a payment options list is shown on.
 */
public enum ViewState {
    MAIN_SCREEN, FINISH_ORDER_SCREEN
}
