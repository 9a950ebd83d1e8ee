package drag;

/**
 * Makes the empty state that a drag gesture fills with its views and event.
 */
public final class DragTouchStateFactory {

    public static DragTouchState create() {
        return new DragTouchState();
    }
}
