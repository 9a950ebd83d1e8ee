package mapmodel;

/**
 * The crew list whose crews the map shows.
 */
public enum CrewListTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
