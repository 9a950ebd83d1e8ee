package mapdata;

import java.util.LinkedList;

import crewdata.AnimatedPosition;
import geo.MapPoint;
import geo.MapObjectDescriptor;

/**
 * A line on the map: an order route or a crew track. The server's track also carries the crew's
 * timed positions along it. Balanced points are the same line resampled for smooth animation.
 */
public class Route extends MapObjectDescriptor {
    private static final float DEFAULT_WIDTH = 8f;
    private static final int DEFAULT_COLOR = 0xFF1565C0;

    private MapPoint[] points;
    private MapPoint[] balancedPoints;
    private int color;
    private float width = DEFAULT_WIDTH;
    private boolean highlighted;

    /** The id is the kind of line the map views draw it as: -104 the route, -106 and -107 tracks. */
    public Route(MapPoint[] points, int id) {
        this.points = points;
        this.color = DEFAULT_COLOR;
        setId(id);
    }

    public MapPoint[] getPoints() {
        return points;
    }

    public MapPoint[] getBalancedPoints() {
        return balancedPoints;
    }

    public void setBalancedPoints(MapPoint[] balancedPoints) {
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
