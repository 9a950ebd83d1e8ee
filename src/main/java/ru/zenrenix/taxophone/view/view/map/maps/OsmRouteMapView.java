/*
 * Shows an osmdroid map inside a MapViewBase subclass and keeps crew markers, pulse circles and
 * route polylines on it in step with the data it is given. showMarkers is the main entry. It drops
 * stale markers and outdated track overlays, then adds or animates the markers that remain and
 * passes Route descriptors on to dispatchRouteUpdate. markerDataByOverlay links each added Marker
 * to its descriptor, and lookup, staleness checks and movement animation all read it. mapView
 * stays null until initMapView runs 500 ms after initViews, so many methods return early without
 * it. Handler loops and Rx subscriptions for route fitting, double-tap zoom, chunked track drawing
 * and marker timers deliver on the main thread and share the zoom fields and the flags inherited
 * from the base class.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import roadevents.RoadEventManager;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.osmdroid.config.Configuration;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.map.CrewMarkerFactory;

import logging.ErrorLogger;

import geo.MapPoint;
import mapdata.MapMode;
import geo.MapObjectDescriptor;
import mapdata.Route;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import settings.AppSettings;

import location.LocationManager;

import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import crewdata.AnimatedPosition;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.view.view.base.PinchDetector;

import helpers.NumberUtils;
import screen.ScreenUtils;

import tc.MapDecorOverlay;

import search.AddressService;

import app.order.OrderManager;

import xi.GeoMath;

import address.Address;

public class OsmRouteMapView extends MapViewBase {

    /**
     * Inflated from layout in initMapView; before that it is null and most methods return early.
     */
    @Nullable
    protected MapView mapView;
    /**
     * Polyline for routes with id -104. It is paired with stopsRoute: while stopsRoute is set,
     * drawRouteTrack will not draw a second one.
     */
    @Nullable
    private Polyline routeTrackOverlay;
    /**
     * Interval that drives the double-tap zoom. It is disposed by the next double tap, by
     * cancelUpdateDelay, or by stepZoomAnimation when it reaches its limit.
     */
    @Nullable
    private Disposable zoomSubscription;
    /**
     * Set by startZoomAnimation and cleared by prepareRouteDisplay. The runnable reposts itself
     * only while zoomHandler is non-null, so clearing the field also ends the chain.
     */
    private Handler zoomHandler;
    private Runnable zoomRunnable;
    /**
     * Pulse circles added by showPulseAnimation. The copy-on-write list lets the animator
     * listeners remove entries while updateCrewsOnMap iterates the same list.
     */
    private final CopyOnWriteArrayList<ExtendedMapView> animatedMarkers = new CopyOnWriteArrayList<>();
    /**
     * Filled lazily on the first showPulseAnimation call; 0 means it has not been measured yet.
     */
    private int screenWidthMeters;
    /**
     * Route pieces that addTrackChunk has put on the map, kept here so clearPendingTracks can take
     * them all off again.
     */
    private final List<Polyline> pendingTrackOverlays = new ArrayList<>();
    @Nullable
    private org.osmdroid.events.MapListener mapEventListener;
    /**
     * Center of the point set last passed to drawRoute. The zoom loop, applyZoomAndCenter,
     * centerOnRouteTarget and recenterOnTarget move the camera to it.
     */
    private LatLng centerPoint2;
    /**
     * When true, drawRoute returns before fitting and the zoom loop stops at its next step.
     */
    private boolean userInteracted2;
    private Polyline departureTrackOverlay;
    private Polyline arrivalTrackOverlay;
    /**
     * Zoom target shared by two users: startZoomLoop steps it by 0.05, and
     * showOrderPoint/startZoomAnimation lower it by 0.01 per step.
     */
    private double targetZoom;
    /**
     * Subscription of the chunked track drawing. While it runs, isInitialized is false, which
     * keeps dispatchTrackUpdate from starting another one.
     */
    private Disposable trackLoadSubscription;
    /**
     * Background polyline drawn under an animated route. It is created once, and only after
     * removeRouteOverlay clears it can drawAnimTrack draw it again.
     */
    private Polyline animTrackOverlay;
    /**
     * Maps each Marker overlay to the descriptor it was created from. The initial capacity comes
     * from AppSettings. Entries are added in showMarkers and removed in removeStaleMarkers and
     * prepareMap.
     */
    private final HashMap<Marker, MapObjectDescriptor> markerDataByOverlay = new HashMap<>(AppSettings.getInstance().getMarkersCapacity());
    /**
     * Zoom level accumulated during a pinch, starting from the map zoom at the first pinch event.
     * zoomCrossesThreshold also overwrites it with the live zoom.
     */
    private float currentZoom;
    /**
     * Geographic anchor of the current pinch, fixed at the first event so every later step zooms
     * around the same spot; resetGestureState clears it.
     */
    private LatLng lastGesturePoint;
    /**
     * Zoom level when the double-tap zoom started; stepZoomAnimation stops once the map reaches
     * 1.125 times this value.
     */
    private double lastZoom;
    @Nullable
    private PinchDetector gestureHandler;

    /**
     * The osmdroid Configuration is set up here, in the constructor, so user agent, animation
     * speeds and cache directory are in place before initMapView inflates the MapView.
     */
    public OsmRouteMapView(Context context) {
        super(context);
        initTileCache();
    }

    /**
     * Removes every marker recorded in markerDataByOverlay and the stops, departure and arrival
     * polylines, then resets their routes and stops any chunked track drawing. Pulse circles in
     * animatedMarkers, the animTrackOverlay background and overlays not recorded in the map are
     * left on the map.
     */
    @Override
    public void prepareMap() {
        if (mapView == null) return;

        List<Overlay> overlays = mapView.getOverlays();

        // The null check sits inside the loop, so when getOverlays returns null no marker is
        // removed, yet the map is still cleared below.
        for (Marker marker : markerDataByOverlay.keySet()) {
            if (overlays == null || marker == null) continue;
            overlays.remove(marker);
        }
        markerDataByOverlay.clear();

        if (overlays != null) {
            if (routeTrackOverlay != null) {
                overlays.remove(routeTrackOverlay);
                routeTrackOverlay = null;
            }
            if (departureTrackOverlay != null) {
                overlays.remove(departureTrackOverlay);
                departureTrackOverlay = null;
            }
            if (arrivalTrackOverlay != null) {
                overlays.remove(arrivalTrackOverlay);
                arrivalTrackOverlay = null;
            }
        }

        // Clearing the three route fields reopens the once-only guards in drawRouteTrack,
        // drawDepartureTrack and drawArrivalTrack.
        stopsRoute = null;
        departureRoute = null;
        arrivalRoute = null;
        clearPendingTracks();
        // cancelTrackLoad also sets isInitialized back to true, so the next animated route can
        // start drawing.
        cancelTrackLoad();
        mapView.invalidate();

        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS", "All markers removed");
    }

    /**
     * Stops the current camera animation where it is (stopAnimation(false) does not jump to the
     * target) and clears isMapMoving.
     */
    @Override
    public void refreshMarkers() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            isMapMoving = false;
        }
    }

    /**
     * Cancels a pending startZoomAnimation step and drops the handler and runnable, which also
     * ends that runnable's self-reposting.
     */
    @Override
    public void prepareRouteDisplay() {
        if (zoomHandler != null && zoomRunnable != null) {
            zoomHandler.removeCallbacks(zoomRunnable);

            zoomHandler = null;
            zoomRunnable = null;
        }
    }

    /**
     * Converts a screen pixel to coordinates after moving y up by the map_road_event_offset
     * dimension. The shifted y is clamped at 0, so with an offset of 80 px a touch at y = 50
     * becomes y = 0 (the top row) rather than -30.
     */
    @Override
    public MapPoint toGeoPoint(double x, double y) {
        if (mapView == null) {
            return null;
        }
        double newY = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

        if (mapView != null) {
            IGeoPoint point = mapView.getProjection().fromPixels((int) x, (int) Math.max(newY, 0));
            return new MapPoint(point.getLatitude(), point.getLongitude());
        }
        return null;
    }

    /**
     * Grows a circle and fades it from trackColor to trackColorTransparent over 6000 ms. On end or
     * cancel it removes the circle from the map and from animatedMarkers. Without a current icon
     * no animation starts, and the overlay stays until updateCrewsOnMap.
     */
    public void animateIconFade(ExtendedMapView marker) {
        // Текущая иконка маркера
        Drawable largeCircle = marker.getIcon();
        // Начальный размер круга
        marker.setIconSize(10);
        // The icon size is already reset to 10 before this check; updateIconSize grows it by 2 on
        // each animation frame.
        if (largeCircle == null)
            return;

            ValueAnimator colorFade = new ValueAnimator();
            colorFade.setInterpolator(new AccelerateInterpolator());
            // The animated value is an int color blended between the two fields by argbEvaluator;
            // updateIconSize reads it on each frame to tint the circle.
            colorFade.setIntValues(trackColor, trackColorTransparent);
            colorFade.setEvaluator(argbEvaluator);
            colorFade.addUpdateListener(animation -> updateIconSize(marker, animation));
            // Both the cancel and the end callbacks remove the circle from animatedMarkers and
            // from the overlays, so a cancelled pulse does not stay on the map.
            colorFade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    animatedMarkers.remove(marker);
                    if (mapView != null && mapView.getOverlays() != null) {
                        mapView.getOverlays().remove(marker);
                    }
                    invalidate();
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animatedMarkers.remove(marker);
                    if (mapView != null && mapView.getOverlays() != null) {
                        mapView.getOverlays().remove(marker);
                    }
                    invalidate();
                    super.onAnimationEnd(animation);
                }
            });
            colorFade.setDuration(6000);
            colorFade.start();
    }

    /**
     * Does not move the camera. It lowers the latitude of point in place by the pixel gap from
     * getCorrectedRouteCenter, converted to degrees at the current zoom. Callers then center on
     * the changed point, so the route center appears higher, in the middle of the area above
     * bottomPadding.
     */
    @Override
    protected void moveCameraTo(MapPoint point) {
        double offset = pixelsToLatOffset(point, getCorrectedRouteCenter());
        double latWithOffset = point.getLatitude() - offset;
        point.setLatitude(latWithOffset);
    }

    /**
     * Clearing isFirstDraw blocks moveCameraToPosition while this 750 ms animation runs;
     * markZoomDone sets it again. The point is shifted with upward false, the same shift
     * moveCameraToPosition uses, so it lands at the pin row rather than the view center.
     */
    @Override
    public void setMapCenter(MapPoint point) {
        if (point == null)
            return;
            isFirstDraw = false;
            mapView.getController().stopAnimation(false);
            point = offsetCenterByPixels(point, mapView.getZoomLevelDouble(), false);
            GeoPoint mapGeoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
            mapView.getController().animateTo(mapGeoPoint);
            new Handler().postDelayed(this::markZoomDone, 750);
    }

    /**
     * Chooses the drawer by the route id: -104 draws the stops track, -106 the departure track,
     * -107 the animated or arrival track. Any other id is ignored.
     */
    public void dispatchRouteUpdate(Route route) {
        if (route == null)
            return;

        switch(route.getId()) {
            case -104:
                drawRouteTrack(route);
                break;
            case -106:
                drawDepartureTrack(route);
                break;
            case -107:
                dispatchTrackUpdate(route);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the same reset as prepareMap, then detaches the scroll listener and clears the tile
     * cache.
     */
    @Override
    public void releaseResources() {
        prepareMap();
        clearPendingTracks();
        cancelTrackLoad();
        if (mapView != null) {
            mapView.removeMapListener(mapEventListener);
            mapView.getTileProvider().clearTileCache();
            if (routeTrackOverlay != null && mapView.getOverlays() != null) {
                mapView.getOverlays().remove(routeTrackOverlay);
            }
        }
    }

    /**
     * Disposes the double-tap zoom interval before the base class cancels its own delayed update.
     */
    @Override
    public void cancelUpdateDelay() {
        if (zoomSubscription != null && !zoomSubscription.isDisposed()) {
            zoomSubscription.dispose();
        }
        super.cancelUpdateDelay();
    }

    /**
     * Takes every pulse circle off the map. Their animators keep running, and when each one ends
     * its listener removes an overlay that is already gone.
     */
    @Override
    protected void updateCrewsOnMap() {
        if (mapView != null && !animatedMarkers.isEmpty()) {
            for (ExtendedMapView marker : animatedMarkers) {
                if (marker != null && mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(marker);
                }
            }
        }
        animatedMarkers.clear();
    }

    /**
     * Address markers in ordered-crew mode stay fully opaque until OrderManager reports an
     * assigned crew; other markers are opaque only when selected. Dimmed markers use 0.65 on
     * non-Google providers and 0.5 on Google. Example: an unselected crew on this OSM view gets
     * 0.65.
     */
    protected float computeMarkerAlpha(MapObjectDescriptor markerDescriptor) {
        boolean orderedCrewAddress = isOrderedCrewAddress();

        if (orderedCrewAddress && isAddressMarker(markerDescriptor)) {
            OrderManager orderManager = OrderManager.getInstance();
            if (orderManager.isCrewAssigned()) {
                return mapType != LocationManager.MapProviderType.GOOGLE ? 0.65f : 0.5f;
            }
            return 1f;
        }

        if (isSelectedCrewId(markerDescriptor.getId()) || markerDescriptor.isSelected()) {
            return 1f;
        }
        return mapType != LocationManager.MapProviderType.GOOGLE ? 0.65f : 0.5f;
    }

    /**
     * Moves point by the pixel distance from the view center to the touch midpoint, scaled by the
     * value from TileSystem.GroundResolution. Example: a 1080×1920 view touched at (540, 760) gives 200 px vertically
     * and 0 horizontally. Screen y grows downward, so the vertical offset is subtracted from the
     * latitude. Without a touch midpoint the point is returned unchanged.
     */
    protected MapPoint shiftCenterToTouch(MapPoint point, float fakeZoom) {
        // The touch midpoint comes from the base class and is null when no multi-touch event is
        // available, in which case the point is returned unchanged.
        Point middlePoint = getTouchEventMiddlePoint();
        if (middlePoint != null) {
            double metersPerPixel = TileSystem.GroundResolution(point.getLatitude(), fakeZoom);
            int middleY = middlePoint.y;
            int middleX = middlePoint.x;
            int heightHalf = (int) (((double) getHeight()) / 2);
            int widthHalf = getWidth() / 2;
            double yOffsetMeters = (heightHalf - middleY) * metersPerPixel;
            double xOffsetMeters = (widthHalf - middleX) * metersPerPixel;
            double dLatitude = GeoMath.metersToDegrees((int) yOffsetMeters, point.getLatitude());
            double dLongitude = GeoMath.metersToDegrees((int) xOffsetMeters, point.getLongitude());
            MapPoint result = new MapPoint();
            result.setLongitude(point.getLongitude() + dLongitude);
            result.setLatitude(point.getLatitude() - dLatitude);
            return result;
        }

        return point;
    }

    /**
     * pendingCount counts the fingers down. With one finger and isAnimating set, events go to the
     * osmdroid map for panning. A second finger sets isTracking, clears isAnimating and hands
     * events to PinchDetector. After a finger lifts back to one, the flags stay as set, so panning
     * resumes only after the next ACTION_DOWN. ACTION_UP and ACTION_CANCEL set the count to 0, so
     * they fall through to return true and are not passed to the map.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchEvent = ev;

        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pendingCount = 1;
                isAnimating = true;
                isTracking = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pendingCount++;
                isAnimating = false;
                isTracking = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pendingCount--;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pendingCount = 0;
                isAnimating = true;
                isTracking = true;

                resetGestureState();
                notifyPreScreenReady();
                break;
            default:
        }

        // The GestureDetector sees every event before the routing below, so double taps are
        // detected whichever branch handles the event.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        if (isTracking && pendingCount > 1 && gestureHandler != null) {
            gestureHandler.onTouchEvent(ev);
            return true;
        } else {
            if (isAnimating && pendingCount == 1) {
                // A NullPointerException from the map's touch handling is logged and the event is
                // reported as not handled.
                try {
                    return super.dispatchTouchEvent(ev);
                } catch (NullPointerException exc) {
                    ErrorLogger.getInstance().logError(exc);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Inflation is delayed by 500 ms. Until then mapView is null, and super.initViews runs only
     * inside initMapView.
     */
    @Override
    public void initViews() {
        new Handler().postDelayed(this::initMapView, 500);
    }

    /**
     * Applies LocationManager's maximum zoom once the map exists.
     */
    @Override
    public void onMapCreated() {
        if (mapView != null) {
            float savedZoom = LocationManager.getInstance().getMaxZoom();
            mapView.getController().setZoom(savedZoom);
        }
    }

    /**
     * Checks the zoom after the change against LocationManager's limits when zoom is limited,
     * otherwise against the MapView's own limits. Example: current 15, range 4 to 18: a delta of
     * 0.5 gives 15.5 and is allowed; a delta of 3.5 gives 18.5 and is refused.
     */
    private boolean canZoomBy(float deltaZoom) {
        if (mapView == null) return false;

        if (LocationManager.getInstance().isZoomLimited()) {
            float minZoom = LocationManager.getInstance().getMinZoom();
            float maxZoom = LocationManager.getInstance().getMaxZoom();
            float newZoom = (float) mapView.getZoomLevelDouble() + deltaZoom;
            return newZoom >= minZoom && newZoom <= maxZoom;
        }
        float minZoom = (float) mapView.getMinZoomLevel();
        float maxZoom = (float) mapView.getMaxZoomLevel();
        float newZoom = (float) mapView.getZoomLevelDouble() + deltaZoom;
        return newZoom >= minZoom && newZoom <= maxZoom;
    }

    /**
     * Returns the pixel gap between the view center and the center of the area above
     * bottomPadding. Example: height 1920 and bottomPadding 400 give 1520 / 2 = 760, and 960 - 760
     * = 200 px.
     */
    protected int getCorrectedRouteCenter() {
        int height = getHeight();
        int pinViewHeight = height - bottomPadding;
        int heightHalf = (height / 2);
        int pinViewHalf = (int) ((double) pinViewHeight / 2);
        return (heightHalf - pinViewHalf);
    }

    @Override
    public MapPoint getCurrentPosition() {
        MapPoint geoPoint = new MapPoint();

        if (mapView == null)
            return null;

        // With correction on, the reported point is the coordinate under the pin row, not the map
        // center; otherwise it is the raw map center.
        boolean needOffset = shouldUseCoordinatesCorrection;

        // Возвращает фактическое местоположение центра экрана, а не логическое положение
        IGeoPoint center = mapView.getMapCenter();

        if (needOffset) {
            // Для маркера необходимо сдвинуть точку
            geoPoint.setLatitude(center.getLatitude());
            geoPoint.setLongitude(mapView.getMapCenter().getLongitude());
            geoPoint = offsetCenterByPixels(geoPoint, mapView.getZoomLevelDouble(), true);
        } else {
            geoPoint.setLatitude(center.getLatitude());
            geoPoint.setLongitude(mapView.getMapCenter().getLongitude());
        }
        return geoPoint;
    }

    /**
     * -1 marks that there is no map yet.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        }
        return -1;
    }

    @Nullable
    @Override
    protected LatLng getMapCurrentPoint() {
        Point middlePoint = getTouchEventMiddlePoint();
        if (mapView != null && middlePoint != null) {
            IGeoPoint geoPoint = mapView.getProjection().fromPixels(middlePoint.x, middlePoint.y);
            if (geoPoint != null) {
                return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Same pin-row shift as getCurrentPosition, but applied whatever
     * shouldUseCoordinatesCorrection says.
     */
    @Override
    protected MapPoint getPinPosition() {
        if (mapView == null) {
            return null;
        }
        IGeoPoint geoPoint = mapView.getMapCenter();
        MapPoint center = new MapPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
        return offsetCenterByPixels(center, mapView.getZoomLevelDouble(), true);
    }

    /**
     * MAPNIK tiles are set first, then configureTileProvider resets the cache for the new source.
     */
    protected void applyTileSource(MapView map) {
        map.setTileSource(TileSourceFactory.MAPNIK);
        configureTileProvider();
    }

    @Override
    protected boolean canShowMap() {
        return mapView != null;
    }

    /**
     * The result becomes the flag passed to createMarkerView when the marker bitmap is built. In
     * RIPPLE_ANIMATION with an order route of two or more points, positive-id markers get true
     * only at zoom 14 or below, truncated first (14.9 counts as 14). Otherwise only ids -100, -101
     * and -103 in ORDERS_HISTORY_DETAIL get true.
     */
    protected boolean shouldShowMarker(MapObjectDescriptor markerDescriptor) {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        if (markerDescriptor != null && mapView != null) {
            // В режиме анимации пульсации при маршруте заказа решает текущий зум
            if (markerDescriptor.getId() > 0 && order != null && order.getRoutePoints() != null &&
            order.getRoutePoints().length > 1 && markersDisplayingType != null &&
                    markersDisplayingType == MapMode.RIPPLE_ANIMATION && mapView != null) {
                return ((int) mapView.getZoomLevelDouble() <= 14);
            }

            return (markerDescriptor.getId() == -100 ||
                    markerDescriptor.getId() == -103 ||
                    markerDescriptor.getId() == -101) &&
                    markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL;
        }
        return false;
    }

    /**
     * The order matters. A null list or updateExisting first wipes all markers, so every marker is
     * created again. Stale markers go first, then outdated tracks, and the list is then sorted by
     * time so the start delays below come out in time order.
     */
    @Override
    protected void showMarkers(List<MapObjectDescriptor> markersList, boolean updateExisting) {
        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS", "--------------");

        if (markersList == null || updateExisting) {
            prepareMap();
        }

        if (mapView == null || markersList == null)
            return;

        StringBuilder addedMarkers = new StringBuilder();
        StringBuilder animatedMarkers = new StringBuilder();
        int addedCount = 0;
        int animatedCount = 0;

        removeStaleMarkers(markersList);
        updateTrackOverlays();
        Collections.sort(markersList, CrewMarkerFactory.byTimeComparator());

        // Spaces out the start of new markers' movement. The first new marker starts at once, and
        // each later one waits for its first queued timestamp minus that of the previous new
        // marker. Example: 10:00:00, 10:00:03 and 10:00:05 give 0, 3000 and 2000 ms. Negative gaps
        // are clamped to 0. A later marker whose queue is empty gets no scheduled start.
        Calendar minTime = null;
        for (MapObjectDescriptor marker : markersList) {
            if (marker == null)
                continue;

            if (marker.isMarker()) {

                // Ищем уже добавленный маркер
                Marker overlay = findMarkerOverlay(marker);

                // Установка параметров маркера
                if (overlay != null && marker.getId() > 0) {
                    overlay.setAlpha(computeMarkerAlpha(marker));
                }

                // Маркер не существует, создаем новый
                if (overlay == null) {
                    // Добавляем маркер
                    Marker newMarker = createMarkerOverlay(marker);

                    if (newMarker != null) {
                        List<Overlay> overlays = mapView.getOverlays();
                        if (overlays != null) {
                            // Index 2 puts markers above the first two of the four decor overlays
                            // added in addMapOverlays. The insert needs at least two overlays
                            // already in the list.
                            overlays.add(2, newMarker);
                        }
                        markerDataByOverlay.put(newMarker, marker);

                        if (marker.getId() > 0) {
                            newMarker.setAlpha(computeMarkerAlpha(marker));
                        }

                        if (minTime == null) {
                            scheduleMarkerAnimation(newMarker, 0);
                            AnimatedPosition position = marker.getPositions().peek();
                            if (position != null) {
                                minTime = position.getTimestamp();
                            }
                        } else {
                            AnimatedPosition position = marker.getPositions().peek();
                            if (position != null) {
                                Calendar calendar = position.getTimestamp();
                                scheduleMarkerAnimation(newMarker, Math.max(calendar.getTimeInMillis() - minTime.getTimeInMillis(), 0));
                                minTime = calendar;
                            }
                        }

                        addedMarkers.append(newMarker.getId()).append(",");
                        addedCount++;
                    }
                } else {
                    // Маркер уже существует
                    mergeMarkerState(overlay, marker);

                    // Двигаем маркер на следующую позицию. Это основной код движения маркеров
                    animateMarkerToNext(overlay);
                    animatedMarkers.append(overlay.getId()).append(",");
                    animatedCount++;
                }
            } else if (!marker.isMarker()) {
                // Добавляем маршруты
                if (marker instanceof Route) {
                    dispatchRouteUpdate((Route) marker);
                }
            }
        }

        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS",
                String.format(Locale.US, "Markers added (%1$d): %2$s", addedCount,
                        OverlayIdLog.trimTrailingComma(addedMarkers.toString())));
        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS",
                String.format(Locale.US, "Markers updated (%1$d): %2$s", animatedCount,
                        OverlayIdLog.trimTrailingComma(animatedMarkers.toString())));
        if (mapView.getOverlays() != null) {
            ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS",
                    String.format(Locale.US, "Overlay list size %1$d elements", mapView.getOverlays().size()));
        }

        // buildOverlayIdList resets and fills the static markerCount as a side effect, so it must
        // run before markerCount is read on the next line.
        String markersInOverlay = OverlayIdLog.buildOverlayIdList(mapView);
        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS",
                String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", OverlayIdLog.markerCount, markersInOverlay));
    }

    /**
     * Centers on the departure point, then zooms to the span of the pass points' bounding box. The
     * departure point itself is not part of the box.
     */
    @Override
    protected void showRoute(MapPoint departurePoint, List<MapPoint> passGeoPoint) {
        if (mapView == null)
            return;

        ArrayList<GeoPoint> route = new ArrayList<>();
        for (MapPoint p : passGeoPoint) {
            route.add(p.toOsmGeoPoint());
        }
        BoundingBox bounds = BoundingBox.fromGeoPoints(route);
        mapView.getController().setCenter(departurePoint.toOsmGeoPoint());
        mapView.getController().zoomToSpan(bounds.getLatitudeSpan(), bounds.getLongitudeSpanWithDateLine());
    }

    @Override
    public void setUserInteracted(boolean value) {
        userInteracted2 = value;
    }

    /**
     * Values outside LocationManager's range are ignored, not clamped. Example: with 4 to 18, a
     * call with 19 leaves the zoom unchanged.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = LocationManager.getInstance().getMinZoom();
        float maxZoom = LocationManager.getInstance().getMaxZoom();

        if (mapView != null && zoom <= maxZoom && zoom >= minZoom) {
            mapView.getController().setZoom(zoom);
        }
    }

    @Override
    protected void drawRoute(MapPoint departurePoint, MapPoint[] geoPoint2s) {
        // centerPoint2 is updated even when the method returns early below, so later recenter
        // calls use the newest route.
        centerPoint2 = MapUtils.getCenter(geoPoint2s);

        if (mapView == null || departurePoint == null || userInteracted2) {
            return;
        }

        LatLng northPoint = MapUtils.getExtremePoint(geoPoint2s, MapUtils.Direction.NORTH);
        LatLng southPoint = MapUtils.getExtremePoint(geoPoint2s, MapUtils.Direction.SOUTH);
        LatLng eastPoint = MapUtils.getExtremePoint(geoPoint2s, MapUtils.Direction.EAST);
        LatLng westPoint = MapUtils.getExtremePoint(geoPoint2s, MapUtils.Direction.WEST);

        if (northPoint == null || southPoint == null || eastPoint == null || westPoint == null)
            return;


        // computeZoomForBounds returns -1, 0 or 1 here. startZoomLoop zooms in on -1 and out on 1,
        // and 0 means the route already fits, so only the camera center is set.
        int zoomStep = computeZoomForBounds(northPoint, southPoint, eastPoint, westPoint);
        firstHash = secondHash = zoomStep;

        if (zoomStep != 0) {
            startZoomLoop(northPoint, southPoint, eastPoint, westPoint);
        } else {
            if (centerPoint2 != null) {
                MapPoint newPoint = new MapPoint(centerPoint2.latitude, centerPoint2.longitude);

                moveCameraTo(newPoint);

                GeoPoint mapGeoPoint = new GeoPoint(newPoint.getLatitude(), newPoint.getLongitude());
                mapView.getController().setCenter(mapGeoPoint);
            }
            ErrorLogger.getInstance().log(OsmRouteMapView.class, "MAP_ZOOM", "zoom ok");
        }
    }

    /**
     * Skipped while isFirstDraw is false, which setMapCenter and the double-tap zoom set
     * for their duration.
     */
    @Override
    public void moveCameraToPosition(MapPoint mapPoint, boolean shouldAnimate) {
        if (!isFirstDraw)
            return;

        if (mapView == null || mapPoint == null || !mapPoint.isValid())
            return;

        if (displayType == DisplayType.CREATE_ORDER) {
            // When creating an order, the camera animates only while the map is visible; otherwise
            // it jumps.
            shouldAnimate = shouldAnimate & mapVisible;
        }

        // В этих режимах точку не сдвигаем
        GeoPoint mapGeoPoint;
        if (!shouldUseCoordinatesCorrection || markersDisplayingType == MapMode.RIPPLE_ANIMATION || markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            mapGeoPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
        } else {
            // Moving the center south by the pin offset makes the given point appear at the pin
            // row instead of the view center on a north-up map.
            mapPoint = offsetCenterByPixels(mapPoint, mapView.getZoomLevelDouble(), false);
            mapGeoPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
        }

        IMapController mapController = mapView.getController();
        if (shouldAnimate) {
            mapController.animateTo(mapGeoPoint);
        } else {
            mapController.setCenter(mapGeoPoint);
        }
    }

    /**
     * Needs a current order whose departure address has coordinates. That position is stored in
     * lastOrderPosition, and a 10 px circle tinted with trackColor is added at overlay index 1 and
     * handed to animateIconFade.
     */
    @Override
    protected void showPulseAnimation() {
        if (mapView == null)
            return;

        OrderManager orderManager = OrderManager.getInstance();
        Order actualOrder = orderManager.getCurrentOrder();
        if (actualOrder == null)
            return;

        Address myGeoaddress = actualOrder.getDepartureAddress();
        if (myGeoaddress == null || !myGeoaddress.hasCoordinates())
            return;
            lastOrderPosition = new MapPoint(myGeoaddress.getLatitude(), myGeoaddress.getLongitude());

            GeoPoint mapGeoPoint = new GeoPoint(myGeoaddress.getLatitude(),myGeoaddress.getLongitude());
            if (screenWidthMeters == 0) {
                screenWidthMeters = (int) getScreenWidthInMeters();
            }
            Drawable roundMarker = createRoundMarker(trackColor, 10);
            ExtendedMapView newIconOverlay = createIconOverlay(roundMarker, mapGeoPoint);

            animatedMarkers.add(newIconOverlay);

            if (mapView.getOverlays() != null) {
                mapView.getOverlays().add(1, newIconOverlay);
            }

            mapView.invalidate();

            // Запускаем анимацию затухания круга
            if (newIconOverlay != null) {
                animateIconFade(newIconOverlay);
            }
    }

    /**
     * Each run moves targetZoom 0.05 toward a fit, applies it with the route center, recomputes
     * the direction and reposts after 2 ms. Example: zooming in from 12.00 takes 20 runs to reach
     * 13.00. The loop returns without reposting when the route is deselected, the user interacts,
     * the map is gone, a zoom limit is reached or centerPoint2 is null.
     */
    public void startZoomLoop(LatLng northPoint, LatLng southPoint, LatLng eastPoint, LatLng westPoint) {
        isMapMoving = true;
        Handler loopHandler = new Handler();
        // Пошагово меняем зум, пока маршрут не впишется в экран
        loopHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isRouteSelected() || userInteracted2 || mapView == null) {
                    if (mapView != null) {
                        finishZoomStep(loopHandler, this, true);
                        centerOnRouteTarget();
                    }
                    return;
                }

                targetZoom = mapView.getZoomLevelDouble();
                double maxZoom = getMaxZoomLevel();
                double minZoom = getMinZoomLevel();
                boolean reachedEndOfLoop = false;

                // firstHash holds the direction from computeZoomForBounds; when it is 0 the zoom
                // is left as it is for this run.
                if (firstHash == -1 && targetZoom < maxZoom) {
                    targetZoom += 0.05f;
                } else if (firstHash == 1 && targetZoom > minZoom) {
                    targetZoom -= 0.05f;
                }

                if (centerPoint2 != null) {
                     applyZoomAndCenter();
                    if (targetZoom >= maxZoom || targetZoom <= minZoom) {
                        // Достигнута граница зума - прекращаем
                        reachedEndOfLoop = true;
                    }

                    if (reachedEndOfLoop) {
                        finishZoomStep(loopHandler, this, true);
                        return;
                    }
                    // Пересчитываем направление зума
                    firstHash = computeZoomForBounds(northPoint, southPoint, eastPoint, westPoint);
                    loopHandler.postDelayed(this, 2);
                } else {
                    finishZoomStep(loopHandler, this, false);
                }
            }
        });
    }

    /**
     * A default zoom above 13 (or the current zoom, without camera animation) starts the delayed
     * stepwise zoom, and only when not navigating; with navigation on nothing happens. At 13 or
     * less the camera simply animates to the point.
     */
    @Override
    public void showOrderPoint(MapPoint position, boolean shouldAnimateCamera) {
        if (mapView == null)
            return;
        targetZoom = shouldAnimateCamera ? LocationManager.getInstance().getDefaultZoom() : (float) mapView.getZoomLevelDouble();

        if (targetZoom > 13) {
            if (isNotNavigating()) {
                isMapMoving = true;
                startZoomAnimation(position);
            }
        } else {
            moveCameraToPosition(position, true);
        }
    }

    // region mapview

    private void initTileCache() {
        // Инициализация конфигурации OSM только при создании view
        Configuration.getInstance().setUserAgentValue("example.mapclient.agent");
        // Both osmdroid animation speeds are set to 500 ms.
        Configuration.getInstance().setAnimationSpeedShort(500);
        Configuration.getInstance().setAnimationSpeedDefault(500);

        // When the cache directory cannot be created, osmdroid's existing tile cache setting is
        // kept.
        File cacheDir = getOsmCacheDirectory();
        if (cacheDir != null) {
            Configuration.getInstance().setOsmdroidTileCache(cacheDir);
        }
    }

    /**
     * Order matters: the decor overlays must be in place before markers and tracks are inserted at
     * indexes 1 to 3. The zoom limits set the default zoom after the tile source. super.initViews
     * and the listener callback run last, once the map and its gesture handlers exist.
     */
    private void initMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);

        // Получаем ссылку на MapView из inflated view
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        addMapOverlays();

        centerOnCurrentPosition();

        applyTileSource(mapView);
        applyZoomLimits();

        createMapListener();
        createGestureHelper();
        createDoubleTapDetector();
        super.initViews();
        if (listener != null) {
            listener.onMapInteraction();
        }
    }

    /**
     * Four decor overlays are added so the fixed insert positions 1, 2 and 3 used for pulses,
     * markers and the departure track are valid. Track polylines go in at index 0, beneath all of
     * them.
     */
    private void addMapOverlays() {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            if (overlays != null) {
                overlays.add(new MapDecorOverlay(getContext()));
                overlays.add(new MapDecorOverlay(getContext()));
                overlays.add(new MapDecorOverlay(getContext()));
                overlays.add(new MapDecorOverlay(getContext()));
            }
        }
    }

    /**
     * Limits are 4 to 21 unless LocationManager limits zoom. The default zoom is applied after the
     * limits.
     */
    protected void applyZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(LocationManager.getInstance().getDefaultZoom());
        }
    }

    private void createGestureHelper() {
        gestureHandler = new PinchDetector(new PinchDetector.Listener() {
            @Override
            public void onPinch(PinchDetector.Event e) {
                if (mapView == null)
                    return;

                // Pinch events closer than 20 ms to the last handled one are dropped.
                if (e.getTimestamp() - lastAnimationTime < 20)
                    return;

                // lastMapZoom of -1 marks the first event of a pinch: it records the finger
                // distance as the baseline and starts currentZoom from the map's zoom.
                if (lastMapZoom == -1f) {
                    lastMapZoom = e.getDistance();
                    currentZoom = (float) mapView.getZoomLevelDouble();
                }

                lastAnimationTime = e.getTimestamp();

                // Подготовка данных
                MapPoint mapPoint;
                GeoPoint osmPoint;

                LatLng pinPosition = getTargetCenter(true);
                LatLng touchPosition = getMapCurrentPoint();
                // The distance ratio is turned into a zoom delta with a base-π logarithm. Example:
                // fingers moving from 200 to 314 px give ln(1.57) / ln(π) ≈ 0.451 / 1.145 ≈ 0.39
                // zoom levels.
                float primDeltaZoom = zoomLevelRatio(e.getDistance(), lastMapZoom);

                currentZoom += primDeltaZoom;

                // With a pin on screen, the pin's coordinate at pinch start is kept under the pin
                // row. Otherwise the branch below keeps the touch point under the fingers.
                if (pinPosition != null) {
                    // В данном случае ориентируемся на координаты точки отрисовки

                    if (lastGesturePoint == null) {
                        lastGesturePoint = pinPosition;
                    }

                    mapPoint = new MapPoint();
                    mapPoint.setLatitude(lastGesturePoint.latitude);
                    mapPoint.setLongitude(lastGesturePoint.longitude);

                    // Сдвигаем центр относительно точки отрисовки
                    float fakeZoom = currentZoom - 0.0027f;
                    // The center is worked out for a zoom just below the new one (0.0027 less) so
                    // the anchor stays at the pin row as the scale changes.
                    mapPoint = offsetCenterByPixels(mapPoint, fakeZoom, false);

                    // Создаем объект GeoPoint используя преобразованные
                    // координаты
                    osmPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
                    // Deltas of 0.01 or less are not applied, but currentZoom has already taken
                    // them in, so small steps add up until a larger one is applied.
                    if (mapView != null && canZoomBy(primDeltaZoom)) {
                        // Проверяем, что zoom изменился достаточно значительно
                        if (primDeltaZoom > 0.01f || primDeltaZoom < -0.01f) {
                            mapView.getController().setCenter(osmPoint);
                            mapView.getController().setZoom(currentZoom);
                        }
                    }
                    // Marker updates are held back during a pinch; onPinchEnd and ACTION_UP reset
                    // the gesture state and call notifyPreScreenReady.
                    isReadyForUpdates = false;
                    lastMapZoom = e.getDistance();
                } else if (mapView != null) {
                    if (lastGesturePoint == null) {
                        lastGesturePoint = touchPosition;
                    }

                    mapPoint = new MapPoint();
                    mapPoint.setLatitude(lastGesturePoint.latitude);
                    mapPoint.setLongitude(lastGesturePoint.longitude);

                    // Сдвигаем центр относительно точки касания
                    float fakeZoom = (currentZoom - 0.0027f);
                    // Same step as the pin branch, but the anchor is kept under the touch midpoint
                    // via shiftCenterToTouch.
                    mapPoint = shiftCenterToTouch(mapPoint, fakeZoom);

                    // Создаем объект GeoPoint используя преобразованные
                    // координаты
                    osmPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
                    if (mapView != null && canZoomBy(primDeltaZoom)) {
                        // Проверяем, что zoom изменился достаточно значительно
                        if (primDeltaZoom > 0.01f || primDeltaZoom < -0.01f) {
                            mapView.getController().setCenter(osmPoint);
                            mapView.getController().setZoom(currentZoom);
                        }
                    }

                    isReadyForUpdates = false;
                    lastMapZoom = e.getDistance();
                }
            }

            @Override
            public void onPinchEnd() {
                resetGestureState();
                notifyPreScreenReady();
            }
        });
    }

    /**
     * GestureDetector calls onDoubleTapEvent for each event within the second tap, and every call
     * restarts scheduleZoomAfterDelay, which disposes the previous interval. The zoom goes toward
     * LocationManager's maximum, anchored at the pin, or at the touch when there is no pin.
     * isFirstDraw stays false until stepZoomAnimation ends.
     */
    private void createDoubleTapDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LatLng pinPosition = getTargetCenter(false);
                LatLng touchPosition = getClickPoint();
                int maxAllowedZoom = LocationManager.getInstance().getMaxZoom();
                isFirstDraw = false;
                scheduleZoomAfterDelay(pinPosition != null ? pinPosition : touchPosition, maxAllowedZoom, pinPosition == null);
                isReadyForUpdates = false;
                return true;
            }
        });
    }
    /**
     * Converts the last touch event's position to coordinates; null when there is no touch, map or
     * projection result.
     */
    @Nullable
    private LatLng getClickPoint() {
        LatLng screenPoint = null;

        if (touchEvent != null) {
            Point actuallyPoint = new Point();
            actuallyPoint.x = (int) touchEvent.getX();
            actuallyPoint.y = (int) touchEvent.getY();
            if (mapView != null) {
                IGeoPoint geoPoint = mapView.getProjection().fromPixels(actuallyPoint.x, actuallyPoint.y);
                if (geoPoint != null) {
                    screenPoint = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }
        return screenPoint;
    }

    /**
     * Tiles are not scaled to DPI. The cache's protected tile computers and its contents are
     * cleared, automatic capacity growth is turned off and the stressed-memory flag is set.
     */
    protected void configureTileProvider() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();
            mapView.getTileProvider().clearTileCache();

            mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * 21 is the upper bound when LocationManager does not limit zoom.
     */
    private double getMaxZoomLevel() {
        return LocationManager.getInstance().isZoomLimited() ? LocationManager.getInstance().getMaxZoom() : 21;
    }

    /**
     * 4 is the lower bound when LocationManager does not limit zoom.
     */
    private double getMinZoomLevel() {
        return LocationManager.getInstance().isZoomLimited() ? LocationManager.getInstance().getMinZoom() : 4;
    }

    /**
     * Measures the ground distance across 380 px centered horizontally on the top row of the
     * screen, not the full width. Example: a 1080 px wide screen measures from x = 350 to x = 730.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            int forStart = ScreenUtils.getScreenWidth() / 2 - 190;
            int forStop = ScreenUtils.getScreenWidth() / 2 + 190;

            Point start = new Point(forStart, 0);
            Point stop = new Point(forStop, 0);

            // Преобразуем Point в GeoPoint с помощью Projection
            Projection projection = mapView.getProjection();
            IGeoPoint startGeo = projection.fromPixels(start.x, start.y);
            IGeoPoint stopGeo = projection.fromPixels(stop.x, stop.y);

            // Вычисляем расстояние между точками
            float[] results = new float[1];
            Location.distanceBetween(
                    startGeo.getLatitude(), startGeo.getLongitude(),
                    stopGeo.getLatitude(), stopGeo.getLongitude(),
                    results
            );
            return results[0]; // Расстояние в метрах
        }
        return 0;
    }

    /**
     * Builds log text of marker overlay ids. markerCount is static and reset on each
     * buildOverlayIdList call, and it counts only markers with a non-empty id; markers without an
     * id show as "NO ID".
     */
    private static class OverlayIdLog {
        private static int markerCount;
        private static String buildOverlayIdList(@Nullable MapView mapView) {
            markerCount = 0;
            if (mapView == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();

            if (mapView.getOverlays() != null) {
                List<Overlay> overlays = Collections.unmodifiableList(mapView.getOverlays());
                for (Overlay overlay : overlays) {
                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        String markerId;
                        if (TextUtils.isEmpty(marker.getId())) {
                            markerId = "NO ID";
                        } else {
                            markerCount++;
                            markerId = marker.getId();
                        }
                        builder.append(markerId).append(",");
                    }
                }
                return trimTrailingComma(builder.toString());
            }
            return "";
        }

        /**
         * Drops the last character whatever it is, so "1,2," becomes "1,2"; empty or null input
         * gives "".
         */
        private static String trimTrailingComma(String source) {
            if (TextUtils.isEmpty(source)) {
                return "";
            }
            return source.substring(0, source.length() - 1);
        }
    }

    private void centerOnCurrentPosition() {
        if (mapInitialPosition != null && mapView != null) {
            MapPoint driverMapPoint = mapInitialPosition;
            GeoPoint osmPoint = new GeoPoint(driverMapPoint.getLatitude(), driverMapPoint.getLongitude());
            mapView.getController().setCenter(osmPoint);
        }
    }

    /**
     * From API 29, tiles go to an "osmdroid" folder in the app cache, or null when it cannot be
     * created; earlier versions keep osmdroid's configured directory.
     */
    @Nullable
    private File getOsmCacheDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File storageDir = new File(getContext().getCacheDir(), "osmdroid");
            boolean directoryAvailable = true;
            if (!storageDir.exists()) {
                directoryAvailable = storageDir.mkdir();
            }

            return directoryAvailable ? storageDir : null;
        } else {
            return Configuration.getInstance().getOsmdroidTileCache();
        }
    }

    /**
     * Marker ids are parsed as ints. A positive id matches a descriptor with the same id. For a
     * negative id, a special descriptor matches by id, while any other descriptor matches a
     * negative-id marker whose stored descriptor is at the same point, whatever its id.
     * Non-numeric ids are logged and skipped.
     */
    private Marker findMarkerOverlay(MapObjectDescriptor markerDescriptor) {
        if (markerDescriptor == null || mapView == null) {
            return null;
        }
        List<Overlay> overlays = mapView.getOverlays();
        if (overlays == null) {
            return null;
        }
        for (Overlay overlay : Collections.unmodifiableList(overlays)) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (TextUtils.isEmpty(marker.getId())) {
                    continue;
                }
                try {
                    int markerType = Integer.parseInt(marker.getId());
                    MapObjectDescriptor markerData = markerDataByOverlay.get(marker);
                    if (markerType > 0) {
                        if (markerDescriptor.getId() != null && markerDescriptor.getId().equals(markerType)) {
                            return marker;
                        }
                        continue;
                    }

                    if (markerType < 0) {
                        if (isSpecialMarker(markerDescriptor)) {
                            if (markerDescriptor.getId() != null && markerDescriptor.getId().equals(markerType)) {
                                return marker;
                            }
                            continue;
                        }

                        if (markerType == -102) {
                            if (markerData != null && MapUtils.isSamePoint(markerDescriptor.getPosition(), markerData.getPosition())) {
                                return marker;
                            }
                        } else {
                            LatLng position = markerDescriptor.getPosition();
                            if (markerData != null && MapUtils.isSamePoint(position, markerData.getPosition())) {
                                return marker;
                            }
                        }
                    }
                } catch (NumberFormatException exc) {
                    ErrorLogger.getInstance().logError(exc);
                }
            }
        }

        return null;
    }

    /**
     * Projects the route's extreme points to pixels and passes their pixel extents to
     * compareBounds with two sizes of the visible area. Example: height 1920, bottomPadding 400,
     * longMapPadding 150 give 1220 and 1270 px of height; width 1080 with standardMapPadding 40
     * gives 1000 and 1040 px. A null point or no map returns 0.
     */
    private int computeZoomForBounds(LatLng northPoint, LatLng southPoint, LatLng eastPoint, LatLng westPoint) {
        if (northPoint == null || southPoint == null || eastPoint == null || westPoint == null || mapView == null) {
            return 0;
        }

        GeoPoint northGeoPoint = new GeoPoint(northPoint.latitude, northPoint.longitude);
        GeoPoint southGeoPoint = new GeoPoint(southPoint.latitude, southPoint.longitude);
        GeoPoint eastGeoPoint = new GeoPoint(eastPoint.latitude, eastPoint.longitude);
        GeoPoint westGeoPoint = new GeoPoint(westPoint.latitude, westPoint.longitude);

        Point northMapPoint = new Point();
        Point southMapPoint = new Point();
        Point eastMapPoint = new Point();
        Point westMapPoint = new Point();

        Projection projection = mapView.getProjection();

        projection.toPixels(northGeoPoint, northMapPoint);
        projection.toPixels(southGeoPoint, southMapPoint);
        projection.toPixels(westGeoPoint, westMapPoint);
        projection.toPixels(eastGeoPoint, eastMapPoint);

        // Корректируем размеры экрана, учитывая отступы
        double mapHeight = Math.max(getHeight() - (bottomPadding + longMapPadding * 2), 0);
        double mapWidth = Math.max(getWidth() - standardMapPadding * 2, 0);

        double yMetersPiece = Math.max(getHeight() - (bottomPadding + longMapPadding + 100), 0);
        double xMetersPiece = Math.max(getWidth() - standardMapPadding, 0);

        // Extents are clamped at 0, so a point set whose extremes cross in pixel space counts as
        // zero size instead of negative.
        double longDiff = Math.max(eastMapPoint.x - westMapPoint.x, 0);
        double latDiff = Math.max(southMapPoint.y - northMapPoint.y, 0);

        return compareBounds(yMetersPiece, mapHeight, xMetersPiece, mapWidth, latDiff, longDiff);
    }

    /**
     * Tints the round_marker drawable and draws it into a size × size bitmap; null when the
     * drawable or the tint result is missing.
     */
    private Drawable createRoundMarker(int color, int size) {
        Drawable roundMarker = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (roundMarker != null) {
            Drawable tinted = BitmapUtils.tint(roundMarker, color);
            if (tinted != null) {
                Bitmap bitmap = BitmapUtils.toBitmap(tinted, size, size);
                return new BitmapDrawable(getResources(), bitmap);
            }
        }
        return null;
    }

    private float zoomLevelRatio(float span, float previousSpan) {
        return (float) (Math.log(span / previousSpan) / Math.log(Math.PI));
    }

    /**
     * A flat, centered icon with no info window, used for the pulse circles.
     */
    private ExtendedMapView createIconOverlay(Drawable icon, GeoPoint osmPoint) {
        if (mapView == null) {
            return null;
        }

        ExtendedMapView marker = new ExtendedMapView(mapView);
        marker.setInfoWindow(null);
        marker.setFlat(true);
        marker.setIcon(icon);
        marker.setPosition(osmPoint);
        marker.setAnchor(0.5f, 0.5f);
        return marker;
    }

    /**
     * The descriptor id becomes the marker id string, which findMarkerOverlay and
     * removeStaleMarkers parse back to an int. Without an id the marker gets no click listener.
     * Special markers are anchored at 75% of their height, others at the center.
     */
    private Marker createMarkerOverlay(MapObjectDescriptor markerDescriptor) {
        if (markerDescriptor == null || mapView == null) {
            return null;
        }

        Marker marker = new Marker(mapView);
        marker.setInfoWindow(null);
        marker.setFlat(true);
        if (markerDescriptor.getId() != null) {
            marker.setId(markerDescriptor.getId().toString());
            marker.setOnMarkerClickListener((clickedMarker, map) -> onMarkerTapped(markerDescriptor, clickedMarker, map));
        }
        marker.setIcon(createMarkerDrawable(markerDescriptor));
        if (!isSpecialMarker(markerDescriptor)) {
            marker.setAnchor(0.5f, 0.5f);
        } else {
            marker.setAnchor(0.5f, 0.75f);
        }
        return marker;
    }

    /**
     * Publishes the tapped descriptor; returning false reports the tap as not consumed.
     */
    private boolean onMarkerTapped(MapObjectDescriptor mapObject, Marker marker, MapView mapView) {
        markerSubject.onNext(mapObject);
        return false;
    }

    /**
     * The boolean lets callers invalidate the map only when a position was actually set.
     */
    private boolean setMarkerPosition(Marker marker, GeoPoint point) {
        if (marker == null || point == null || mapView == null) {
            return false;
        }

        marker.setPosition(point);
        return true;
    }

    /**
     * Converts a vertical pixel distance to degrees of latitude at the current zoom. Example: 200
     * px at a ground resolution of 3 m per pixel gives 600 m, truncated to an int before
     * conversion. Zero pixels or a missing map give 0.
     */
    private double pixelsToLatOffset(MapPoint position, int pixels) {
        if (mapView == null || position == null) {
            return 0;
        }

        if (pixels == 0) {
            return 0;
        }

        double metersPerPixel = TileSystem.GroundResolution(position.getLatitude(), mapView.getZoomLevelDouble());

        return GeoMath.metersToDegrees((int) (pixels * metersPerPixel), position.getLatitude());
    }

    /**
     * The first step runs after 2 s. Each step animates to the point at targetZoom over 250 ms
     * and, in single-address ripple mode with targetZoom above 13, lowers it by 0.01 and repeats 2
     * s later. Example: going from 16 down to 13 takes 300 steps, about 10 minutes.
     */
    private void startZoomAnimation(MapPoint touchedPoint) {
        zoomHandler = new Handler();
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null && isNotNavigating()) {
                    GeoPoint osmPoint = new GeoPoint(touchedPoint.getLatitude(), touchedPoint.getLongitude());
                    mapView.getController().animateTo(osmPoint, targetZoom, 250L);

                    // Постепенно уменьшаем зум, пока он больше 13
                    if (targetZoom > 13 && isRippleSingleAddress()) {
                        targetZoom -= 0.01f;
                        if (zoomHandler != null) {
                            zoomHandler.postDelayed(this, 2000);
                        }
                    } else {
                        if (zoomHandler != null) {
                            zoomHandler.removeCallbacks(this);
                            isMapMoving = false;
                        }
                    }
                }
            }
        };
        // Запускаем анимацию через 2000 мс
        zoomHandler.postDelayed(zoomRunnable, 2000);
    }

    /**
     * -1 makes the next onPinch take a fresh distance baseline, and the null anchor makes it pick
     * a new gesture point.
     */
    private void resetGestureState() {
        lastMapZoom = -1f;
        lastGesturePoint = null;
    }

    /**
     * The stored descriptor stays as the map value and only its position queue is replaced, so its
     * current position, used to resume interrupted movement, is kept.
     */
    private void mergeMarkerState(Marker marker, MapObjectDescriptor markerDescriptor) {
        MapObjectDescriptor previous = markerDataByOverlay.get(marker);
        if (previous == null || previous == markerDescriptor) {
            return;
        }
        previous.setPositions(markerDescriptor.getPositions());
    }

    /**
     * Callers check centerPoint2 for null first. moveCameraTo lowers the center by the
     * bottom-padding gap before it and targetZoom are applied.
     */
    private void applyZoomAndCenter() {
        if (mapView == null) {
            return;
        }

        LatLng center = centerPoint2;
        MapPoint mapPoint = new MapPoint(center.latitude, center.longitude);
        moveCameraTo(mapPoint);
        GeoPoint osmPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
        mapView.getController().setCenter(osmPoint);
        mapView.getController().setZoom(targetZoom);

        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MAP_ZOOM", formatZoomLog(targetZoom));
    }

    /**
     * Collects stale markers first and removes them after the loop. Positive ids are checked
     * against the list by isMarkerStillValid. Each negative id has its own rule, based on the
     * display mode and on whether its stored descriptor still matches the list entry with that id.
     */
    private void removeStaleMarkers(List<MapObjectDescriptor> markersList) {
        List<Marker> markersToDelete = new ArrayList<>();
        StringBuilder deletedMarkers = new StringBuilder();

        if (markersList == null) {
            return;
        }

        if (mapView != null && mapView.getOverlays() != null) {
            List<Overlay> overlays = Collections.unmodifiableList(mapView.getOverlays());
            for (Overlay overlay : overlays) {
                if (overlay instanceof Marker) {
                    Marker marker = (Marker) overlay;
                    if (TextUtils.isEmpty(marker.getId())) {
                        continue;
                    }

                    try {
                        int markerType = Integer.parseInt(marker.getId());

                        if (markerType > 0 && !isMarkerStillValid(markersList, markerType, marker, markerDataByOverlay.get(marker))) {
                            markersToDelete.add(marker);
                            continue;
                        }

                        if (markerType < 0) {
                            MapObjectDescriptor markerData = markerDataByOverlay.get(marker);
                            MapObjectDescriptor markerDataInList = findMarkerByTag(markerType, markersList);
                            switch (markerType) {
                                // Removed when its stored descriptor is no longer in the list, or
                                // when the list's entry with this id is at a different point.
                                case -102:
                                    if (!containsMarker(markersList, markerData)) {
                                        markersToDelete.add(marker);
                                    } else if (markerData != null && markerDataInList != null &&
                                            !MapUtils.isSamePoint(markerDataInList.getPosition(), markerData.getPosition())) {
                                        markersToDelete.add(marker);
                                    }
                                    break;

                                // Kept only in the five modes named here and while its location
                                // matches the list entry.
                                case -103:
                                    if (!(markersDisplayingType == MapMode.MAIN_SCREEN_CREWS ||
                                            markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                            markersDisplayingType == MapMode.RIPPLE_ANIMATION ||
                                            markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                            markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                                            || !isSameLocation(markerData, markerDataInList)) {
                                        markersToDelete.add(marker);
                                    }
                                    break;

                                // An active road-event flag removes the marker and clears the
                                // flag, so only one -105 marker per pass is removed that way;
                                // otherwise it goes once its stored start/end range no longer
                                // holds.
                                case -105:
                                    if (RoadEventManager.getInstance().isRoadEventActive()) {
                                        RoadEventManager.getInstance().setRoadEventActive(false);
                                        markersToDelete.add(marker);
                                    } else if (markerData != null && !isWithinDateRange(markerData.getStartDate(), markerData.getEndDate())) {
                                        markersToDelete.add(marker);
                                    }
                                    break;

                                // In PRE_SCREEN_CREWS and any mode not named here it is removed
                                // outright; in the others it stays while its location matches.
                                case -101:
                                    if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                                        if (!isSameLocation(markerData, markerDataInList)) {
                                            markersToDelete.add(marker);
                                        }
                                    } else if (markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
                                        markersToDelete.add(marker);
                                    } else if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                            markersDisplayingType == MapMode.RIPPLE_ANIMATION ||
                                            markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                            markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                        if (!isSameLocation(markerData, markerDataInList)) {
                                            markersToDelete.add(marker);
                                        }
                                    } else {
                                        markersToDelete.add(marker);
                                    }
                                    break;

                                // A change of marker kind, a moved location or, on the main
                                // screen, a different tag each remove it. Since these checks do
                                // not exclude each other, the same marker can be added twice and
                                // counted twice in the log.
                                case -100:
                                    if (markerDataInList != null && markerData != null && markerData.getMarkerKind() != markerDataInList.getMarkerKind()) {
                                        markersToDelete.add(marker);
                                    }
                                    if (!isSameLocation(markerData, markerDataInList)) {
                                        markersToDelete.add(marker);
                                    } else if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                                        Integer typeForMarkerInList = getMarkerTag(markerDataInList);
                                        Integer typeForMarker = getMarkerTag(markerData);
                                        if (typeForMarkerInList == null || typeForMarker == null || !typeForMarkerInList.equals(typeForMarker)) {
                                            markersToDelete.add(marker);
                                        }
                                    } else if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                            markersDisplayingType == MapMode.RIPPLE_ANIMATION ||
                                            markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                            markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                        if (!isSameLocation(markerData, markerDataInList)) {
                                            markersToDelete.add(marker);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (NumberFormatException exc) {
                        ErrorLogger.getInstance().logError(exc);
                    }
                }
            }
        }

        // Удаляем после обхода, чтобы не менять список оверлеев в цикле
        for (Marker marker : markersToDelete) {
            if (mapView.getOverlays() != null) {
                mapView.getOverlays().remove(marker);
                markerDataByOverlay.remove(marker);
                deletedMarkers.append(marker.getId()).append(",");
            }
        }
        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS",
                String.format(Locale.US, "Markers removed (%1$d): %2$s", markersToDelete.size(),
                        OverlayIdLog.trimTrailingComma(deletedMarkers.toString())));
    }

    /**
     * Draws the balanced route once as a background line at index 0, under the chunked track that
     * drawTrackInChunks adds on top.
     */
    private void drawAnimTrack(Route animatableRoute) {
        if (animTrackOverlay != null || animatableRoute == null || mapView == null) {
            return;
        }

        MapPoint[] routePoints = getBalancedRoute(animatableRoute);
        if (routePoints != null && routePoints.length > 0) {
            List<GeoPoint> zombieGeoPoint = new ArrayList<>(routePoints.length);
            for (MapPoint p : routePoints) {
                if (p == null) {
                    continue;
                }
                zombieGeoPoint.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
            }

            animTrackOverlay = new Polyline();
            animTrackOverlay.setPoints(zombieGeoPoint);
            animTrackOverlay.getOutlinePaint().setStrokeWidth(animatableRoute.getStrokeWidth());
            animTrackOverlay.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
            animTrackOverlay.setInfoWindow(null);

            // Добавляем первым
            mapView.getOverlays().add(0, animTrackOverlay);
        }

        if (mapView.getOverlays() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Compares each drawn track with the current order and removes any that no longer matches, so
     * the drawers, whose once-only guards are now reopen, can draw it again. Without a current
     * order the chunked track and its background go too. When only the balanced route changed,
     * balancedRoute is also cleared.
     */
    private void updateTrackOverlays() {
        if (mapView == null)
            return;

        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        MapPoint[] orderRoute = null;
        // Маршрут заказа, а без заказа - текущий маршрут
        orderRoute = order != null ? order.getRoutePoints() : orderManager.getRoutePoints();
        boolean actionProgress = order != null && order.isCompleted();

        if (routeTrackOverlay != null) {
            Route mapRoute = null;
            if (routeTrackOverlay != null) {
                mapRoute = this.stopsRoute;
            }
            // Проверка есть ли разница между маршрутами
            Route routeToCompare = this.stopsRoute;
            // mapRoute and routeToCompare both hold stopsRoute here, so the null check on
            // routeToCompare also covers mapRoute.getPoints().
            if (routeToCompare != null
                    && (orderRoute == null
                    || orderRoute.length == 0
                    || orderManager.isRouteChanged(mapRoute.getPoints(), orderRoute)
                    || actionProgress
                    || isCrewsUpdateAllowed())) {

                mapView.getOverlays().remove(routeTrackOverlay);
                this.stopsRoute = null;
                routeTrackOverlay = null;
            }
        }

        MapPoint[] orderDepartureAddress = null;
        if (order != null) {
            orderDepartureAddress = order.getDepartureTrack(false);
        }
        boolean isSameAddress = order != null && order.isCrewArrived() ? true : false;
        // The departure track is removed once the crew has arrived, when the order has no
        // departure track, or when it differs from the drawn one.
        if (this.departureRoute != null && departureTrackOverlay != null && (orderDepartureAddress == null
                || orderDepartureAddress.length == 0
                || isSameAddress
                || orderManager.isRouteChanged(departureRoute.getPoints(), orderDepartureAddress))) {
            mapView.getOverlays().remove(departureTrackOverlay);

            this.departureRoute = null;
            departureTrackOverlay = null;
        }

        MapPoint[] orderArrivalAddress = null;
        if (order != null) {
            orderArrivalAddress = order.getTrackFromPickup();
        }
        if (this.arrivalRoute != null && arrivalTrackOverlay != null && (orderArrivalAddress == null
                || orderArrivalAddress.length == 0
                || orderManager.isRouteChanged(arrivalRoute.getPoints(), orderArrivalAddress))) {
            mapView.getOverlays().remove(arrivalTrackOverlay);

            this.arrivalRoute = null;
            arrivalTrackOverlay = null;
        }

        if (!OrderManager.getInstance().hasCurrentOrder()) {
            clearPendingTracks();
            cancelTrackLoad();
            removeRouteOverlay();
        } else if (balancedRoute != null && orderManager.isRouteChanged(balancedRoute.getPoints(), getRouteForOrder(order))) {
            removeRouteOverlay();
            clearPendingTracks();
            cancelTrackLoad();
            balancedRoute = null;
        }
    }

    /**
     * The list is emptied even without a map, so overlays removed along with the map are not
     * tracked any more.
     */
    private void clearPendingTracks() {
        if (!pendingTrackOverlays.isEmpty() && mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            if (overlays != null) {
                for (Polyline overlay : pendingTrackOverlays) {
                    if (overlay != null) {
                        overlays.remove(overlay);
                    }
                }
            }
            mapView.invalidate();
        }
        pendingTrackOverlays.clear();
    }

    /**
     * Removes only the animated route's background line; the chunk pieces are handled by
     * clearPendingTracks.
     */
    private void removeRouteOverlay() {
        if (mapView == null || animTrackOverlay == null) {
            return;
        }
        List<Overlay> overlays = mapView.getOverlays();
        if (overlays != null) {
            overlays.remove(animTrackOverlay);
            animTrackOverlay = null;
        }
    }

    /**
     * The marker view is rendered to a bitmap once per overlay creation; updates change alpha,
     * icon rotation or position, not this view.
     */
    private Drawable createMarkerDrawable(MapObjectDescriptor markerDescriptor) {
        Bitmap markerBitmap = BitmapUtils.createBitmap(createMarkerView(markerDescriptor, shouldShowMarker(markerDescriptor)));
        return new BitmapDrawable(getResources(), markerBitmap);
    }

    /**
     * Sets isInitialized back to true even when nothing was loading, which lets
     * dispatchTrackUpdate start the next animated track.
     */
    private void cancelTrackLoad() {
        if (trackLoadSubscription != null) {
            trackLoadSubscription.dispose();
            trackLoadSubscription = null;
        }
        isInitialized = true;
    }

    /**
     * lastZoom is recorded before the null-point check. The first tick comes after 100 ms and then
     * every 5 ms; onBackpressureLatest drops ticks the main thread cannot keep up with.
     */
    private void scheduleZoomAfterDelay(LatLng overPoint, float newZoom, boolean updatePoint) {
        if (zoomSubscription != null && !zoomSubscription.isDisposed()) {
            zoomSubscription.dispose();
        }

        if (mapView != null) {
            lastZoom = mapView.getZoomLevelDouble();
        }
        if (overPoint == null) {
            return;
        }

        zoomSubscription = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(delay -> stepZoomAnimation(newZoom, overPoint, updatePoint, delay));
    }

    /**
     * Correction is turned off for this call so the route center is used unshifted, then restored.
     * The move still needs isFirstDraw, and centerPoint2 must be set.
     */
    private void recenterOnTarget() {
        if (mapView == null) {
            return;
        }

        MapPoint targetPoint = new MapPoint();
        MapPoint actualZoom = new MapPoint(centerPoint2.latitude, centerPoint2.longitude);

        targetPoint.setLatitude(mapView.getMapCenter().getLatitude());
        targetPoint.setLongitude(mapView.getMapCenter().getLongitude());

        // The camera moves only when its center differs from the route center.
        if (!targetPoint.isSamePoint(actualZoom)) {
            boolean original = shouldUseCoordinatesCorrection;
            shouldUseCoordinatesCorrection = false;
            moveCameraToPosition(actualZoom, true);
            shouldUseCoordinatesCorrection = original;
        }
    }

    /**
     * Moves a marker one leg, from findMarkerPosition's start to the head of its queue. The icon
     * is rotated to the bearing, using computeBearing when bearingTo returns -1. If the two
     * positions are equal, the marker snaps to its position and the head is dropped with no
     * follow-up. Otherwise an animator runs for the remaining time of an interrupted leg, or the
     * full duration, and its end listener chains the next leg.
     */
    private void animateMarkerToNext(Marker marker) {
        AnimatedPosition firstPosition = findMarkerPosition(marker);
        if (firstPosition == null) {
            return;
        }

        MapObjectDescriptor markerDescriptor = markerDataByOverlay.get(marker);
        if (markerDescriptor == null) {
            return;
        }

        Queue<AnimatedPosition> positionsQueue = markerDescriptor.getPositions();
        if (positionsQueue.isEmpty()) {
            return;
        }

        // peek leaves the end point in the queue; it is only removed when a later call polls it as
        // the next start.
        AnimatedPosition secondPosition = positionsQueue.peek();
        if (secondPosition == null || !secondPosition.isValid()) {
            return;
        }
            MapUtils mapUtils = new MapUtils();

            // Если курс не определён, вычисляем его по координатам
            float markerBearing = firstPosition.bearingTo(secondPosition);
            if (markerBearing == -1) {
                LatLng firstLatLng = firstPosition.getLatLng();
                LatLng secondLatLng = secondPosition.getLatLng();
                markerBearing = mapUtils.computeBearing(firstLatLng, secondLatLng);
            }

            final float offset = markerBearing;

            // The icon is rebuilt from the crew type's bitmap on every leg, so the rotation is not
            // added on top of a previous one.
            final Bitmap post = CrewType.getMarkerBitmap(markerDescriptor.getCrewTypeId(CrewMarkerFactory.getDefaultCrewIndex()));
            Bitmap rotatedPost = BitmapUtils.rotate(post, offset);
            Drawable image = new BitmapDrawable(getResources(), rotatedPost);
            marker.setIcon(image);

            // Если первая и вторая позиции совпадают
            if (firstPosition.isSamePosition(secondPosition)) {
                // Обновление маркера
                refreshMarkerPosition(marker, markerDescriptor.getPosition());
                positionsQueue.poll();
                // Если маркер не стоит на месте, выполняется основная логика анимации
            } else {
                // Длительность: оставшееся время или полное
                long travelDuration = 0;
                if (firstPosition.getRemainingDuration() != 0) {
                    travelDuration = firstPosition.getRemainingDuration() / 1;
                } else {
                    travelDuration = firstPosition.getDuration() / 1;
                }

                // Логика анимации движения маркера
                ValueAnimator animator = ValueAnimator.ofObject(new MapUtils.LatLngEvaluator(), firstPosition.getLatLng(),
                        secondPosition.getLatLng());

                if (firstPosition.isSamePosition(secondPosition)) {
                    refreshMarkerPosition(marker, firstPosition.getLatLng());
                    if (markerDescriptor.getId() == 1) {
                        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS_ANIM", String.format(Locale.US,
                                "static1 %1$s in %2$d ms", firstPosition.getLatLng().toString(), travelDuration));
                    }
                    positionsQueue.poll();
                    scheduleMarkerAnimation(marker, travelDuration);
                } else {
                    if (markerDescriptor.getId() == 1) {
                        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS_ANIM",
                                String.format(Locale.US,
                                        "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                                        firstPosition.getLatLng().toString(), secondPosition.getLatLng().toString(),
                                        travelDuration, positionsQueue.size()));
                    }

                    // Установка продолжительности анимации
                    animator.setDuration(travelDuration);
                    animator.setInterpolator(linearInterpolator);

                    // Добавляем слушателя обновлений для аниматора
                    animator.addUpdateListener(
                            createUpdateListener(marker, firstPosition, markerDescriptor));

                    // Добавляем listener для движения маркера
                    AnimatedPosition finalization = secondPosition;
                    Animator.AnimatorListener moveListener =
                            createMoveListener(marker, firstPosition, finalization, travelDuration, animator, markerDescriptor, positionsQueue);
                    animator.addListener(moveListener);

                    // Kept in animators until the end listener removes it.
                    animators.add(animator);
                    animator.start();
                }
            }
    }

    /**
     * Animated counterpart of applyZoomAndCenter that leaves the zoom as it is; it needs
     * centerPoint2 to be set.
     */
    private void centerOnRouteTarget() {
        if (mapView == null) {
            return;
        }
        LatLng cameraPosition = centerPoint2;
        MapPoint mapPoint = new MapPoint(cameraPosition.latitude, cameraPosition.longitude);
        moveCameraTo(mapPoint);
        GeoPoint geoPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
        mapView.getController().animateTo(geoPoint);
    }

    /**
     * Declared with throws so it fits the Rx action in scheduleMarkerAnimation; it just starts the
     * next leg.
     */
    private void retryMarkerAnimation(Marker marker) throws Exception {
        animateMarkerToNext(marker);
    }

    /**
     * Called 750 ms after setMapCenter to allow moveCameraToPosition again.
     */
    private void markZoomDone() {
        isFirstDraw = true;
    }

    /**
     * Each frame adds 2 px and builds a new bitmap in the animated color. Example: at 60 updates
     * per second over 6000 ms, about 360 frames make the circle about 730 px across.
     */
    private void updateIconSize(ExtendedMapView marker, ValueAnimator valueAnimator) {
        Integer animatedColor = (Integer) valueAnimator.getAnimatedValue();
        marker.setIconSize(marker.getIconSize() + 2);
        Drawable roundMarkerFade = createRoundMarker(animatedColor, marker.getIconSize());
        marker.setIcon(roundMarkerFade);
        marker.setAlpha(0.75f);
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Each tick adds 0.02 zoom and re-centers so the anchor stays under the pin row or the touch.
     * It stops at 1.125 times lastZoom or once the next step would reach maxZoom, then sets
     * isFirstDraw again. Example: from 12 it stops at 13.5 after about 75 ticks of 5 ms; from 16
     * it would stop at 18.
     */
    private void stepZoomAnimation(float maxZoom, LatLng center, boolean anchoredToTouch, Long delay) throws Exception {
        if (mapView == null || mapView.getZoomLevelDouble() >= lastZoom * 1.125) {
            if (mapView != null) {
                zoomSubscription.dispose();
                isFirstDraw = true;
            }
            return;
        }

        double newZoom = mapView.getZoomLevelDouble() + 0.02f;
        if (newZoom >= maxZoom) {
            if (mapView != null) {
                zoomSubscription.dispose();
                isFirstDraw = true;
            }
            return;
        }

        double fakeZoom = (float) mapView.getZoomLevelDouble() + 0.01f;

        MapPoint mapPoint = new MapPoint();
        mapPoint.setLatitude(center.latitude);
        mapPoint.setLongitude(center.longitude);

        if (anchoredToTouch) {
            mapPoint = shiftCenterToTouch(mapPoint, (float) fakeZoom - 0.0027f);
        } else {
            mapPoint = offsetCenterByPixels(mapPoint, fakeZoom - 0.0027f, false);
        }

        GeoPoint osmPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());

        double targetZoom = mapView.getZoomLevelDouble() + 0.02f;
        mapView.getController().setCenter(osmPoint);
        mapView.getController().setZoom((float) Math.min(targetZoom, maxZoom));
    }

    /**
     * The first list entry with the marker's id decides. An entry with no position, or with
     * latitude or longitude at or below 0, keeps the marker. A change of selection removes it. A
     * fixed-position entry keeps it only if both positions are equal after NumberUtils.round to 5
     * digits. A marker with no entry in the list is removed.
     */
    private boolean isMarkerStillValid(List<MapObjectDescriptor> markersList, int markerType, Marker marker, MapObjectDescriptor markerData) {
        if (markersList == null || marker == null || marker.getPosition() == null || markerData == null) {
            return false;
        }

        LatLng overlayPosition = new LatLng(NumberUtils.round(marker.getPosition().getLatitude(), 5),
                    NumberUtils.round(marker.getPosition().getLongitude(), 5));

        for (MapObjectDescriptor mapObject : markersList) {
                    if (mapObject == null || mapObject.getId() == null || !mapObject.getId().equals(markerType)) {
                        continue;
                    }

                    if (mapObject.getPosition() == null || mapObject.getPosition().latitude <= 0 || mapObject.getPosition().longitude <= 0)
                        return true;

                    if (mapObject.isSelected() && !markerData.isSelected()) {
                                return false;
                    }
                    if (!mapObject.isSelected() && markerData.isSelected()) {
                                return false;
                    }

                    if (mapObject.hasFixedPosition()) {
                        LatLng markerPosition = new LatLng(NumberUtils.round(mapObject.getPosition().latitude, 5),
                                    NumberUtils.round(mapObject.getPosition().longitude, 5));
                        return markerPosition.equals(overlayPosition);
                    }

                    return true;
                }
        return false;
    }

    /**
     * Turns interval ticks 0 to n-1 into 1 to n, so the last tick equals the chunk total.
     */
    private static Long incrementTick(Long value) throws Exception {
        return value + 1;
    }

    /**
     * Tick t picks index total - t, so pieces are added from the route's end toward its start,
     * each at overlay index 0. Indexes between chunk starts are null and skipped. Example: 250
     * points (chunk size 2) add one piece every other tick.
     */
    private void addTrackChunk(int totalChunks, Polyline[] chunks, Long delay) throws Exception {
        int index = totalChunks - delay.intValue();
        Polyline overlay = chunks[index];
        if (overlay != null && mapView.getOverlays() != null) {
            mapView.getOverlays().add(0, overlay);
            mapView.invalidate();
            pendingTrackOverlays.add(overlay);
        }
    }

    /**
     * True only on the final tick, when all pieces have been added.
     */
    private static boolean isChunkDone(int totalChunks, Long delay) throws Exception {
        return delay >= totalChunks;
    }

    /**
     * Runs 1 s after the last piece. It records balancedRoute, takes the pieces off and then draws
     * them again, so the chunked drawing repeats until cancelTrackLoad or clearPendingTracks stops
     * it.
     */
    private void onTrackLoaded(Route routeCopy, Long tick) throws Exception {
        balancedRoute = routeCopy;
        // Удаляем нарисованные части трека
        clearPendingTracks();

        MapPoint[] balanced = getBalancedRoute(routeCopy);
        if (balanced == null || balanced.length == 0) {
            // Создаем сбалансированный трек, если не создан
            setBalancedTrack(routeCopy);
        }
        drawTrackInChunks(routeCopy);
    }

    /**
     * The work happens in doOnNext; the subscriber only needs a consumer.
     */
    private static void ignoreTick(Long value) throws Exception {
    }
    /**
     * finalization is the leg's start position (see createUpdateListener). Overwriting its LatLng
     * on each frame means that, if the leg is cut short, it holds the spot where the marker
     * stopped and the resumed leg starts there.
     */
    private void onMarkerAnimationUpdate(
            AnimatedPosition finalization,
            MapObjectDescriptor markerDescriptor2,
            Marker marker,
            ValueAnimator animation) {

        if (!(animation.getAnimatedValue() instanceof LatLng)) {
            return;
        }

        LatLng newLocation = (LatLng) animation.getAnimatedValue();
        if (newLocation == null) {
            return;
        }

        // Если finalization существует, обновляем его позицию.
        if (finalization != null) {
            finalization.setLatLng(newLocation);
        }

        // Если есть markerDescriptor2, то обновляем его параметры.
        if (markerDescriptor2 != null) {
            markerDescriptor2.setCurrentPosition(finalization);
            if (finalization != null && finalization.getLatLng() != null) {
                markerDescriptor2.setPosition(finalization.getLatLng());
            }
        }

        // Обновляем координаты заказа, если мы отображаем его маркер.
        updateOrderCoordinates(newLocation.latitude, newLocation.longitude);

        // Обновляем позицию маркера на карте, если она установлена.
        if (setMarkerPosition(marker, new GeoPoint(newLocation.latitude, newLocation.longitude))) {
            mapView.invalidate();
        }
    }

    /**
     * Snaps the marker to position with no animation, redrawing only if the position was set.
     */
    private void refreshMarkerPosition(Marker marker, LatLng position) {
        if (marker == null || position == null) {
            return;
        }

        boolean positionUpdated = setMarkerPosition(marker, new GeoPoint(position.latitude, position.longitude));
        if (positionUpdated && mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Clears isMapMoving. In ORDERS_HISTORY it recenters on the route when asked, and if the zoom
     * crossed 14 since initialZoom it rebuilds the markers, because shouldShowMarker changes its
     * answer at 14.
     */
    private void finishZoomStep(Handler handler, Runnable runnable, boolean shouldRepositionPin) {
        handler.removeCallbacksAndMessages(runnable);
        isMapMoving = false;

        if (shouldRepositionPin && centerPoint2 != null && markersDisplayingType == MapMode.ORDERS_HISTORY) {
            recenterOnTarget();
        }

        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MAP_ZOOM", "zoom ok");

        if (zoomCrossesThreshold()) {
            isFirstUpdate = true;
            updateByMarkersType();
        }
    }

    /**
     * Passes the leg's start position as finalization, so the start object is updated frame by
     * frame.
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener(
            Marker marker,
            AnimatedPosition finalization,
            MapObjectDescriptor markerDescriptor2
    ) {
        return animation -> onMarkerAnimationUpdate(finalization, markerDescriptor2, marker, animation);
    }

    /**
     * onAnimationStart stamps the start time and clears the remaining time. onAnimationEnd, which
     * Android also calls after a cancel, compares the elapsed time with the duration. Example: a
     * 3000 ms leg stopped after 1200 ms stores 1800 ms remaining and keeps the start as the
     * current position, so the next call resumes it. A leg that completes moves on to the next
     * point in the queue, or records its end point as current.
     */
    private Animator.AnimatorListener createMoveListener(
            Marker marker,
            AnimatedPosition startPosition,
            AnimatedPosition endPosition,
            long travelDuration,
            ValueAnimator animator,
            MapObjectDescriptor markerDescriptor,
            Queue<AnimatedPosition> positionsQueue
    ) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {
                if (markerDescriptor.getId() == 1) {
                    ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS_ANIM", "animation start");
                }
                startPosition.setStartTime(System.currentTimeMillis());
                startPosition.setRemainingDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                long elapsed = System.currentTimeMillis() - startPosition.getStartTime();
                if (elapsed < travelDuration) {
                    // Анимация прервана: запоминаем оставшееся время
                    if (markerDescriptor.getId() == 1) {
                        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    startPosition.setRemainingDuration(Math.max(travelDuration - elapsed, 0L));
                    markerDescriptor.setCurrentPosition(startPosition);
                } else {
                    if (markerDescriptor.getId() == 1) {
                        ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    if (!positionsQueue.isEmpty()) {
                        markerDescriptor.setCurrentPosition(null);
                        animateMarkerToNext(marker);
                    } else {
                        markerDescriptor.setCurrentPosition(endPosition);
                    }
                }
                animators.remove(animator);
            }
        };
    }

    /**
     * Waits delay ms off the main thread, then starts the next leg on the main thread.
     */
    private void scheduleMarkerAnimation(Marker marker, long delay) {
        Disposable disposable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> retryMarkerAnimation(marker), ErrorLogger.getInstance()::logError);
        // Kept in animatorDisposables so pending starts can be disposed with the rest. Errors go to
        // ErrorLogger.
        animatorDisposables.add(disposable);
    }

    /**
     * Returns the start of the next leg, or null when there is nothing to animate. Negative-id
     * markers are snapped to their descriptor position on each call. With one or no queued
     * position, positive-id markers are snapped and null is returned. An interrupted start stored
     * as the current position is preferred; otherwise the queue head is polled. Example: queue [A,
     * B, C] with no current returns A and leaves B at the head.
     */
    private AnimatedPosition findMarkerPosition(Marker marker) {
        if (marker == null) {
            return null;
        }

        MapObjectDescriptor descriptor = markerDataByOverlay.get(marker);
        if (descriptor == null) {
            return null;
        }

        if (descriptor.getId() == null) {
            return null;
        }

        if (descriptor.getId() < 0) {
            refreshMarkerPosition(marker, descriptor.getPosition());
        }

        Queue<AnimatedPosition> queue = descriptor.getPositions();
        if (queue.size() <= 1) {
            if (descriptor.getId() > 0) {
                refreshMarkerPosition(marker, descriptor.getPosition());
                if (descriptor.getId() == 1) {
                    ErrorLogger.getInstance().log(OsmRouteMapView.class, "MARKERS_ANIM",
                            String.format("static0 %s", descriptor.getPosition().toString()));
                }
            }
            return null;
        }

        AnimatedPosition removedPosition = descriptor.getCurrentPosition();
        if (removedPosition != null && removedPosition.isValid()) {
            return removedPosition;
        }

        return queue.poll();
    }

    /**
     * Reads the live zoom into currentZoom. Example: initialZoom 13.5 and current 14.2 cross the
     * line; a zoom of exactly 14 on either side does not count.
     */
    private boolean zoomCrossesThreshold() {
        currentZoom = (float) mapView.getZoomLevelDouble();
        // Зум пересёк порог 14 в ту или другую сторону
        return (initialZoom < 14 && currentZoom > 14 || initialZoom > 14 && currentZoom < 14);
    }

    /**
     * Uses the direction in firstHash: -1 logs zoom in, 1 logs zoom out, anything else "zoom ok".
     */
    private String formatZoomLog(double initialZoom2) {
        if (firstHash == -1) {
            return String.format(Locale.ENGLISH,
                    "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f", initialZoom2,
                    centerPoint2.latitude, centerPoint2.longitude);
        } else if (firstHash == 1) {
            return String.format(Locale.ENGLISH,
                    "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f", initialZoom2,
                    centerPoint2.latitude, centerPoint2.longitude);
        }
        return "zoom ok";
    }

    /**
     * Splits the balanced route into about 100 polylines and adds them one per interval tick. Each
     * piece copies chunkSize + 1 points, so neighboring pieces share an end point and join up.
     * Example: 250 points give chunk size 2 and pieces [0..2], [2..4] and so on up to [248..250];
     * the copy past the end is padded with nulls, which are skipped.
     */
    private void drawTrackInChunks(Route routeCopy) {
        MapPoint[] routeCopyGeoPoints = getBalancedRoute(routeCopy);
        if (routeCopyGeoPoints == null || routeCopyGeoPoints.length == 0 || mapView == null) {
            return;
        }

        // False blocks dispatchTrackUpdate from starting another animated track until
        // cancelTrackLoad sets it back to true.
        isInitialized = false;

        int total = routeCopyGeoPoints.length;
        int chunkSize = 1;
        if (total > 100) {
            chunkSize = Math.max(1, total / 100);
        }

        Polyline[] chunks = new Polyline[total * chunkSize];

        for (int i = 0; i < total; i += chunkSize) {
            MapPoint[] geoPointsPiece = Arrays.copyOfRange(routeCopyGeoPoints, i, i + chunkSize + 1);
            if (geoPointsPiece.length > 0) {
                List<GeoPoint> points = new ArrayList<>(geoPointsPiece.length);
                for (MapPoint point : geoPointsPiece) {
                    if (point != null && point.isValid()) {
                        points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                Polyline routeTrackOverlay2 = new Polyline();
                routeTrackOverlay2.setPoints(points);
                routeTrackOverlay2.getOutlinePaint().setStrokeWidth(routeCopy.getStrokeWidth());
                routeTrackOverlay2.getOutlinePaint().setColor(routeCopy.getColor());
                routeTrackOverlay2.setInfoWindow(null);

                chunks[i] = routeTrackOverlay2;
            }
        }

        if (chunks.length > 0) {
            // The tick interval comes from computeAnimationDuration for the point count;
            // take(total) limits the run to one tick per point index.
            long stepDelay = computeAnimationDuration(routeCopyGeoPoints.length);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            trackLoadSubscription = Flowable.interval(stepDelay, unit)
                    .take(total)
                    .map(OsmRouteMapView::incrementTick)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(delay -> addTrackChunk(total, chunks, delay))
                    .filter(delay -> isChunkDone(total, delay))
                    .delay(1000L, unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(tick -> onTrackLoaded(routeCopy, tick))
                    .subscribe(OsmRouteMapView::ignoreTick, ErrorLogger.getInstance()::logError);
        }
    }

    /**
     * Drawn once per stopsRoute, and only again after stopsRoute is cleared. Null points are
     * skipped.
     */
    private void drawRouteTrack(Route routeCopy) {
        if (mapView == null || stopsRoute != null || !shouldShowRoute()) {
            return;
        }
        // shouldShowRoute is checked above, so the track is drawn only in the states the base
        // class allows.
        MapPoint[] routeGeoPoint = routeCopy.getPoints();
        if (routeGeoPoint != null && routeGeoPoint.length > 0 && mapView != null) {
            List<GeoPoint> zombieGeoPoint = new ArrayList<>(routeGeoPoint.length);

            for (MapPoint p : routeGeoPoint) {
                if (p == null) {
                    continue;
                }
                zombieGeoPoint.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
            }

            routeTrackOverlay = new Polyline();
            routeTrackOverlay.setPoints(zombieGeoPoint);
            routeTrackOverlay.getOutlinePaint().setStrokeWidth(routeCopy.getStrokeWidth());
            routeTrackOverlay.getOutlinePaint().setColor(routeCopy.getColor());
            routeTrackOverlay.setInfoWindow(null);

            // Добавляем первым
            mapView.getOverlays().add(0, routeTrackOverlay);
            this.stopsRoute = routeCopy;
        }

        if (mapView != null && mapView.getOverlays() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Drawn once per departureRoute, at overlay index 3, above the first three decor overlays;
     * that index needs at least three overlays already in the list.
     */
    private void drawDepartureTrack(Route routeCopy) {
        if (mapView == null || departureRoute != null) {
            return;
        }
        MapPoint[] routeGeoPoint = routeCopy.getPoints();
        if (routeGeoPoint != null && routeGeoPoint.length > 0 && mapView != null) {
            List<GeoPoint> zombieGeoPoint = new ArrayList<>(routeGeoPoint.length);

            for (MapPoint p : routeGeoPoint) {
                if (p == null) {
                    continue;
                }
                zombieGeoPoint.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
            }

            departureTrackOverlay = new Polyline();
            departureTrackOverlay.setPoints(zombieGeoPoint);
            departureTrackOverlay.getOutlinePaint().setStrokeWidth(routeCopy.getStrokeWidth());
            departureTrackOverlay.getOutlinePaint().setColor(routeCopy.getColor());
            departureTrackOverlay.setInfoWindow(null);

            // Добавляем на позицию 3 в списке оверлеев
            mapView.getOverlays().add(3, departureTrackOverlay);
            this.departureRoute = routeCopy;
        }

        if (mapView != null && mapView.getOverlays() != null) {
            mapView.invalidate();
        }
    }

    /**
     * An animated route is drawn only when no chunked drawing is running. It resets the pieces,
     * stores the balanced track, then draws the background line and starts the chunks.
     * Non-animated routes with this id become the arrival track.
     */
    private void dispatchTrackUpdate(Route routeCopy) {
        if (routeCopy.isAnimated()) {
            if (isInitialized) {
                clearPendingTracks();
                cancelTrackLoad();

                setBalancedTrack(routeCopy);
                drawAnimTrack(routeCopy);
                drawTrackInChunks(routeCopy);
            }
        } else {
            drawArrivalTrack(routeCopy);
        }
    }

    /**
     * Drawn once per arrivalRoute at index 0, beneath the decor overlays and markers.
     */
    private void drawArrivalTrack(Route routeCopy) {
        if (mapView == null || arrivalRoute != null) {
            return;
        }
        MapPoint[] routeGeoPoint = routeCopy.getPoints();
        if (routeGeoPoint != null && routeGeoPoint.length > 0 && mapView != null) {
            List<GeoPoint> zombieGeoPoint = new ArrayList<>(routeGeoPoint.length);

            for (MapPoint p : routeGeoPoint) {
                if (p == null) {
                    continue;
                }
                zombieGeoPoint.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
            }

            arrivalTrackOverlay = new Polyline();
            arrivalTrackOverlay.setPoints(zombieGeoPoint);
            arrivalTrackOverlay.getOutlinePaint().setStrokeWidth(routeCopy.getStrokeWidth());
            arrivalTrackOverlay.getOutlinePaint().setColor(routeCopy.getColor());
            arrivalTrackOverlay.setInfoWindow(null);

            // Добавляем первым
            mapView.getOverlays().add(0, arrivalTrackOverlay);
            this.arrivalRoute = routeCopy;
        }

        if (mapView != null && mapView.getOverlays() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Shifts latitude by the pixel gap between the view center and the pin's top margin. Example:
     * height 1920 and margin 560 give 400 px, which at 3 m per pixel is 1200 m. upward adds the
     * offset (pin row to map point), and false subtracts it (point to the camera center that puts
     * it at the pin row).
     */
    protected MapPoint offsetCenterByPixels(MapPoint point, double zoom, boolean upward) {
        double metersPerPixel = TileSystem.GroundResolution(point.getLatitude(), zoom);
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        // Смещение по широте между центром карты и пином
        double latOffset = GeoMath.metersToDegrees((int) ((getHeight() / 2 - pinViewTopMarginPx) * metersPerPixel), point.getLatitude());
        MapPoint result = new MapPoint();
        result.setLongitude(point.getLongitude());
        result.setLatitude(point.getLatitude() - (upward ? -latOffset : latOffset));
        return result;
    }

    /**
     * Zoom events are ignored. On each scroll the coordinate under the pin (or the raw center when
     * correction is off) is published with a timestamp, and only when geocoding is allowed and
     * AddressService reports a changed position. Both handlers return false.
     */
    protected void createMapListener() {
        mapEventListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                if (mapView != null) {
                    MapPoint mapPoint = null;
                    MapPoint newGeoPoint = new MapPoint();
                    newGeoPoint.setLatitude(mapView.getMapCenter().getLatitude());
                    newGeoPoint.setLongitude(mapView.getMapCenter().getLongitude());

                    if (shouldUseCoordinatesCorrection) {
                        // для маркера нужно сдвинуть точку
                        mapPoint = offsetCenterByPixels(newGeoPoint, mapView.getZoomLevelDouble(), true);
                    } else {
                        mapPoint = newGeoPoint;
                    }

                    if (isGeocodingAllowed() && mapPoint != null) {
                        LatLng newLatLngCamera = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());

                        if (AddressService.getInstance().isPositionChanged(newLatLngCamera)) {
                            lastTouchTime = System.currentTimeMillis();

                            mapPoint.setTimestamp(lastTouchTime);

                            pinPositionSubject.onNext(mapPoint);
                        }
                    }
                }
                return false;
            }
        };

        // OSM: применяем на MapView MapListener
        if (mapView != null)
            mapView.addMapListener(mapEventListener);
    }
    // endregion
}
