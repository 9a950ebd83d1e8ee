package drag;

/**
 * Hears a draggable panel: the drag started, or the panel settled expanded or collapsed.
 */
public interface DragListener {
    void onCollapsed();

    void onExpanded();

    void onDragStarted();
}
