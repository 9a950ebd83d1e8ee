package geo;

/**
 * A place shown to the user under a title.
 */
public interface NamedPlace {

    String getTitle();
}
