package mapdata;

import java.util.LinkedList;

import crewdata.AnimatedPosition;
import geo.GeoPoint2;
import geo.MapObjectDescriptor;

/**
 * A line on the map: an order route or a crew track. The server's track also carries the crew's
 * timed positions along it. Balanced points are the same line resampled for smooth animation.
 */
public class Route extends MapObjectDescriptor {
    private static final float DEFAULT_WIDTH = 8f;
    private static final int DEFAULT_COLOR = 0xFF1565C0;

    private GeoPoint2[] points;
    private GeoPoint2[] balancedPoints;
    private int color;
    private float width = DEFAULT_WIDTH;
    private boolean highlighted;

    /** The id is the kind of line the map views draw it as: -104 the route, -106 and -107 tracks. */
    public Route(GeoPoint2[] points, int id) {
        this.points = points;
        this.color = DEFAULT_COLOR;
        setId(id);
    }

    public GeoPoint2[] getPoints() {
        return points;
    }

    public GeoPoint2[] getBalancedPoints() {
        return balancedPoints;
    }

    public void setBalancedPoints(GeoPoint2[] balancedPoints) {
        this.balancedPoints = balancedPoints;
    }

    /**
     * The crew's timed positions along the track, in order.
     */
    @Override
    public LinkedList<AnimatedPosition> getPositions() {
        return new LinkedList<>(super.getPositions());
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return width;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * A highlighted route is drawn as an animated track.
     */
    public boolean isAnimated() {
        return highlighted;
    }
}
