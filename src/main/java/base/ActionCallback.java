package base;

/**
 * A single action without arguments, such as the top bar's back button handing the press to the
 * screen.
 */
public interface ActionCallback {
    void call();
}
