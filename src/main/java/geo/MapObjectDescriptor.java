package geo;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import address.Address;
import address.Address2;
import crewdata.AnimatedPosition;
import ru.zenrenix.taxophone.R;

/**
 * What a map view needs to draw one object. Positive ids are crews; negative ids mark service
 * objects: -100 departure pin, -101 arrival pin, -102 static marker (the user's location), -103
 * route point, -104, -106 and -107 routes, -105 road events. A crew marker moves through its queue
 * of key points; currentPosition is the point being animated to and pendingPosition the rest of an
 * interrupted move.
 */
public class MapObjectDescriptor {

    private static final int DEPARTURE_ID = -100;
    private static final int ARRIVAL_ID = -101;
    private static final int STATIC_ID = -102;
    private static final int ROUTE_POINT_ID = -103;

    private Integer id;
    private LatLng position;
    private Object markerData;
    private boolean enabled = true;
    private int layoutId = R.layout.layout_available_crew_marker_view;
    private transient List<ImageView> views;
    private int crewTypeId;
    private int markerIndex;
    private int state;
    private int markerStyle;
    private boolean selected;
    private boolean showHint;
    private Queue<AnimatedPosition> positions = new LinkedList<>();
    private AnimatedPosition currentPosition;
    private AnimatedPosition pendingPosition;
    private boolean animationCanceled;
    private int logLevel;
    private String title;
    private String description;
    private int roadEventId;
    private Date startDate;
    private Date endDate;

    public MapObjectDescriptor() {
    }

    /** The marker of the user's own location. */
    public MapObjectDescriptor(Location location) {
        this.id = STATIC_ID;
        this.markerData = location;
        this.position = new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** The departure or arrival pin of an address. */
    public MapObjectDescriptor(Address address, boolean departure) {
        this.id = departure ? DEPARTURE_ID : ARRIVAL_ID;
        this.markerData = address;
        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public MapObjectDescriptor(Address2 address, boolean departure) {
        this.id = departure ? DEPARTURE_ID : ARRIVAL_ID;
        this.markerData = address;
        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    /** A numbered point of the route; index 0 is the departure. */
    public MapObjectDescriptor(Address2 address, int index, boolean showHint) {
        this.id = ROUTE_POINT_ID;
        this.markerIndex = index;
        this.showHint = showHint;
        this.markerData = address;
        if (address != null) {
            this.position = new LatLng(address.getLatitude(), address.getLongitude());
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The address or location the marker stands for; null for crews and road events. */
    public Object getMarkerData() {
        return markerData;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLayoutResource() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public List<ImageView> getImageViews() {
        return views;
    }

    public void setViews(List<ImageView> views) {
        this.views = views;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /** Keeps the marker index the icon is drawn with and returns it. */
    public int adjustMarkerIndex(int markerIndex) {
        this.markerIndex = markerIndex;
        return markerIndex;
    }

    /** The marker index of the crew's icon, or the given one when none was set. */
    public int getCrewTypeId(int defaultIndex) {
        return markerIndex > 0 ? markerIndex : defaultIndex;
    }

    public int getMarkerIconId(int defaultIndex) {
        return getCrewTypeId(defaultIndex);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setMarkerStyle(int markerStyle) {
        this.markerStyle = markerStyle;
    }

    public int getMarkerKind() {
        return markerStyle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Everything but routes is drawn as a marker. */
    public boolean isMarker() {
        return !(id != null && (id == -104 || id == -106 || id == -107));
    }

    public boolean isStatic() {
        return id != null && id == STATIC_ID;
    }

    /** A marker without key points stays where its position puts it. */
    public boolean hasFixedPosition() {
        return positions == null || positions.isEmpty();
    }

    public boolean isDynamic() {
        return hasFixedPosition();
    }

    public Queue<AnimatedPosition> getPositions() {
        return positions;
    }

    public void setPositions(Queue<AnimatedPosition> positions) {
        this.positions = positions != null ? positions : new LinkedList<>();
    }

    public AnimatedPosition getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(AnimatedPosition currentPosition) {
        this.currentPosition = currentPosition;
    }

    public AnimatedPosition getPendingPosition() {
        return pendingPosition;
    }

    public void setPendingPosition(AnimatedPosition pendingPosition) {
        this.pendingPosition = pendingPosition;
    }

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    /** 1 makes the map view log each animation step of this marker. */
    public int getLogLevel() {
        return logLevel;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRoadEventId(int roadEventId) {
        this.roadEventId = roadEventId;
    }

    /** The period a road event marker is shown in; null ends are open. */
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
