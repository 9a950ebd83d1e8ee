/*
 * Builds MapObjectDescriptor markers for crews, addresses, routes and road events, attaching the
 * ImageView lists that carry their icons. A crew's icon comes from a marker index.
 * resolveCrewIndex looks up the crew's own type in the current CrewGroup. When that type is absent
 * or not allowed for the current client, a fallback index is used instead, taken from the current
 * order's crew type or the default crew type. Selected crews get an extra background image. All
 * methods are static and read shared singletons (client info, order and crew type managers), so
 * their results depend on the current state of those singletons.
 */
package app.map;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import app.clientinfo.ClientInfoRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.order.OrderManager;

import roadevent.RoadEvent;
import events.RoadEventType;

import geo.MapPoint;
import geo.MapObjectDescriptor;
import mapdata.Route;

import crewgroups.CrewGroup;

import crewtypes.CrewTypeManager;

import crewdata.AnimatedPosition;
import crews.Crew;

import mapsettings.MapSettings;

public class CrewMarkerFactory {

    /**
     * Builds the marker's view list. When the crew is selected, a centered background image is
     * added first; then the crew type bitmap for crewIndex, scaled by iconScale, is added. The
     * list replaces the marker's views, and the selected flag is stored on the marker.
     */
    private static void applyCrewIcon(MapObjectDescriptor marker, int crewIndex, boolean selected, float iconScale) {
        List<ImageView> views = new ArrayList<>();
        FrameLayout.LayoutParams layoutParams;
        ImageView imageViewBG;

        if (selected) {
            layoutParams = createIconParams(true);
            imageViewBG = new ImageView(TaxophoneApplication.instance());
            imageViewBG.setLayoutParams(layoutParams);
            imageViewBG.setAdjustViewBounds(true);
            imageViewBG.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_selected_crew_background));
            views.add(imageViewBG);
        }

        Bitmap crewIcon = CrewType.getMarkerIcon(crewIndex);
        layoutParams = createIconParams(false);
        ImageView imageViewIcon = new ImageView(TaxophoneApplication.instance());
        imageViewIcon.setLayoutParams(layoutParams);
        imageViewIcon.setAdjustViewBounds(true);
        imageViewIcon.setScaleType(ImageView.ScaleType.CENTER);
        imageViewIcon.setImageBitmap(BitmapUtils.scaleBitmap(crewIcon, iconScale));
        views.add(imageViewIcon);

        marker.setSelected(selected);
        marker.setViews(views);
    }

    /**
     * Sets a single road event icon as the marker's views. If the event, the marker or the event
     * type is null, or no icon exists for the type code, the marker is left unchanged.
     */
    private static void applyCrewBitmap(MapObjectDescriptor marker, RoadEvent roadEvent) {
        if (roadEvent == null || marker == null || roadEvent.getType() == null) return;
        List<ImageView> views = new ArrayList<>();
        Bitmap eventBitmap = RoadEventType.getIcon(roadEvent.getType().getCode());
        if (eventBitmap != null) {
            ImageView imageViewEventType = new ImageView(TaxophoneApplication.instance());
            imageViewEventType.setLayoutParams(createIconParams(false));
            imageViewEventType.setScaleType(ImageView.ScaleType.CENTER);
            imageViewEventType.setAdjustViewBounds(true);
            imageViewEventType.setImageBitmap(eventBitmap);
            views.add(imageViewEventType);
            marker.setViews(views);
        }
    }

    /**
     * Every crew is marked unselected at the default scale. The fallback index comes from the crew
     * of the current order, and the new item's adjustMarkerIndex has the final say over the
     * resolved index.
     */
    public static ArrayList<MapObjectDescriptor> createCrewMarkers(List<Crew> crews) {
        ArrayList<MapObjectDescriptor> markers = new ArrayList<>();
        for (Crew crew : crews) {
            MapObjectDescriptor item = new MapObjectDescriptor();
            item.setLayoutId(R.layout.layout_available_crew_marker_view);
            item.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            item.setId(crew.getId());
            item.setState(crew.getState());
            item.setCrewTypeId(crew.getCrewTypeId());
            int crewIndex = item.adjustMarkerIndex(resolveCrewIndex(getOrderCrewIndex(), crew));
            applyCrewIcon(item, crewIndex, false, BitmapUtils.getDefaultScale());
            markers.add(item);
        }
        return markers;
    }

    public static ArrayList<MapObjectDescriptor> createCrewMarkersWithSelection(List<Crew> crews, Crew selectedCrew) {
        ArrayList<MapObjectDescriptor> markers = new ArrayList<>();
        // Loops over a copy, so changes to crews during the loop cannot break the iteration. Null
        // entries are skipped, and state is not set here, unlike createCrewMarkers.
        CopyOnWriteArrayList<Crew> safeCrews = new CopyOnWriteArrayList<>(crews);
        for (Crew crew : safeCrews) {
            if (crew == null) {
                continue;
            }
            MapObjectDescriptor item = new MapObjectDescriptor();
            item.setLayoutId(R.layout.layout_available_crew_marker_view);
            item.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            item.setId(crew.getId());
            item.setCrewTypeId(crew.getCrewTypeId());
            // Crews are matched to the selection by id, so a different object with the same id is
            // still shown as selected.
            boolean selected = selectedCrew != null && crew.getId() == selectedCrew.getId();
            int crewIndex = item.adjustMarkerIndex(resolveCrewIndex(getOrderCrewIndex(), crew));
            applyCrewIcon(item, crewIndex, selected, BitmapUtils.getDefaultScale());
            markers.add(item);
        }
        return markers;
    }

    public static MapObjectDescriptor createWorkCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }
        MapObjectDescriptor item = new MapObjectDescriptor();
        item.setLayoutId(R.layout.layout_available_crew_marker_view);
        item.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        // A crew whose id is 0 uses its code, cast to int, as the marker id.
        item.setId(crew.getId() != 0 ? crew.getId() : (int) crew.getCode());
        item.setCrewTypeId(crew.getCrewTypeId());
        // Here the fallback index is fixed at 8 instead of coming from the order, and
        // adjustMarkerIndex is not applied.
        int crewIndex = resolveCrewIndex(8, crew);
        // An icon scale of -1 means no scale was set, so the default is used; any other value,
        // including 0, is passed through as is.
        float scale = crew.getIconScale() != -1 ? crew.getIconScale() : BitmapUtils.getDefaultScale();
        applyCrewIcon(item, crewIndex, false, scale);
        item.setPositions(crew.getPositions());
        return item;
    }

    public static MapObjectDescriptor createCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }
        MapObjectDescriptor item = new MapObjectDescriptor();
        item.setLayoutId(R.layout.layout_available_crew_marker_view);
        item.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        item.setId(crew.getId());
        item.setCrewTypeId(crew.getCrewTypeId());
        // Ignores the crew's own type. The icon follows the current order's crew type, or the
        // default crew type when there is no order or no matching type.
        applyCrewIcon(item, getOrderCrewIndexOrDefault(), false, BitmapUtils.getDefaultScale());
        item.setPositions(crew.getPositions());
        return item;
    }

    /**
     * Crew markers come first, then address markers, each in input order; either list may be null.
     * Unlike createCrewMarkers, the crew fallback index comes from the default crew type rather
     * than the order, and each crew marker also receives the crew's positions.
     */
    public static ArrayList<MapObjectDescriptor> createMarkers(List<Crew> crews, List<IndexedLocation> locations,
                                                               Crew selectedCrew, boolean showHint) {
        ArrayList<MapObjectDescriptor> markers = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                MapObjectDescriptor item = new MapObjectDescriptor();
                item.setLayoutId(R.layout.layout_available_crew_marker_view);
                item.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
                item.setPositions(crew.getPositions());
                item.setId(crew.getId());
                item.setState(crew.getState());
                item.setCrewTypeId(crew.getCrewTypeId());
                boolean selected = selectedCrew != null && crew.getId() == selectedCrew.getId();
                int crewIndex = item.adjustMarkerIndex(resolveCrewIndex(getCrewTypeIndex(), crew));
                applyCrewIcon(item, crewIndex, selected, BitmapUtils.getDefaultScale());
                markers.add(item);
            }
        }
        if (locations != null) {
            for (IndexedLocation indexedLocation : locations) {
                // Locations that are null or have no coordinates are skipped, so there can be
                // fewer address markers than entries in the list.
                if (indexedLocation != null && indexedLocation.location != null && indexedLocation.location.hasCoordinates()) {
                    MapObjectDescriptor marker = new MapObjectDescriptor(indexedLocation.location, indexedLocation.index, showHint);
                    if (indexedLocation.index == 0) {
                        marker.setMarkerStyle(MapSettings.getInstance().getDepartureMarkerStyle(true));
                    }
                    markers.add(marker);
                }
            }
        }
        return markers;
    }

    public static MapObjectDescriptor createHistoryCrewMarker(Crew crew) {
        if (crew == null) {
            return null;
        }
        MapObjectDescriptor item = new MapObjectDescriptor();
        item.setLayoutId(R.layout.layout_available_crew_marker_view);
        item.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        item.setId(crew.getId());
        item.setCrewTypeId(crew.getCrewTypeId());
        // Starts from the raw crew type id and replaces it with the marker index of a matching
        // type. The loop has no break, so the last matching type wins, and the client's
        // allowed-marker list is not checked.
        int crewIndex = crew.getCrewTypeId();
        CrewGroup group = CrewTypeManager.getInstance().getCrewGroup();
        if (group != null) {
            List<CrewType> types = group.getCrewTypes();
            if (types != null && !types.isEmpty()) {
                for (CrewType type : types) {
                    if (type.getId().intValue() == crew.getCrewTypeId()) {
                        crewIndex = type.getMarkerIndex();
                    }
                }
            }
        }
        applyCrewIcon(item, crewIndex, false, BitmapUtils.getDefaultScale());
        item.setPositions(crew.getPositions());
        return item;
    }

    /**
     * Builds a marker even when the location is null or has no coordinates.
     * createPointMarker returns null in those cases.
     */
    public static MapObjectDescriptor createAddressMarker(IndexedLocation indexedLocation) {
        if (indexedLocation != null) {
            return new MapObjectDescriptor(indexedLocation.location, indexedLocation.index, false);
        }
        return null;
    }

    public static MapObjectDescriptor createPointMarker(IndexedLocation indexedLocation) {
        if (indexedLocation != null && indexedLocation.location != null && indexedLocation.location.hasCoordinates()) {
            return new MapObjectDescriptor(indexedLocation.location, indexedLocation.index, false);
        }
        return null;
    }

    /**
     * Route is a MapObjectDescriptor subtype, so it can be returned as one.
     */
    public static MapObjectDescriptor createRouteDescriptor(MapPoint[] waypoints, int trafficColor) {
        return new Route(waypoints, trafficColor);
    }

    /**
     * Returns an empty list for null or empty input and skips null events. An event whose location
     * is missing or invalid still gets a marker, only without a position.
     */
    public static ArrayList<MapObjectDescriptor> createRoadEventMarkers(List<RoadEvent> roadEvents) {
        ArrayList<MapObjectDescriptor> markers = new ArrayList<>();
        if (roadEvents == null || roadEvents.isEmpty()) {
            return markers;
        }

        for (RoadEvent roadEvent : roadEvents) {
            if (roadEvent == null) {
                continue;
            }
            MapObjectDescriptor item = new MapObjectDescriptor();
            item.setTitle(roadEvent.getTitle());
            item.setDescription(roadEvent.getDescription());
            item.setRoadEventId((int) roadEvent.getId());
            item.setLayoutId(R.layout.layout_available_crew_marker_view);

            MapPoint point = roadEvent.getLocation();
            if (point != null && point.isValid()) {
                item.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            // Fixed id shared by all road event markers
            item.setId(-105);
            applyCrewBitmap(item, roadEvent);
            markers.add(item);
        }
        return markers;
    }

    /**
     * Returns the default crew type's marker index when it is positive and the type is not a
     * ManagedCrewType, otherwise 1. For example, a default type with index 0 gives 1.
     */
    private static int getCrewTypeIndex() {
        CrewType defaultCrewType = CrewTypeManager.getInstance().getDefaultCrewType();
        if (defaultCrewType != null && !(defaultCrewType instanceof ManagedCrewType) && defaultCrewType.getMarkerIndex() > 0) {
            return defaultCrewType.getMarkerIndex();
        }

        return 1;
    }

    /**
     * Unlike getCrewTypeIndex, returns the default type's index as is, even when it is zero or
     * negative or the type is managed; only a missing default type gives 1.
     */
    public static int getDefaultCrewIndex() {
        CrewType defaultCrewType = CrewTypeManager.getInstance().getDefaultCrewType();
        return defaultCrewType != null ? defaultCrewType.getMarkerIndex() : 1;
    }

    // Uses the crew type's marker unless the client restricts the allowed markers
    private static int resolveCrewIndex(int fallbackIndex, Crew crew) {
        // The first type whose id equals the crew's type id decides the result. For example, with
        // allowed indexes [1, 3], a type marker of 3 returns 3 and a marker of 2 returns
        // fallbackIndex. When the client has no allowed-index list, any type marker is returned. A
        // null crew, a missing group or type list, or no matching type also gives fallbackIndex.
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        List<Integer> orderedIndexes = (clientInfo != null && clientInfo.hasAllowedMarkerIndexes()) ? clientInfo.getAllowedMarkerIndexes() : null;
        if (crew != null) {
            CrewGroup group = CrewTypeManager.getInstance().getCrewGroup();
            if (group != null) {
                List<CrewType> types = group.getCrewTypes();
                if (types != null && !types.isEmpty()) {
                    for (CrewType type : types) {
                        if (type != null && type.getId().intValue() == crew.getCrewTypeId()) {
                            int index = type.getMarkerIndex();
                            if (orderedIndexes == null || orderedIndexes.contains(index)) {
                                return index;
                            }
                            return fallbackIndex;
                        }
                    }
                }
            }
        }
        return fallbackIndex;
    }

    /**
     * Matches the current order's crew type id and returns that type's marker index, even when it
     * is zero. No order, group or type list, or no matching type, falls back to
     * getDefaultCrewIndex.
     */
    private static int getOrderCrewIndexOrDefault() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return getDefaultCrewIndex();
        }
        CrewGroup crewTypesGroup = CrewTypeManager.getInstance().getCrewGroup();
        if (crewTypesGroup == null) {
            return getDefaultCrewIndex();
        }
        List<CrewType> types = crewTypesGroup.getCrewTypes();
        if (types == null) {
            return getDefaultCrewIndex();
        }
        for (CrewType type : types) {
            if (type.getId().intValue() == order.getCrewTypeId()) {
                return type.getMarkerIndex();
            }
        }

        return getDefaultCrewIndex();
    }

    /**
     * Uses the crew assigned to the current order. A crew type id of 0 is skipped, and a matching
     * type counts only if its marker index is positive; otherwise the search continues. Example:
     * an order crew of type 5 whose marker index is 0 ends up with getCrewTypeIndex.
     */
    private static int getOrderCrewIndex() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew orderCrew = order.getCrew();
            if (orderCrew != null) {
                int crewClassId = orderCrew.getCrewTypeId();
                if (crewClassId != 0) {
                    CrewGroup group = CrewTypeManager.getInstance().getCrewGroup();
                    if (group != null) {
                        List<CrewType> types = group.getCrewTypes();
                        if (types != null && !types.isEmpty()) {
                            for (CrewType type : types) {
                                if (type == null) {
                                    continue;
                                }
                                if (type.getId().intValue() == crewClassId) {
                                    int index = type.getMarkerIndex();
                                    if (index > 0) {
                                        return index;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return getCrewTypeIndex();
    }

    /**
     * Both values of the flag give wrap-content params centered in the FrameLayout, so the
     * background and icon images share the same center.
     */
    private static FrameLayout.LayoutParams createIconParams(boolean background) {
        return new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Orders markers by the time of the first entry in their position queue, earliest first. A
     * marker with no queued position counts as the current time, so it sorts after markers that
     * have past timestamps.
     */
    public static Comparator<MapObjectDescriptor> byTimeComparator() {
        return (MapObjectDescriptor item1, MapObjectDescriptor item2) -> {
            AnimatedPosition peekedPos1 = item1.getPositions().peek();
            AnimatedPosition peekedPos2 = item2.getPositions().peek();
            Date now = new Date();
            Date d1 = peekedPos1 != null ? peekedPos1.getTime() : now;
            Date d2 = peekedPos2 != null ? peekedPos2.getTime() : now;
            return d1.compareTo(d2);
        };
    }
}
