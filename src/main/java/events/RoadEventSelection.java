package events;

/**
 * The road event type the user picked on the map.
 */
public class RoadEventSelection {

    private final int typeId;

    public RoadEventSelection(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }
}
