package topbar;

/**
 * Background of the top bar and of its back button: a white plate, no plate over the content, or
 * one of the accent colours.
 */
public enum BarBackgroundType {
    WHITE,
    CLEAR,
    ACCENT,
    DARK_TRANSPARENT,
    SECONDARY_ACCENT
}
