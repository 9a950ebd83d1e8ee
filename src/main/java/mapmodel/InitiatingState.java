package mapmodel;

/**
 * Whether the map is being set up for the first time or again.
 */
public enum InitiatingState {
    FIRST_INITIATING, AFTER_FIRST_INITIATING
}
