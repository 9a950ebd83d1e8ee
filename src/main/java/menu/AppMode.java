package menu;

/**
 * The main menu's mode: the fast one-screen order, the steps of the full order flow, or special
 * transport.
 */
public enum AppMode {
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_FAST_MODE,
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_SPECIAL_TRANSPORT_MODE
}
