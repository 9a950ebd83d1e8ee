package topbar;

/**
 * Background of the top bar and of its back button: a white plate or no plate over the content.
 */
public enum BarBackgroundType {
    WHITE,
    CLEAR
}
