package topbar;

/**
 * A panel asks for the top bar over it to take this background.
 */
public class BarBackgroundEvent {

    private final BarBackgroundType type;

    public BarBackgroundEvent(BarBackgroundType type) {
        this.type = type;
    }

    public BarBackgroundType getType() {
        return type;
    }
}
