package model;

/**
 * A point of the order route picked from the menu, with its route index: the departure is 0 and
 * the destination is always the last point.
 */
public enum AddressPoint {
    DEPARTURE(0),
    DESTINATION(-1);

    private final int stopIndex;

    AddressPoint(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }
}
