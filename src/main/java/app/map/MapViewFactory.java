package app.map;

/**
 * Map for the order history detail, made and set up as for the order track screens.
 */
public class MapViewFactory extends MapFactory {
}
