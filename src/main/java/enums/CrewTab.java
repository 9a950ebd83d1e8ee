package enums;

/**
 * The tabs of the crew list in the order screen.
 */
public enum CrewTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
