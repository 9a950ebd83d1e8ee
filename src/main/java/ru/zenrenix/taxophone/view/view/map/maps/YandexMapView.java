/*
 * Draws the map on a MapKit MapView and keeps it in step with the descriptors and routes it is
 * given. Crew placemarks glide along queued positions, address markers are added or replaced,
 * route polylines go to their own named sublayers, and a pulsing circle can mark the departure
 * address. initViews creates the map, the camera listener and the layers, onViewReady starts
 * rendering and releaseResources stops it, so calls that need mapView do nothing outside that
 * window. showMarkers is the main path: it drops stale placemarks, resets changed routes, then
 * adds, re-icons or animates each marker and draws each route. Camera moves share flags such as
 * isMapMoving, isFirstDraw and mapScale, and each finished move can start the next one.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.map.ZoomFocusPointMode;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import geo.MapPoint;
import geo.MapObjectDescriptor;
import mapdata.MapMode;
import mapdata.Route;

import settings.AppSettings;

import mapprefs.MapPreferences;
import location.LocationManager;
import helpers.NumberUtils;
import screen.ScreenUtils;
import logging.ErrorLogger;
import roadevents.RoadEventManager;
import crews.Crew;
import crewdata.AnimatedPosition;
import address.Address;
import app.order.OrderManager;
import app.map.CrewMarkerFactory;
import markerview.MarkerView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.MapUtils;

public class YandexMapView extends MapViewBase {

    /**
     * Shared camera animations, told apart only by their duration argument. getCurrentAnimation
     * chooses SLOW or MEDIUM by map mode, and getCalculatedAnimation falls back to FAST.
     */
    private static final Animation SLOW_ANIMATION = new Animation(Animation.Type.SMOOTH, 0.0005f);
    private static final Animation MEDIUM_ANIMATION = new Animation(Animation.Type.SMOOTH, 0.0075f);
    private static final Animation FAST_ANIMATION = new Animation(Animation.Type.SMOOTH, 0.5f);

    /**
     * Null until initViews finds the inflated view, and null again once releaseResources runs.
     * Methods that touch the map check it first and return early when it is null.
     */
    private MapView mapView;

    private MapObjectCollection extraLayer;
    /**
     * Each collection is created in initSublayers on a sublayer with the same name. Polylines and
     * circles go to the ground sublayers, and placemarks go to markersLayer.
     */
    private MapObjectCollection circleLayer;
    private MapObjectCollection markersLayer;
    private MapObjectCollection orderRouteLayer;
    private MapObjectCollection releaseRouteLayer;
    private MapObjectCollection sourceRouteLayer;
    private MapObjectCollection departureRouteLayer;
    private MapObjectCollection departureRouteBackLayer;

    /**
     * Subscription driving the chunked track animation. cancelRouteUpdates disposes it and sets
     * isInitialized, which lets updateTrackRoute start a new run.
     */
    private Disposable routeDisposable;

    /**
     * Index from each on-map placemark to the descriptor it was built from, sized from app
     * settings. findPlacemark, removeStalePlacemarks and animatePlacemark all read it, and
     * prepareMap empties it.
     */
    private HashMap<PlacemarkMapObject, MapObjectDescriptor> placemarkData = new HashMap<>(AppSettings.getInstance().getMarkersCapacity());

    /**
     * Created in initCameraListener, so no placemark can be added before that call. Entries are
     * looked up by descriptor id so that removeStalePlacemarks can drop the listener of a
     * placemark it discards.
     */
    private HashMap<MapObjectTapListener, MapObjectDescriptor> tapListenerData;

    private CameraListener cameraListener;

    /**
     * Both are set on the first showPulseAnimation and reused until updateCrewsOnMap nulls them,
     * so later pulses start from the first centre.
     */
    private Point circleCenter;
    private Circle pulseCircle;
    /**
     * Target of the most recent moveCameraToRouteBounds or animateCameraTo. refreshMarkers jumps
     * back to it.
     */
    private Point lastCameraTarget;
    /**
     * Copy-on-write, so the removals in updateCrewsOnMap's loop and in the pulse animators'
     * callbacks never break an iteration that is running.
     */
    private final CopyOnWriteArrayList<CircleMapObject> pulseCircles = new CopyOnWriteArrayList<>();

    /**
     * Interpolator for the pulse radius, kept apart from the inherited linearInterpolator that
     * marker legs use. The linear camera animation paces each step of the preview zoom loop in
     * animateCameraTo.
     */
    private final LinearInterpolator linearInterpolator2 = new LinearInterpolator();
    private final Animation cameraAnimation = new Animation(Animation.Type.LINEAR, 2f);

    public YandexMapView(Context context) {
        super(context);
        new ArrayList<>();
    }

    /**
     * Returns the position to animate from, or null to skip. Null comes back for invalid or
     * unknown placemarks, null or negative ids, empty queues, and queues with fewer than two
     * entries when there is no current position, since a leg needs a start and an end. An
     * in-flight position that is missing or not ready is replaced by the queue head.
     */
    private AnimatedPosition pollQueuedPosition(PlacemarkMapObject placemark) {
        if (placemark == null || !placemark.isValid()) {
            return null;
        }

        MapObjectDescriptor markerData = placemarkData.get(placemark);
        if (markerData == null) {
            return null;
        }

        if (markerData.getId() == null || markerData.getId() < 0) {
            return null;
        }

        Queue<AnimatedPosition> queue = markerData.getPositions();
        if (queue.isEmpty()) {
            return null;
        }

        AnimatedPosition current = markerData.getCurrentPosition();
        if (current == null || !current.isValid()) {
            return queue.size() > 1 ? queue.poll() : null;
        }

        // A valid current position is returned without polling the queue. An interrupted leg
        // therefore restarts from the coordinate it reached, because onAnimationEnd stored that
        // position with its remaining time.
        return current;
    }

    /**
     * Returns the first listener in hash order whose stored descriptor has an id equal to the
     * given one. A null id on either side never matches, and ids are compared with equals, not by
     * reference.
     */
    private MapObjectTapListener findTapListener(MapObjectDescriptor markerData) {
        if (markerData == null) {
            return null;
        }

        for (MapObjectTapListener listener : tapListenerData.keySet()) {
            if (listener == null) continue;
            MapObjectDescriptor stored = tapListenerData.get(listener);

            if (stored == null || stored.getId() == null || !stored.getId().equals(markerData.getId())) continue;

            return listener;
        }

        return null;
    }

    /**
     * Scans every entry without stopping early, so the last match in hash order wins. A stored id
     * of zero or more matches only an equal id. A negative stored id matches an equal id when the
     * incoming descriptor is a special marker, and otherwise matches by MapUtils.isSamePoint on
     * the positions. Null or non-marker input returns null.
     */
    private PlacemarkMapObject findPlacemark(MapObjectDescriptor markerData) {
        PlacemarkMapObject foundPlacemark = null;

        if (markerData == null || !markerData.isMarker()) {
            return foundPlacemark;
        }

        for (PlacemarkMapObject placemark : placemarkData.keySet()) {
            MapObjectDescriptor stored = placemarkData.get(placemark);
            if (stored == null) continue;

            Integer storedTag = stored.getId();
            if (storedTag >= 0) {
                if (markerData.getId() != null && markerData.getId().equals(storedTag)) {
                    foundPlacemark = placemark;
                }
            } else if (storedTag < 0) {
                if (isSpecialMarker(markerData)) {
                    if (markerData.getId() != null && markerData.getId().equals(storedTag)) {
                        foundPlacemark = placemark;
                    }
                } else if (storedTag == -102) {
                    if (MapUtils.isSamePoint(markerData.getPosition(), stored.getPosition())) {
                        foundPlacemark = placemark;
                    }
                } else {
                    if (MapUtils.isSamePoint(markerData.getPosition(), stored.getPosition())) {
                        foundPlacemark = placemark;
                    }
                }
            }
        }

        return foundPlacemark;
    }

    /**
     * Projects the four extreme route points to screen pixels and compares the route's extent with
     * the padded view through compareBounds. The callers treat its result as a direction: -1 or 1
     * drives the zoom loop and 0 stops it. Zero is returned when the view or any point is missing
     * or has no screen projection.
     */
    private int computeFitZoom(LatLng departure, LatLng arrival, LatLng current, LatLng recalc) {
        if (mapView == null || departure == null || arrival == null || current == null || recalc == null) {
            return 0;
        }

        Point position1 = new Point(departure.latitude, departure.longitude);
        Point position2 = new Point(arrival.latitude, arrival.longitude);
        Point position3 = new Point(current.latitude, current.longitude);
        Point position4 = new Point(recalc.latitude, recalc.longitude);

        ScreenPoint screenPoint1 = mapView.getMapWindow().worldToScreen(position1);
        ScreenPoint screenPoint2 = mapView.getMapWindow().worldToScreen(position2);
        ScreenPoint screenPoint3 = mapView.getMapWindow().worldToScreen(position3);
        ScreenPoint screenPoint4 = mapView.getMapWindow().worldToScreen(position4);

        if (screenPoint1 == null || screenPoint2 == null || screenPoint3 == null || screenPoint4 == null) {
            return 0;
        }

        // Writes the shared bottomPadding field, so in these two modes later layout code also sees
        // zero padding, not just this measurement.
        if (markersDisplayingType == MapMode.DRIVER_LOCATION
                || markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
            bottomPadding = 0;
        }

        // Example: with a height of 2000, bottomPadding of 600 and longMapPadding of 100, 1200 px
        // are left for the route. The max keeps the value at 0 when the paddings exceed the view.
        double mapHeightWithPadding = Math.max(getHeight() - (bottomPadding + 2 * longMapPadding), 0);
        // drawRoute passes the northern extreme as departure and the southern one as arrival.
        // Screen y grows downward, so south minus north is the route height in pixels, and a
        // negative result is clamped to 0.
        double routeHeight = Math.max(screenPoint2.getY() - screenPoint1.getY(), 0);

        double mapWidthWithPadding = Math.max(getWidth() - 2 * standardMapPadding, 0);
        // current is the eastern extreme and recalc the western one, so this difference is the
        // route width in pixels.
        double routeWidth = Math.max(screenPoint3.getX() - screenPoint4.getX(), 0);

        // getFactor shrinks the top padding to a quarter in history detail. Example: 2000 - (600 +
        // 100 + 40) = 1260 when standardMapPadding is 40.
        double heightDiff = Math.max(getHeight() - (bottomPadding + getFactor() + standardMapPadding), 0);
        double widthDiff = Math.max(getWidth() - standardMapPadding, 0);

        return compareBounds(heightDiff, mapHeightWithPadding, widthDiff, mapWidthWithPadding, routeHeight, routeWidth);
    }

    /**
     * A double tap zooms around the target centre, or the tapped point if there is none. The zoom
     * is incremented by one, so 8 becomes 9.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    // The finished flag is ignored, so isMapMoving clears even when the zoom move
                    // was interrupted.
                    private void clearMapMoving(boolean finished) {
                        isMapMoving = false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        LatLng targetCenter;
                        // A target centre from the base class takes priority. Only when it is
                        // missing does the zoom centre on the tapped point, worked out from the
                        // last stored touch event.
                        if (getTargetCenter(true) != null) {
                            targetCenter = getTargetCenter(true);
                        } else {
                            targetCenter = getClickPoint();
                        }

                        if (targetCenter == null || mapView == null) {
                            return true;
                        }

                        Point targetPoint = new Point(targetCenter.latitude, targetCenter.longitude);
                        ScreenPoint points = mapView.getMapWindow().worldToScreen(targetPoint);
                        // The zoom focus is set to the target's projected screen point so that the
                        // zoom, and every later gesture, pivots around it rather than the view
                        // centre.
                        mapView.setZoomFocusPoint(points);
                        mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);

                        float doubleZoom = mapView.getMap().getCameraPosition().getZoom() + 1;

                        CameraPosition newPosition = new CameraPosition(targetPoint, doubleZoom,
                                mapView.getMap().getCameraPosition().getAzimuth(),
                                mapView.getMap().getCameraPosition().getTilt());

                        // isMapMoving stays true until the animation callback clears it, whether
                        // or not the move completed.
                        isMapMoving = true;
                        mapView.getMap().move(newPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> clearMapMoving(finished));

                        isReadyForUpdates = false;

                        return true;
                    }
                });
    }

    /**
     * Needs a live mapView. The six ground sublayers are appended first, in the order listed, and
     * the placemark sublayer last. Each addMapObjectLayer call then uses the id of one of these
     * sublayers.
     */
    private void initSublayers() {
        if (mapView == null) {
            return;
        }

        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("circleLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("orderRouteLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("sourceRouteLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("releaseRouteLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("departureRouteBackLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("departureRouteLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);

        // Collection ids must equal the sublayer names appended above. A mismatched string would
        // bind the collection to a different sublayer or to none.
        orderRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("orderRouteLayer");
        sourceRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("sourceRouteLayer");
        releaseRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("releaseRouteLayer");
        circleLayer = mapView.getMapWindow().getMap().addMapObjectLayer("circleLayer");
        markersLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
        departureRouteBackLayer = mapView.getMapWindow().getMap().addMapObjectLayer("departureRouteBackLayer");
        departureRouteLayer = mapView.getMapWindow().getMap().addMapObjectLayer("departureRouteLayer");
    }

    /**
     * Runs when the first camera move of drawRoute ends, whether or not it completed. The fit
     * direction is stored in both firstHash and secondHash. A zero result means there is nothing
     * to fit, and the loop stops before it starts.
     */
    private void moveCameraToRoute(LatLng fromGeoPoint, LatLng toGeoPoint, LatLng recalcGeoPoint, LatLng currentGeoPoint, MapPoint targetCenterPoint, boolean finished) {
        int hash = computeFitZoom(fromGeoPoint, toGeoPoint, recalcGeoPoint, currentGeoPoint);

        firstHash = hash;
        secondHash = hash;

        if (hash == 0) {
            return;
        }

        isMapMoving = true;
        // initialZoom is kept so that isCrossingZoomThreshold can later tell whether the loop
        // carried the zoom across 14.
        initialZoom = mapView.getMap().getCameraPosition().getZoom();
        moveCameraToRouteBounds(targetCenterPoint, fromGeoPoint, toGeoPoint, recalcGeoPoint, currentGeoPoint, mapScale);
    }

    /**
     * Ignores finished, so moveCameraToPosition is allowed again even if the animated move was cut
     * short.
     */
    private void resetRecenterFlag(boolean finished) {
        isFirstDraw = true;
    }

    /**
     * Iterative fit loop. Each finished camera move changes the zoom by 0.025 toward a fit and
     * measures again. A firstHash of -1 zooms in and 1 zooms out. Starting at 15.0 with -1, the
     * steps are 15.025, then 15.05, and so on, each a separate move. The loop stops when the fit
     * result leaves the starting direction (isRouteSelected), or when lastOrderPosition is null.
     */
    private void onZoomAnimationStep(float zoom, float maxZoom, float minZoom, LatLng departure, LatLng arrival, LatLng current, LatLng recalc, boolean finished) {
        if (!finished) {
            return;
        }

        if (isRouteSelected()) {
            float stepZoom;

            // mapScale holds the zoom of the last step. Example: with firstHash -1, a maxZoom of
            // 21 and a step that finished at 15.0, the next move targets 15.025.
            if (firstHash == -1 && mapScale < maxZoom) {
                stepZoom = zoom + 0.025f;
            } else if (firstHash == 1 && mapScale > minZoom) {
                stepZoom = zoom - 0.025f;
            } else {
                isMapMoving = false;
                return;
            }

            if ((firstHash == -1 && mapScale == maxZoom) || (firstHash == 1 && mapScale == minZoom)) {
                isMapMoving = false;
                mapScale = mapView.getMap().getCameraPosition().getZoom();
                if (!isCrossingZoomThreshold()) {
                    return;
                }
            } else {
                mapScale = stepZoom;
                // Each step re-centres on the departure address stored by showPulseAnimation.
                // Without it the loop ends here with isMapMoving cleared.
                if (lastOrderPosition != null) {
                    MapPoint targetPoint = new MapPoint(lastOrderPosition.latitude, lastOrderPosition.longitude);
                    moveCameraTo(targetPoint);
                    // moveCameraTo shifts targetPoint's latitude in place. The fit is then
                    // measured again so the next finished move knows whether to keep zooming,
                    // reverse, or stop on 0.
                    firstHash = computeFitZoom(departure, arrival, current, recalc);
                    moveCameraToRouteBounds(targetPoint, departure, arrival, current, recalc, stepZoom);

                    // In ripple mode, when the integer zoom falls from above 14 to 14 or below
                    // (for example from 15 to 14), markers are rebuilt once so that isCompactIcon
                    // picks the smaller icons. fadeDelay remembers the last integer zoom so this
                    // happens only on the crossing.
                    if (markersDisplayingType == MapMode.RIPPLE_ANIMATION && mapView != null) {
                        int currentZoom = (int) mapView.getMap().getCameraPosition().getZoom();
                        if (currentZoom <= 14 && fadeDelay > 14) {
                            isFirstUpdate = true;
                            updateByMarkersType();
                        }
                        fadeDelay = currentZoom;
                    }
                } else {
                    isMapMoving = false;
                }
                return;
            }
        } else {
            // With no selected route, the loop ends at once. The current zoom is saved, and
            // markers are refreshed only when the zoom crossed 14 since the loop began.
            isMapMoving = false;
            mapScale = mapView.getMap().getCameraPosition().getZoom();
            if (!isCrossingZoomThreshold()) {
                return;
            }
        }

        // Reached only after the zoom crossed 14 in either direction. isFirstUpdate forces
        // updateByMarkersType to rebuild the markers for the new size.
        isFirstUpdate = true;
        updateByMarkersType();
    }

    /**
     * Publishes the camera target to pinPositionSubject only after a move has fully finished and
     * geocoding is allowed. The target is stamped with the current time, which is also stored in
     * lastTouchTime.
     */
    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished) {
        // Intermediate frames of a drag or animation are ignored, so subscribers get one position
        // per settled move.
        if (!finished) return;

        isReadyForUpdates = false;
        if (!isGeocodingAllowed()) return;

        MapPoint mapPoint = new MapPoint();
        mapPoint.setLatitude(cameraPosition.getTarget().getLatitude());
        mapPoint.setLongitude(cameraPosition.getTarget().getLongitude());

        // With correction on, the published point is shifted to where the pin sits on screen. The
        // service-area check still tests the uncorrected camera target.
        if (shouldUseCoordinatesCorrection) {
            MapPoint correctedPosition = offsetForPin(mapPoint, cameraPosition.getZoom(), true);
            LatLng positionCoord = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());

            if (LocationManager.getInstance().isInServiceArea(positionCoord)) {
                lastTouchTime = System.currentTimeMillis();
                correctedPosition.setTimestamp(lastTouchTime);

                pinPositionSubject.onNext(correctedPosition);
            }

        } else {
            LatLng positionCoord = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());

            if (LocationManager.getInstance().isInServiceArea(positionCoord)) {
                lastTouchTime = System.currentTimeMillis();
                mapPoint.setTimestamp(lastTouchTime);

                pinPositionSubject.onNext(mapPoint);
            }
        }
    }

    /**
     * Returning true marks the tap as handled, so the map does not pass it on to objects below.
     * The descriptor captured at creation is published.
     */
    private boolean onPlacemarkTapped(MapObjectDescriptor information, MapObject mapObject, Point point) {
        markerSubject.onNext(information);
        return true;
    }

    /**
     * Turns the interval's zero-based counter into 1..count, so the first tick draws the last leg
     * and tick count draws legs[0].
     */
    private static Long increment(Long val) throws Exception {
        return val + 1;
    }

    /**
     * Example with count 50: val 1 draws legs[49] and val 50 draws legs[0]. An index that holds no
     * polyline draws nothing, because addRouteSegment skips null.
     */
    private void drawRouteChunk(int targetVal, Polyline[] legsArray, Route route, Long val) throws Exception {
        addRouteSegment(legsArray[targetVal - val.intValue()], route.getStrokeWidth(), route.getColor());
    }

    /**
     * take(count) caps val at count, so only the final tick passes this filter and starts the
     * one-second pause.
     */
    private static boolean isCountReached(int targetVal, Long val) throws Exception {
        return val >= targetVal;
    }

    /**
     * Runs one second after the last chunk. It clears the drawn chunks and replays the animation,
     * first building the balanced track if none exists. drawTrackChunks replaces routeDisposable,
     * so the cycle repeats until cancelRouteUpdates disposes it.
     */
    private void applyRouteTrack(Route route, Long val) throws Exception {
        balancedRoute = route;
        clearDepartureRoute();

        MapPoint[] balancedCoordinates = getBalancedRoute(route);
        if (balancedCoordinates != null && balancedCoordinates.length != 0) {
            drawTrackChunks(route);
        } else {
            setBalancedTrack(route);
            drawTrackChunks(route);
        }
    }

    /**
     * The subscriber needs an onNext action. All the work happens in the doOnNext steps before it.
     */
    private static void ignoreTick(Long val) throws Exception {
    }

    /**
     * Runs on every animation frame for one leg. It writes the interpolated coordinate into the
     * leg's start position, so a cancelled leg later resumes from the point it had reached.
     */
    private void onMarkerAnimationUpdate(AnimatedPosition crew, MapObjectDescriptor information, PlacemarkMapObject placemark, ValueAnimator updateAnimation) {
        if (updateAnimation.getAnimatedValue() instanceof LatLng) {
            LatLng coordinate = (LatLng) updateAnimation.getAnimatedValue();
            if (coordinate != null) {
                if (crew != null) {
                    crew.setLatLng(coordinate);
                }

                if (information != null) {
                    information.setCurrentPosition(crew);
                }

                // The order's stored coordinates follow the moving marker on every frame, not only
                // at the end of the leg.
                updateOrderCoordinates(coordinate.latitude, coordinate.longitude);

                setPlacemarkPoint(placemark, new Point(coordinate.latitude, coordinate.longitude));
            }
        }
    }

    /**
     * Wrapper whose throws clause lets it serve as an Rx Action.
     */
    private void refreshPlacemark(PlacemarkMapObject placemark) throws Exception {
        animatePlacemark(placemark);
    }

    /**
     * Ignores finished, so moveCameraToPosition is re-enabled even if the centring move was
     * interrupted.
     */
    private void onCenterAnimationEnd(boolean finished) {
        isFirstDraw = true;
    }

    /**
     * Runs 100 ms after a single-finger press unless a second finger cancelled it. Scrolling stays
     * on while pinch zoom is turned off, and isAnimating makes later moves only refocus the zoom
     * point.
     */
    private void enableMapGestures() {
        if (mapView == null) {
            return;
        }
        isAnimating = true;
        mapView.getMap().setScrollGesturesEnabled(true);
        mapView.getMap().setZoomGesturesEnabled(false);
    }

    /**
     * The isValid check matters because the pulse ends after 5.5 s, while the radius animator
     * keeps running to 7 s after the circle is gone.
     */
    private static void updateCircleFill(CircleMapObject circle, ValueAnimator updateAnimation) {
        if (circle != null && circle.isValid()) {
            circle.setFillColor((Integer) updateAnimation.getAnimatedValue());
        }
    }

    /**
     * Values arrive as whole metres. The shared centre is reused, so only the radius changes
     * between frames.
     */
    private static void updateCircleRadius(CircleMapObject circle, Point center, ValueAnimator updateAnimation) {
        int radius = (Integer) updateAnimation.getAnimatedValue();

        if (circle != null && circle.isValid()) {
            circle.setGeometry(new Circle(center, radius));
        }
    }

    /**
     * Steps down by 0.04 per 2-second linear move while zoom stays above 13 in single-address
     * ripple mode. Example: from 14.0 it takes 25 moves to reach 13.0, and then isMapMoving is
     * cleared.
     */
    private void onCameraZoomStep(float zoom, MapPoint targetCenterPoint, boolean finished) {
        if (!finished) {
            return;
        }

        if (zoom > 13 && isRippleSingleAddress()) {
            animateCameraTo(targetCenterPoint, zoom - 0.04f);
        } else {
            isMapMoving = false;
        }
    }

    /**
     * The timer waits on the io scheduler and then returns to the main thread, where the placemark
     * is touched. A delay of 0 still runs asynchronously. The disposable goes into
     * animatorDisposables so the base class can cancel pending updates.
     */
    private void scheduleIconUpdate(PlacemarkMapObject placemark, long delay) {
        Disposable disposable = Completable
                .timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshPlacemark(placemark), ErrorLogger.getInstance()::logError);

        animatorDisposables.add(disposable);
    }

    /**
     * current is the fresh descriptor from the incoming list and incoming is the stored one, as
     * removeStalePlacemarks passes them. Any null or invalid argument counts as out of date. A
     * change in the selection flag makes it stale. Markers without a fixed position count as up to
     * date, because their movement is animated elsewhere.
     */
    private boolean isPlacemarkUpToDate(PlacemarkMapObject placemark, MapObjectDescriptor current, MapObjectDescriptor incoming) {
        if (placemark == null || !placemark.isValid() || current == null || incoming == null) {
            return false;
        }

        if ((current.isSelected() && !incoming.isSelected()) || (!current.isSelected() && incoming.isSelected())) {
            return false;
        }

        if (current.hasFixedPosition()) {
            LatLng placemarkCoordinate = new LatLng(
                    NumberUtils.round(placemark.getGeometry().getLatitude(), 5),
                    NumberUtils.round(placemark.getGeometry().getLongitude(), 5)
            );
            // Only non-zero latitude and longitude are compared. A zero coordinate returns false.
            // Rounding to 5 decimals tolerates differences of about a metre.
            if (current.getPosition() != null && current.getPosition().latitude != 0 && current.getPosition().longitude != 0) {
                return new LatLng(
                        NumberUtils.round(current.getPosition().latitude, 5),
                        NumberUtils.round(current.getPosition().longitude, 5)
                ).equals(placemarkCoordinate);
            }
            return false;
        }
        return true;
    }

    /**
     * Guards against placemarks that the map has already discarded, which show as not valid.
     */
    private void setPlacemarkPoint(PlacemarkMapObject placemark, Point point) {
        if (placemark == null || !placemark.isValid() || point == null) {
            return;
        }

        placemark.setGeometry(point);
    }

    /**
     * Example: an initialZoom of 13.5 and a mapScale of 14.2 gives true. An exact 14 on either
     * side never counts as a crossing.
     */
    private boolean isCrossingZoomThreshold() {
        return (initialZoom < 14 && mapScale > 14) || (initialZoom > 14 && mapScale < 14);
    }

    /**
     * A fresh Handler on each press replaces any earlier reference. lockMapGestures can remove
     * only the most recent pending runnable.
     */
    private void scheduleEnableGestures() {
        handler = new Handler();
        pendingRunnable = this::enableMapGestures;
        handler.postDelayed(pendingRunnable, 100);
    }

    /**
     * A second finger cancels the pending gesture change and locks scrolling while zoom is
     * allowed. A pinch then zooms around the focus point without panning, and isTracking keeps
     * moves refocusing until the fingers lift.
     */
    private void lockMapGestures() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        isTracking = true;
        if (mapView != null) {
            mapView.getMap().setScrollGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
        }
    }

    private void clearDepartureRoute() {
        if (departureRouteLayer != null && departureRouteLayer.isValid()) {
            departureRouteLayer.clear();
        }
    }

    /**
     * Uses the last event stored by dispatchTouchEvent, with coordinates truncated to whole
     * pixels. It returns null when there is no event, no view, or no world projection.
     */
    private LatLng getClickPoint() {
        LatLng clickPoint = null;

        if (touchEvent != null) {
            android.graphics.Point point = new android.graphics.Point();
            point.x = (int) touchEvent.getX();
            point.y = (int) touchEvent.getY();

            if (mapView != null) {
                ScreenPoint screenPoint = new ScreenPoint(point.x, point.y);
                Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);

                if (geoPoint != null) {
                    clickPoint = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }

        return clickPoint;
    }

    /**
     * Empties the marker and route layers and the placemark and listener indexes, and cancels the
     * track animation. Setting the three route fields to null lets the draw-once route methods
     * draw again on the next pass.
     */
    @Override
    public void prepareMap() {
        for (PlacemarkMapObject markarObject : placemarkData.keySet()) {
            if (markarObject != null && markarObject.isValid()) {
                markersLayer.remove(markarObject);
            }
        }

        clearDepartureRoute();
        cancelRouteUpdates();

        if (markersLayer != null && markersLayer.isValid()) {
            markersLayer.clear();
        }

        if (tapListenerData != null) {
            tapListenerData.clear();
        }

        if (placemarkData != null) {
            placemarkData.clear();
        }

        if (orderRouteLayer != null && orderRouteLayer.isValid()) {
            orderRouteLayer.clear();
        }

        if (releaseRouteLayer != null && releaseRouteLayer.isValid()) {
            releaseRouteLayer.clear();
        }

        if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
            departureRouteBackLayer.clear();
        }

        if (sourceRouteLayer != null && sourceRouteLayer.isValid()) {
            sourceRouteLayer.clear();
        }

        stopsRoute = null;
        arrivalRoute = null;
        departureRoute = null;
    }

    /**
     * While a camera sequence is running, jumps without animation to the last stored target at
     * zoom 13. isMapMoving is cleared in every case.
     */
    @Override
    public void refreshMarkers() {
        if (lastCameraTarget != null && isMapMoving && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(lastCameraTarget, 13f, 0, 0);
            mapView.getMap().move(cameraPosition);
        }
        isMapMoving = false;
    }

    /**
     * Measures how far in latitude the pin's top margin, at the horizontal screen centre, lies
     * from the camera target, and shifts the point by that amount. Forward adds it: a latitude of
     * 55.75 with a gap of 0.01 becomes 55.76, and backward gives 55.74. Longitude is kept, and the
     * scale argument is not read.
     */
    protected MapPoint offsetForPin(MapPoint targetCenterPoint, double scale, boolean isForwardOffset) {
        if (mapView == null) {
            return targetCenterPoint;
        }

        int offsetGC = getPinViewTopMarginPx();
        int x = ScreenUtils.getScreenWidth() / 2;
        ScreenPoint center = new ScreenPoint(x, offsetGC);

        Point point = mapView.getMapWindow().screenToWorld(center);

        if (point == null) {
            return targetCenterPoint;
        }

        Point currentPosition = mapView.getMap().getCameraPosition().getTarget();

        double dGC = Math.abs(point.getLatitude() - currentPosition.getLatitude());

        double offset = isForwardOffset ? -dGC : dGC;
        MapPoint newPoint = new MapPoint();
        newPoint.setLongitude(targetCenterPoint.getLongitude());
        newPoint.setLatitude(targetCenterPoint.getLatitude() - offset);

        return newPoint;
    }

    /**
     * Example: when an address marker belongs to an ordered crew, dimming gives 0.35 and no
     * dimming gives 1. Any other marker is fully opaque only when it is the selected crew or
     * flagged as selected, and 0.35 otherwise.
     */
    protected float getPlacemarkOpacity(MapObjectDescriptor markerData) {
        if (isOrderedCrewAddress() && isAddressMarker(markerData)) {
            return OrderManager.getInstance().isDimmingEnabled() ? 0.35f : 1f;
        } else {
            return isSelectedCrewId(markerData.getId()) || markerData.isSelected() ? 1f : 0.35f;
        }
    }

    /**
     * Compact icons are used in two cases. The first is a crew with a positive id in ripple mode,
     * when the order has more than one route point and the integer zoom is 14 or less. The second
     * is ids -100, -101 and -103 in history detail.
     */
    protected boolean isCompactIcon(MapObjectDescriptor information) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (information != null
                && ((information.getId() > 0 && order != null && order.getRoutePoints() != null && order.getRoutePoints().length > 1
                && markersDisplayingType != null && markersDisplayingType == MapMode.RIPPLE_ANIMATION
                && mapView != null && (int) mapView.getMap().getCameraPosition().getZoom() <= 14)
                || ((information.getId() == -100 || information.getId() == -103 || information.getId() == -101)
                && markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves nothing itself: it lowers the given point's latitude in place, and the caller then
     * uses that point. Example: height 2000 and bottomPadding 600 give offsetX 1400 and a sample
     * row of 1000 - 400 + 700 = 1300.
     */
    @Override
    protected void moveCameraTo(MapPoint mapPoint) {
        if (mapView == null) {
            return;
        }

        int centralY = getHeight() / 2;
        int centerX = getWidth() / 2;
        int offsetX = getHeight() - bottomPadding;

        int centralKeyboard = centralY + (centralY - offsetX) + offsetX / 2;

        ScreenPoint center = new ScreenPoint(centerX, centralKeyboard);

        Point point = mapView.getMapWindow().screenToWorld(center);

        if (point == null) {
            return;
        }

        Point currentPosition = mapView.getMap().getCameraPosition().getTarget();

        double dGC = Math.abs(point.getLatitude() - currentPosition.getLatitude());
        // The difference is always subtracted, so the point moves south by the latitude gap
        // between that screen row and the camera target.
        mapPoint.setLatitude(mapPoint.getLatitude() - dGC);
    }

    /**
     * Centres the camera on the point shifted backward by the pin offset, keeping zoom and
     * resetting azimuth and tilt.
     */
    @Override
    public void setMapCenter(MapPoint targetCenterPoint) {
        if (mapView != null) {
            // moveCameraToPosition is blocked until onCenterAnimationEnd restores the flag.
            isFirstDraw = false;

            targetCenterPoint = offsetForPin(targetCenterPoint, mapView.getMap().getCameraPosition().getZoom(), false);

            Point target = new Point(targetCenterPoint.getLatitude(), targetCenterPoint.getLongitude());
            CameraPosition newPosition = new CameraPosition(target, mapView.getMap().getCameraPosition().getZoom(), 0, 0);
            mapView.getMap().move(newPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> onCenterAnimationEnd(finished));
        }
    }

    /**
     * MapKit is started before the view, and the base class hook runs only after both are live.
     */
    @Override
    public void onViewReady() {
        MapKitFactory.getInstance().onStart();
        if (mapView != null) {
            mapView.onStart();
        }

        super.onViewReady();
    }

    /**
     * The camera listener is removed before stopping so no more pin positions are published.
     * MapView is stopped before MapKitFactory, the reverse of onViewReady. After mapView is set to
     * null, every method guarded by it does nothing.
     */
    @Override
    public void releaseResources() {
        // Pulse circles are removed first, while circleLayer is still usable. The camera listener
        // comes off before the view stops so that no more pin positions are published.
        updateCrewsOnMap();
        clearDepartureRoute();
        cancelRouteUpdates();
        if (mapView != null) {
            mapView.getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();

        // prepareMap runs after the map has stopped but before mapView is set to null; it uses
        // only the layer fields and indexes.
        prepareMap();

        mapView = null;
        if (extraLayer != null && extraLayer.isValid()) {
            extraLayer.clear();
        }

        if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
            departureRouteBackLayer.clear();
        }
    }

    /**
     * Removes only the pulse circles and forgets the pulse centre and geometry, so the next
     * showPulseAnimation starts a new centre. The animators are not stopped, and their callbacks
     * check isValid.
     */
    @Override
    protected void updateCrewsOnMap() {
        for (CircleMapObject placemarkObject : pulseCircles) {
            if (placemarkObject != null && placemarkObject.isValid()) {
                pulseCircles.remove(placemarkObject);
            }

            if (placemarkObject != null && placemarkObject.isValid()) {
                circleLayer.remove(placemarkObject);
            }
        }
        pulseCircle = null;
        circleCenter = null;
    }

    /**
     * No work is needed before a route is shown.
     */
    @Override
    public void prepareRouteDisplay() {
    }

    /**
     * isInitialized is set even when nothing was running, which lets updateTrackRoute start a new
     * animation.
     */
    private void cancelRouteUpdates() {
        if (routeDisposable != null) {
            routeDisposable.dispose();
            routeDisposable = null;
        }
        isInitialized = true;
    }

    /**
     * Draws the whole balanced track once, as a background line on departureRouteBackLayer,
     * beneath the chunks that the animation adds to departureRouteLayer.
     */
    private void drawAnimatedTrack(Route route) {
        if (mapView == null) {
            return;
        }

        MapPoint[] coordinates = getBalancedRoute(route);
        if (coordinates == null || coordinates.length <= 0) {
            return;
        }

        List<Point> points = new ArrayList<>(coordinates.length);

        for (MapPoint coordinate : coordinates) {
            if (null != coordinate) {
                Point point = new Point(coordinate.getLatitude(), coordinate.getLongitude());
                points.add(point);
            }
        }

        if (!points.isEmpty()) {
            PolylineMapObject polylineMapObject = departureRouteBackLayer.addPolyline(new Polyline(points));
            polylineMapObject.setStrokeColor(getAnimTrackBackgroundColor());
            polylineMapObject.setStrokeWidth(route.getStrokeWidth());
        }
    }

    /**
     * Splits the balanced track into legs and draws them one per interval tick, starting from the
     * last one. Example: 250 points give a step of 2, so legs start at indices 0, 2, 4 and so on,
     * each covering three points. 50 points give a step of 1, so leg i joins points i and i+1.
     */
    private void drawTrackChunks(Route route) {
        MapPoint[] coordinates = getBalancedRoute(route);
        if (coordinates == null || coordinates.length <= 0 || mapView == null) {
            return;
        }

        // isInitialized false marks the animation as running until cancelRouteUpdates resets it,
        // so updateTrackRoute will not start a second run.
        isInitialized = false;
        int maxSegments = 100;

        int segmentLength = coordinates.length;
        int segmentIndex = 1;
        if (segmentLength > maxSegments) {
            segmentIndex = Math.max(1, segmentLength / maxSegments);
        }

        // Only indices that are multiples of the step receive a polyline. The others stay null and
        // their ticks draw nothing.
        Polyline[] legs = new Polyline[segmentLength * segmentIndex];

        for (int startIndex = 0; startIndex < segmentLength; startIndex += segmentIndex) {
            int endIndex = startIndex + segmentIndex;

            // Arrays.copyOfRange pads with null past the array end, and those nulls are filtered
            // out below, so the last leg can hold fewer points.
            MapPoint[] segment = Arrays.copyOfRange(coordinates, startIndex, endIndex + 1);
            if (segment.length <= 0) {
                continue;
            }

            List<Point> points = new ArrayList<>(segment.length);
            for (MapPoint coordinate : segment) {
                if (null != coordinate) {
                    Point point = new Point(coordinate.getLatitude(), coordinate.getLongitude());
                    points.add(point);
                }
            }

            if (!points.isEmpty()) {
                Polyline polyline = new Polyline(points);
                legs[startIndex] = polyline;
            }
        }

        // The value from computeAnimationDuration is the gap between ticks, not the length of the
        // whole animation. The first chunk appears only after one such gap.
        long duration = computeAnimationDuration(coordinates.length);
        // Pause in milliseconds between the final chunk and the replay in applyRouteTrack.
        long period = 1000;
        int count = segmentLength;

        // Segments are drawn one per tick, from the last index down to the first
        routeDisposable = Flowable
                .interval(duration, TimeUnit.MILLISECONDS)
                .take(count)
                .map(YandexMapView::increment)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(val -> drawRouteChunk(count, legs, route, val))
                .filter(val -> isCountReached(count, val))
                .delay(period, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(val -> applyRouteTrack(route, val))
                .subscribe(val -> ignoreTick(val), ErrorLogger.getInstance()::logError);
    }

    /**
     * Draws nothing for a null leg or a released view. Width and colour come from the route.
     */
    private void addRouteSegment(Polyline rrLeg, float tp, int tt) {
        if (mapView == null || rrLeg == null) {
            return;
        }

        PolylineMapObject polylineMapObject = departureRouteLayer.addPolyline(rrLeg);
        polylineMapObject.setStrokeColor(tt);
        polylineMapObject.setStrokeWidth(tp);
    }

    /**
     * Draws the route only once. While departureRoute is set this returns, until updateRouteLayers or
     * prepareMap resets it. If every point is null, nothing is drawn but the route is still
     * recorded.
     */
    private void drawOrderRoute(Route route) {
        if (mapView == null || departureRoute != null || !shouldShowRoute()) {
            return;
        }

        MapPoint[] coordinates = route.getPoints();

        if (coordinates == null || coordinates.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList<>(coordinates.length);

        for (MapPoint coordinate : coordinates) {
            if (null != coordinate) {
                Point point = new Point(coordinate.getLatitude(), coordinate.getLongitude());
                points.add(point);
            }
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineMapObject = orderRouteLayer.addPolyline(polyline);
            polylineMapObject.setStrokeColor(route.getColor());
            polylineMapObject.setStrokeWidth(route.getStrokeWidth());
        }

        departureRoute = route;
    }

    /**
     * Same draw-once rule as the order route, keyed on arrivalRoute.
     */
    private void drawReleaseRoute(Route route) {
        if (mapView == null || arrivalRoute != null) {
            return;
        }

        MapPoint[] coordinates = route.getPoints();

        if (coordinates == null || coordinates.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList<>(coordinates.length);

        for (MapPoint coordinate : coordinates) {
            if (null != coordinate) {
                Point point = new Point(coordinate.getLatitude(), coordinate.getLongitude());
                points.add(point);
            }
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineMapObject = releaseRouteLayer.addPolyline(polyline);
            polylineMapObject.setStrokeColor(route.getColor());
            polylineMapObject.setStrokeWidth(route.getStrokeWidth());
        }

        arrivalRoute = route;
    }

    /**
     * Animated routes are rebuilt only when no run is active. The steps are: clear the chunks,
     * cancel the run, prepare the balanced track, draw the background line, then start the chunks.
     * Routes that are not animated go to the source layer under its draw-once rule.
     */
    private void updateTrackRoute(Route route) {
        if (route.isAnimated()) {
            // While a run is active, repeated calls with the same route leave it running rather
            // than restarting it.
            if (isInitialized) {
                clearDepartureRoute();
                cancelRouteUpdates();
                setBalancedTrack(route);
                drawAnimatedTrack(route);
                drawTrackChunks(route);
            }
        } else {
            drawSourceRoute(route);
        }
    }

    /**
     * Same draw-once rule, keyed on stopsRoute.
     */
    private void drawSourceRoute(Route route) {
        if (mapView == null || stopsRoute != null) {
            return;
        }

        MapPoint[] coordinates = route.getPoints();

        if (coordinates == null || coordinates.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList<>(coordinates.length);

        for (MapPoint coordinate : coordinates) {
            if (null != coordinate) {
                Point point = new Point(coordinate.getLatitude(), coordinate.getLongitude());
                points.add(point);
            }
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineMapObject = sourceRouteLayer.addPolyline(polyline);
            polylineMapObject.setStrokeColor(route.getColor());
            polylineMapObject.setStrokeWidth(route.getStrokeWidth());
        }

        stopsRoute = route;
    }

    @Override
    public MapPoint toGeoPoint(double pointX, double pointY) {
        // The raw y is moved up by a dimension resource before projecting and is clamped at 0. The
        // result is null when there is no view or the point lies off the map.
        int offset = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        double y = pointY - offset;

        if (mapView != null) {
            // Преобразуем экранные координаты в географические
            ScreenPoint screenPoint = new ScreenPoint((float) pointX, (float) Math.max(y, 0));
            Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);

            if (geoPoint != null) {
                return new MapPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }

        return null;
    }

    /**
     * Starts one leg of a crew marker's movement, from the current position to the queue head,
     * which is only peeked. The icon is rotated to the heading, and the selection overlay is added
     * for the current crew. Listeners on the animator chain the next leg when it ends.
     */
    private void animatePlacemark(PlacemarkMapObject placemark) {
        AnimatedPosition previous = pollQueuedPosition(placemark);
        if (previous == null) {
            return;
        }

        MapObjectDescriptor information = placemarkData.get(placemark);
        if (information == null) {
            return;
        }

        Queue<AnimatedPosition> queue = information.getPositions();
        if (queue.isEmpty()) {
            return;
        }

        AnimatedPosition next = queue.peek();
        if (next == null || !next.isValid()) {
            return;
        }

        // getBearingTo returns -1 when it cannot give a heading, and then the bearing is computed
        // from the two coordinates.
        float bearing = previous.getBearingTo(next);
        float rotation = bearing == -1f ? new MapUtils().getBearing(previous.getLatLng(), next.getLatLng()) : bearing;

        Bitmap bitmap = BitmapUtils.rotate(CrewType.getMarkerBitmap(information.getCrewTypeId(CrewMarkerFactory.getDefaultCrewIndex())), rotation);
        if (isCurrentCrewMarker(information)) {
            Bitmap selectionBitmap = getSelectionBitmap();
            if (selectionBitmap != null) {
                bitmap = BitmapUtils.overlay(bitmap, selectionBitmap);
            }
        }
        // A new random image id for each rotation keeps every rotated bitmap a separate image
        // rather than one reused under a shared id.
        placemark.setIcon(ImageProvider.fromBitmap(bitmap, false, UUID.randomUUID().toString()));

        // A leg that was cancelled resumes with only the time it had left. Example: a 3000 ms leg
        // cancelled after 1200 ms resumes with 1800 ms.
        long duration;
        if (previous.getRemainingDuration() != 0L) {
            duration = previous.getRemainingDuration();
        } else {
            duration = previous.getDuration();
        }

        ValueAnimator updateAnimation = ValueAnimator.ofObject(new MapUtils.LatLngEvaluator(), previous.getLatLng(), next.getLatLng());

        // When the marker does not move, the head is dropped and no animator runs. A delayed icon
        // update after the leg's duration calls this method again for the next entry.
        if (previous.isSamePosition(next)) {
            queue.poll();
            scheduleIconUpdate(placemark, duration);
            // Diagnostic logging is limited to the descriptor with id 1.
            if (information.getId() == 1) {
                ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "static1 %1$s in %2$d ms", previous.getLatLng().toString(), duration));
            }
            return;
        }

        if (information.getId() == 1) {
            ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM",
                    String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue",
                            previous.getLatLng().toString(), next.getLatLng().toString(), duration, queue.size()));
        }

        updateAnimation.setDuration(duration);
        updateAnimation.setInterpolator(linearInterpolator);
        updateAnimation.addUpdateListener(createMarkerUpdateListener(placemark, previous, information));
        updateAnimation.addListener(createMarkerAnimatorListener(placemark, previous, next, duration, updateAnimation, information, queue));
        // Registered in the shared animators list so the base class can cancel running legs; each
        // leg removes itself when it ends.
        animators.add(updateAnimation);
        updateAnimation.start();
    }

    /**
     * Start clears the cancel flag and records the start time. Cancel only sets the flag, and end
     * then decides between resuming later and chaining the next leg.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject placemark, AnimatedPosition previous,
                                                                   AnimatedPosition next, long duration, ValueAnimator updateAnimation,
                                                                   MapObjectDescriptor information, Queue<AnimatedPosition> queue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                information.setAnimationCanceled(false);
                if (information.getId() == 1) {
                    ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                previous.setStartTime(System.currentTimeMillis());
                previous.setRemainingDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (information.isAnimationCanceled()) {
                    if (information.getId() == 1) {
                        ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    // Elapsed time is measured from onAnimationStart and clamped at zero. The
                    // start position is saved as current so that pollQueuedPosition resumes from
                    // it.
                    long durationPart = System.currentTimeMillis() - previous.getStartTime();
                    long remainingTime = Math.max(duration - durationPart, 0);
                    previous.setRemainingDuration(remainingTime);

                    information.setCurrentPosition(previous);
                } else {
                    if (information.getId() == 1) {
                        ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // With entries still queued, current is cleared so pollQueuedPosition takes
                    // the queue head as the next start. With an empty queue the marker rests at
                    // the target.
                    if (!queue.isEmpty()) {
                        information.setCurrentPosition(null);
                        animatePlacemark(placemark);
                    } else {
                        information.setCurrentPosition(next);
                    }
                }

                // Runs on both paths, so the animators list holds only legs that are still
                // running.
                if (updateAnimation != null) {
                    animators.remove(updateAnimation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                information.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject placemark, AnimatedPosition previous,
                                                                            MapObjectDescriptor information) {
        return updateAnimation -> onMarkerAnimationUpdate(previous, information, placemark, updateAnimation);
    }

    /**
     * Sets the MapKit key once, guarded by a stored flag, then initialises MapKit and inflates the
     * view. The camera listener and layers are set up before the first camera move and before any
     * marker can be added. The base class runs last.
     */
    @Override
    public void initViews() {
        if (!MapPreferences.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapPreferences.getInstance().setApiKeySet(true);
        }
        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);

        mapView = findViewById(R.id.yandex_map_view);

        if (mapView != null) {
            // Rotation and tilt gestures are off. Camera positions built here mostly use azimuth 0
            // and tilt 0, or copy the current values.
            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);

            initCameraListener();

            restoreInitialCamera();

            initGestureDetector();

            if (listener != null) {
                listener.onMapInteraction();
            }
        }

        super.initViews();
    }


    /**
     * Keeps the current target, applies the saved zoom and resets azimuth and tilt, without
     * animation.
     */
    @Override
    public void onMapCreated() {
        if (mapView != null) {
            CameraPosition position = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), MapPreferences.getInstance().getSavedZoom(), 0, 0);
            mapView.getMap().move(position);
        }
    }

    @Override
    public MapPoint getCurrentPosition() {
        if (mapView != null) {
            CameraPosition cameraPosition = mapView.getMap().getCameraPosition();

            MapPoint result = new MapPoint();
            // With correction on, the camera target is shifted forward to where the pin points.
            // Otherwise the raw target is returned. The result is null when there is no view.
            if (shouldUseCoordinatesCorrection) {
                result.setLatitude(cameraPosition.getTarget().getLatitude());
                result.setLongitude(cameraPosition.getTarget().getLongitude());

                return offsetForPin(result, cameraPosition.getZoom(), true);
            } else {
                result.setLatitude(cameraPosition.getTarget().getLatitude());
                result.setLongitude(cameraPosition.getTarget().getLongitude());
                return result;
            }
        }
        return null;
    }

    /**
     * -1 signals that no map is available.
     */
    @Override
    public float getCurrentZoom() {
        return mapView != null ? mapView.getMap().getCameraPosition().getZoom() : -1;
    }

    /**
     * Projects the middle point of the current touch from the base class. The result is null when
     * there is no touch, no view, or no projection.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point point = this.getTouchEventMiddlePoint();
        if (mapView == null || point == null) {
            return null;
        }

        ScreenPoint screenPoint = new ScreenPoint(point.x, point.y);

        Point geoPoint = mapView.getMapWindow().screenToWorld(screenPoint);

        if (geoPoint != null) {
            return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
        } else {
            return null;
        }
    }

    /**
     * Returns an empty MapPoint rather than null when there is no view.
     */
    @Override
    protected MapPoint getPinPosition() {
        if (mapView == null) {
            return new MapPoint();
        }

        return offsetForPin(new MapPoint(mapView.getMap().getCameraPosition().getTarget().getLatitude(), mapView.getMap().getCameraPosition().getTarget().getLongitude()),
                mapView.getMap().getCameraPosition().getZoom(),
                true);
    }

    /**
     * Fades the circle's fill from trackColor to trackColorTransparent over 5.5 s. It then removes
     * the circle from pulseCircles and from circleLayer, whether the fade ends or is cancelled.
     */
    public void animatePulse(CircleMapObject pulseCircle) {
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(trackColor, trackColorTransparent);
        colorAnimation.setEvaluator(argbEvaluator);
        colorAnimation.addUpdateListener(updateAnimation -> updateCircleFill(pulseCircle, updateAnimation));
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (pulseCircle != null && pulseCircle.isValid()) {
                    pulseCircles.remove(pulseCircle);
                }

                if (pulseCircle != null && pulseCircle.isValid()) {
                    circleLayer.remove(pulseCircle);
                }

                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each removal is guarded on its own and its error logged, so a failure in the
                // first never skips the second or the base callback.
                try {
                    if (pulseCircle != null && pulseCircle.isValid()) {
                        pulseCircles.remove(pulseCircle);
                    }
                } catch (Throwable e) {
                    ErrorLogger.getInstance().logError(e);
                }

                try {
                    if (pulseCircle != null && pulseCircle.isValid()) {
                        circleLayer.remove(pulseCircle);
                    }
                } catch (Throwable e) {
                    ErrorLogger.getInstance().logError(e);
                }

                super.onAnimationEnd(animation);
            }
        });
        colorAnimation.setDuration(5500L);
        colorAnimation.start();
    }

    /**
     * Moves to the given target and zoom while keeping azimuth and tilt, and remembers the target
     * for refreshMarkers. The map's zoom limits are read now and handed to onZoomAnimationStep
     * along with the zoom used, so each finished move can schedule the next.
     */
    public void moveCameraToRouteBounds(MapPoint targetCenterPoint, LatLng fromGeoPoint, LatLng toGeoPoint, LatLng recalcGeoPoint, LatLng currentGeoPoint, float zoom) {
        if (mapView == null) {
            return;
        }

        float defaultZoom = zoom;
        float maxZoom = mapView.getMap().getMaxZoom();
        float minZoom = mapView.getMap().getMinZoom();

        Point targetPoint = new Point(targetCenterPoint.getLatitude(), targetCenterPoint.getLongitude());
        lastCameraTarget = targetPoint;
        CameraPosition newPosition = new CameraPosition(targetPoint, defaultZoom,
                mapView.getMap().getCameraPosition().getAzimuth(),
                mapView.getMap().getCameraPosition().getTilt());

        mapView.getMap().move(newPosition, getCurrentAnimation(),
                finished -> onZoomAnimationStep(defaultZoom, maxZoom, minZoom, fromGeoPoint, toGeoPoint, recalcGeoPoint, currentGeoPoint, finished));
    }

    /**
     * Must run after mapView is assigned. Besides the listener, it creates the tap-listener index
     * and the layers, which every later marker and route call depends on.
     */
    protected void initCameraListener() {
        tapListenerData = new HashMap<>();

        this.cameraListener = (map, cameraPosition, cameraUpdateReason, finished) -> onCameraPositionChanged(map, cameraPosition, cameraUpdateReason, finished);
        if (mapView != null) {
            mapView.getMap().addCameraListener(cameraListener);
        }

        initSublayers();
    }

    /**
     * ValueAnimator.ofInt animates from its first argument to its second, so showPulseAnimation
     * passing value=width and toValue=0 grows the radius from 0 to the width over 7 s. Both ends
     * are truncated to whole metres.
     */
    public void animateCircleRadius(Point targetPoint, CircleMapObject pulseCircle, double value, double toValue) {
        ValueAnimator animation = ValueAnimator.ofInt((int) toValue, (int) value);

        animation.setInterpolator(linearInterpolator2);
        animation.addUpdateListener(updateAnimation -> updateCircleRadius(pulseCircle, targetPoint, updateAnimation));
        animation.setDuration(7000L);
        animation.start();
    }

    /**
     * The map can be shown in every case.
     */
    @Override
    protected boolean canShowMap() {
        return true;
    }

    /**
     * Sets mapScale and the camera to the default zoom at the initial position, without animation,
     * and does nothing when either is missing.
     */
    protected void restoreInitialCamera() {
        if (mapInitialPosition == null || mapView == null) return;

        mapScale = MapPreferences.getInstance().getDefaultZoom();

        CameraPosition cameraPosition = new CameraPosition(
                mapInitialPosition.toPoint(), MapPreferences.getInstance().getDefaultZoom(), 0, 0);
        mapView.getMap().move(cameraPosition);
    }

    /**
     * Syncs the map with the given descriptors in four steps: drop stale placemarks, reset changed
     * routes, then, sorted by time, add new markers or update existing ones, and draw each Route.
     * A null list or update=true clears everything first, so every marker is rebuilt.
     */
    @Override
    protected void showMarkers(List<MapObjectDescriptor> markers, boolean update) {
        if (markers == null || update) {
            prepareMap();
        }

        if (mapView == null || markers == null) {
            return;
        }

        // Stale placemarks must go before matching, or findPlacemark could return a placemark that
        // is about to be removed.
        removeStalePlacemarks(markers);

        // Changed routes are reset before the loop so the draw-once checks in drawRoute see null
        // fields and draw the new points.
        updateRouteLayers();

        // Sorting by time makes the start delays below mostly non-negative differences between
        // consecutive new markers.
        Collections.sort(markers, CrewMarkerFactory.byTimeComparator());

        Calendar previousRouteBeginTime = null;

        for (MapObjectDescriptor markerData : markers) {
            if (markerData == null) {
                continue;
            }

            if (markerData.isMarker()) {
                LatLng coordinates = markerData.getPosition();
                Point position = new Point(coordinates.latitude, coordinates.longitude);
                PlacemarkMapObject placemark = findPlacemark(markerData);

                // Only positive ids get opacity from getPlacemarkOpacity. Zero and negative ids
                // keep their current opacity.
                if (placemark != null && markerData.getId() > 0) {
                    placemark.setOpacity(getPlacemarkOpacity(markerData));
                }

                if (placemark == null) {
                    placemark = addPlacemark(markerData, position);

                    if (markerData.getId() > 0) {
                        placemark.setOpacity(getPlacemarkOpacity(markerData));
                    }

                    // New markers are staggered by their first queued timestamp. The first starts
                    // at once, and each later one waits the gap from the previous start. Example:
                    // starts at t and t+2.5 s give delays of 0 and 2500 ms, and a negative gap is
                    // clamped to 0.
                    if (previousRouteBeginTime == null) {
                        scheduleIconUpdate(placemark, 0);

                        AnimatedPosition posData = markerData.getPositions().peek();
                        if (posData != null) {
                            previousRouteBeginTime = posData.getTimestamp();
                        }
                    } else {
                        AnimatedPosition posData = markerData.getPositions().peek();
                        if (posData != null) {
                            Calendar currentRouteBeginTime = posData.getTimestamp();
                            scheduleIconUpdate(placemark, Math.max(currentRouteBeginTime.getTimeInMillis() - previousRouteBeginTime.getTimeInMillis(), 0));
                            previousRouteBeginTime = currentRouteBeginTime;
                        }
                    }
                } else {
                    // Icons of existing placemarks are rebuilt only when the order manager allows
                    // it.
                    if (OrderManager.getInstance().isMarkerIconRefreshEnabled()) {
                        MapObjectDescriptor crewData = placemarkData.get(placemark);
                        if (crewData != null) {
                            MarkerView markerView = createMarkerView(markerData, isCompactIcon(markerData));
                            if (markerView != null) {
                                placemark.setIcon(createPlacemarkImage(markerView));
                            }
                        }
                    }

                    // Id 0 jumps straight to the new position. Any other id takes the new position
                    // queue and animates from where it is.
                    if (markerData.getId() != 0) {
                        updatePlacemarkData(placemark, markerData);
                        animatePlacemark(placemark);
                    } else {
                        setPlacemarkPoint(placemark, position);
                    }
                }
            } else if (markerData != null && !markerData.isMarker()) {
                if (markerData instanceof Route) {
                    drawRoute((Route) markerData);
                }
            }
        }
    }

    /**
     * Collects the placemarks whose descriptors no longer match and removes them only after the
     * scan, so placemarkData is not changed while its key set is being iterated. Tap listeners of
     * discarded placemarks are dropped from the index as they are found, and a missing listener
     * just moves on to the next placemark.
     */
    private void removeStalePlacemarks(List<MapObjectDescriptor> positions) {
        List<PlacemarkMapObject> invalidPlacemarks = new ArrayList<>();
        boolean roadEventsRefreshed = false;

        for (PlacemarkMapObject placemark : placemarkData.keySet()) {
            if (placemark == null) continue;
            MapObjectDescriptor markerData = placemarkData.get(placemark);
            if (markerData == null || markerData.getId() == null) continue;

            // Ids of zero or more are stale when absent from the new list or when
            // isPlacemarkUpToDate fails.
            if (markerData.getId() >= 0) {
                if (!containsMarker(positions, markerData) ||
                        !isPlacemarkUpToDate(placemark,
                                findMarkerByTag(markerData.getId(), positions),
                                markerData)) {
                    invalidPlacemarks.add(placemark);
                    final MapObjectTapListener listener = findTapListener(markerData);
                    if (listener == null) {
                        continue;
                    }
                    tapListenerData.remove(listener);
                }
            } else {
                // Negative ids follow rules per id and per map mode. Ids not listed below are
                // never removed here.
                MapObjectDescriptor newMarkerData = findMarkerByTag(markerData.getId(), positions);

                switch (markerData.getId()) {
                    // Stale when the state changed or the location moved. In the main crew screen,
                    // a differing or missing marker tag also makes it stale. In the pre-screen it
                    // is always replaced.
                    case -100:

                        if (newMarkerData != null && markerData.getState() != newMarkerData.getState()) {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        } else if (!isSameLocation(markerData, newMarkerData)) {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        } else if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                            Integer newMarkerTag = getMarkerTag(newMarkerData);
                            Integer existingMarkerTag = getMarkerTag(markerData);

                            if (newMarkerTag == null || existingMarkerTag == null || !newMarkerTag.equals(existingMarkerTag)) {
                                invalidPlacemarks.add(placemark);
                                final MapObjectTapListener listener = findTapListener(markerData);
                                if (listener == null) {
                                    continue;
                                }
                                tapListenerData.remove(listener);
                            }
                        } else if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameLocation(markerData, newMarkerData)) {
                                invalidPlacemarks.add(placemark);
                                final MapObjectTapListener listener = findTapListener(markerData);
                                if (listener == null) {
                                    continue;
                                }
                                tapListenerData.remove(listener);
                            }
                        } else if (markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        }

                        break;

                    // Stale when the location moved in the main and address modes, and in every
                    // other mode it is always replaced.
                    case -101:

                        if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                            if (!isSameLocation(markerData, newMarkerData)) {
                                invalidPlacemarks.add(placemark);
                                final MapObjectTapListener listener = findTapListener(markerData);
                                if (listener == null) {
                                    continue;
                                }
                                tapListenerData.remove(listener);
                            }
                        } else if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameLocation(markerData, newMarkerData)) {
                                invalidPlacemarks.add(placemark);
                                final MapObjectTapListener listener = findTapListener(markerData);
                                if (listener == null) {
                                    continue;
                                }
                                tapListenerData.remove(listener);
                            }
                        } else if (markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        } else {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        }

                        break;

                    // Stale when absent or moved. addPlacemark never registers a listener for this
                    // id, so no listener is found and the loop moves on.
                    case -102:
                        if (!containsMarker(positions, markerData)) {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        } else if (newMarkerData != null && !MapUtils.isSamePoint(newMarkerData.getPosition(), markerData.getPosition())) {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        }

                        break;

                    // Kept in the listed modes while the location is the same, and always replaced
                    // in every other mode.
                    case -103:

                        if (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                || markersDisplayingType == MapMode.MAIN_SCREEN_CREWS
                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameLocation(markerData, newMarkerData)) {
                                invalidPlacemarks.add(placemark);
                                final MapObjectTapListener listener = findTapListener(markerData);
                                if (listener == null) {
                                    continue;
                                }
                                tapListenerData.remove(listener);
                            }
                        } else {
                            invalidPlacemarks.add(placemark);
                            final MapObjectTapListener listener = findTapListener(markerData);
                            if (listener == null) {
                                continue;
                            }
                            tapListenerData.remove(listener);
                        }

                        break;

                    // Stale when the road-event manager asks for a refresh or the event is outside
                    // its date range. The refresh flag is reset once after the loop, so every such
                    // placemark in this pass sees it.
                    case -105:

                        if (RoadEventManager.getInstance().isRefreshRequired() || !isWithinDateRange(markerData.getStartDate(), markerData.getEndDate())) {
                            roadEventsRefreshed = true;
                            invalidPlacemarks.add(placemark);
                        }

                        break;

                    default:
                        break;
                }
            }
        }

        if (roadEventsRefreshed) {
            RoadEventManager.getInstance().setRefreshRequired(false);
        }

        // Entries are removed from both the index and the layer, each time only while the
        // placemark is still valid.
        for (PlacemarkMapObject placemarkObject : invalidPlacemarks) {
            if (placemarkObject != null && placemarkObject.isValid()) {
                placemarkData.remove(placemarkObject);
            }

            if (placemarkObject != null && placemarkObject.isValid()) {
                markersLayer.remove(placemarkObject);
            }
        }
    }

    private PlacemarkMapObject addPlacemark(MapObjectDescriptor markerData, Point position) {
        MarkerView marker = createMarkerView(markerData, isCompactIcon(markerData));

        PlacemarkMapObject placemark = markersLayer.addPlacemark(position, createPlacemarkImage(marker));
        // Special markers are anchored at three quarters of the icon height. Others are anchored
        // at the icon centre.
        placemark.setIconStyle(isSpecialMarker(markerData) ? new IconStyle().setAnchor(new PointF(0.5f, 0.75f)) : new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));

        // Every id except -102 gets a tap listener that publishes the descriptor to markerSubject.
        if (markerData.getId() != null && markerData.getId() != -102) {
            MapObjectTapListener listener = createTapListener(markerData);

            tapListenerData.put(listener, markerData);
            placemark.addTapListener(listener);
        }

        putPlacemarkData(placemark, markerData);

        return placemark;
    }

    /**
     * Recreates the index if it is missing, and ignores a null placemark.
     */
    private void putPlacemarkData(PlacemarkMapObject placemark, MapObjectDescriptor markerData) {
        if (placemark == null) return;

        if (placemarkData == null) {
           placemarkData = new HashMap<>();
        }

        placemarkData.put(placemark, markerData);
    }

    /**
     * Clears each drawn route whose source points changed or were removed and sets its field to
     * null. The draw-once methods then redraw it on the same showMarkers pass.
     */
    private void updateRouteLayers() {
        if (mapView == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        // Without a current order, the preliminary route points stand in for the order's route.
        MapPoint[] crosses = order != null ? order.getRoutePoints() : orderManager.getPreliminaryRoutePoints();

        boolean isClearOrderRoute = order != null && order.isRouteCleared();

        // The order route is also dropped whenever the order is marked route-cleared or crew
        // updates are allowed, even if its points are the same.
        if (departureRoute != null && (crosses == null || crosses.length == 0 || orderManager.isRouteChanged(departureRoute.getPoints(), crosses) || isClearOrderRoute || isCrewsUpdateAllowed())) {
            orderRouteLayer.clear();
            departureRoute = null;
        }

        // The release route exists only for a current order. Without one, any drawn release route
        // is cleared.
        crosses = order != null ? order.getReleaseRoutePoints(false) : null;
        isClearOrderRoute = order != null && order.isReleaseRouteCleared();

        if (arrivalRoute != null && (crosses == null || crosses.length == 0 || isClearOrderRoute || orderManager.isRouteChanged(arrivalRoute.getPoints(), crosses))) {
            releaseRouteLayer.clear();
            arrivalRoute = null;
        }

        MapPoint[] sourceRoutePoints = order != null ? order.getDepartureRoute() : null;

        if (stopsRoute != null && (sourceRoutePoints == null || sourceRoutePoints.length == 0 || orderManager.isRouteChanged(stopsRoute.getPoints(), sourceRoutePoints))) {
            sourceRouteLayer.clear();
            stopsRoute = null;
        }

        if (!OrderManager.getInstance().isDepartureRouteEnabled()) {
            clearDepartureRoute();
            cancelRouteUpdates();
            if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
                departureRouteBackLayer.clear();
            }
        } else if (balancedRoute != null && orderManager.isRouteChanged(balancedRoute.getPoints(), getRouteForOrder(order))) {
            // With the departure route enabled, the animated track is cleared only when its points
            // differ from the order's route. balancedRoute is set to null so the next track starts
            // fresh.
            if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
                departureRouteBackLayer.clear();
            }

            clearDepartureRoute();
            cancelRouteUpdates();
            balancedRoute = null;
        }
    }

    @Override
    protected void showRoute(MapPoint targetCenterPoint, List<MapPoint> routePoints) {
        if (mapView == null) {
            return;
        }

        PolylineBuilder polylineBuilder = new PolylineBuilder();

        for (MapPoint point : routePoints) {
            polylineBuilder.append(new Point(point.getLatitude(), point.getLongitude()));
        }

        BoundingBox boundingBox = BoundingBoxHelper.getBounds(polylineBuilder.build());

        CameraPosition cameraPosition = mapView.getMap().cameraPosition(boundingBox);
        // Zooms out 0.8 from the tight fit to leave a margin. Example: a fit zoom of 14.3 becomes
        // 13.5.
        cameraPosition = new CameraPosition(cameraPosition.getTarget(), cameraPosition.getZoom() - 0.8f, cameraPosition.getAzimuth(), cameraPosition.getTilt());

        mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    @Override
    public void setZoom(float zoomLevel) {
        if (mapView != null) {
            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();

            if (zoomLevel <= maxZoom && zoomLevel >= minZoom) {
                CameraPosition newPosition = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), zoomLevel,
                        mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
                mapView.getMap().move(newPosition);
            }
        }
    }

    /**
     * Works in two stages. The camera first centres at mapScale, and when that move ends
     * moveCameraToRoute starts fitting the route's four extreme points.
     */
    @Override
    protected void drawRoute(MapPoint targetCenterPoint, MapPoint[] coordinates) {
        LatLng fromGeoPoint = MapUtils.getExtremePoint(coordinates, MapUtils.Direction.NORTH);
        LatLng toGeoPoint = MapUtils.getExtremePoint(coordinates, MapUtils.Direction.SOUTH);
        LatLng recalcGeoPoint = MapUtils.getExtremePoint(coordinates, MapUtils.Direction.EAST);
        LatLng currentGeoPoint = MapUtils.getExtremePoint(coordinates, MapUtils.Direction.WEST);

        // The extremes are computed before this check but are used only when the move can run.
        if (targetCenterPoint == null || mapView == null) {
            return;
        }

        Point targetPoint = new Point(targetCenterPoint.getLatitude(), targetCenterPoint.getLongitude());
        CameraPosition newPosition = new CameraPosition(targetPoint, mapScale, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());

        // The callback runs whether the first move completed or not.
        mapView.getMap().move(newPosition, getCurrentAnimation(), finished -> moveCameraToRoute(fromGeoPoint, toGeoPoint, recalcGeoPoint, currentGeoPoint, targetCenterPoint, finished));
    }

    /**
     * Runs only while isFirstDraw is true, and ignores null or invalid positions.
     */
    @Override
    public void moveCameraToPosition(MapPoint position, boolean isFirst) {
        if (!isFirstDraw || mapView == null) return;

        if (position == null || !position.isValid()) {
            return;
        }

        // In CREATE_ORDER the move is animated only when mapVisible is also true.
        if (displayType == DisplayType.CREATE_ORDER) {
            isFirst &= mapVisible;
        }

        // Cleared before moving so that a second call cannot start while this move animates.
        isFirstDraw = false;

        Point point;
        // The pin offset is applied unless the mode is ripple or departure-with-crews, where the
        // camera centres on the point itself.
        if (shouldUseCoordinatesCorrection && (markersDisplayingType != MapMode.RIPPLE_ANIMATION && markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
            MapPoint newPosition = offsetForPin(position, mapView.getMap().getCameraPosition().getZoom(), false);
            point = new Point(newPosition.getLatitude(), newPosition.getLongitude());
        } else {
            point = new Point(position.getLatitude(), position.getLongitude());
        }

        CameraPosition cameraPosition = new CameraPosition(point, mapView.getMap().getCameraPosition().getZoom(), 0, 0);

        // An animated move re-enables the next call only from its callback. An instant move
        // re-enables it at once.
        if (isFirst) {
            mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> resetRecenterFlag(finished));
        } else {
            mapView.getMap().move(cameraPosition);
            isFirstDraw = true;
        }
    }

    /**
     * Chooses a layer by route id: -107 the track, -106 the release route, -104 the order route.
     * Any other id draws nothing.
     */
    public void drawRoute(Route route) {
        if (route == null) {
            return;
        }

        int routeId = route.getId();
        if (routeId == -107) {
            updateTrackRoute(route);
        } else if (routeId == -106) {
            drawReleaseRoute(route);
        } else if (routeId == -104) {
            drawOrderRoute(route);
        }
    }

    /**
     * Adds a new circle on every call, so repeated calls overlap pulses. It also stores the
     * departure address in lastOrderPosition, which the zoom loop re-centres on.
     */
    @Override
    public void showPulseAnimation() {
        if (mapView == null) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        Address departureAddress = order.getDepartureAddress();
        if (departureAddress == null || !departureAddress.hasCoordinates()) {
            return;
        }

        lastOrderPosition = new MapPoint(departureAddress.getLatitude(), departureAddress.getLongitude());
        float screenWidthInMeters = getScreenWidthInMeters();

        // The centre is kept from the first call until updateCrewsOnMap clears it, even if the
        // departure address changes in between.
        if (circleCenter == null) {
            circleCenter = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());
        }

        if (pulseCircle == null) {
            pulseCircle = new Circle(circleCenter, 0f);
        }

        // The circle starts with radius 0, no stroke and trackColor fill. It is tracked only when
        // the map accepted it.
        CircleMapObject circle = circleLayer.addCircle(pulseCircle, 0, 0f, trackColor);
        if (circle.isValid()) {
            pulseCircles.add(circle);
        }

        // The radius grows toward the ground width measured by getScreenWidthInMeters while the
        // fill fades.
        animateCircleRadius(circleCenter, circle, screenWidthInMeters, 0);
        animatePulse(circle);
    }

    /**
     * Starts the preview zoom loop only above zoom 13. At 13 or below the camera moves straight
     * to the point.
     */
    @Override
    public void showOrderPoint(MapPoint targetCenterPoint, boolean useDefaultZoom) {
        if (mapView == null) {
            return;
        }

        float zoom;
        if (useDefaultZoom) {
            zoom = MapPreferences.getInstance().getDefaultZoom();
        } else {
            zoom = mapView.getMap().getCameraPosition().getZoom();
        }

        // isMapMoving is set before the loop begins, and onCameraZoomStep clears it when the loop
        // ends.
        if (zoom > 13) {
            isMapMoving = true;
            animateCameraTo(targetCenterPoint, zoom);
        } else {
            moveCameraToPosition(targetCenterPoint, true);
        }
    }

    /**
     * Scales the animation with the distance between the departure address and the crew. Example:
     * 5000 m gives 5000 * 0.0125 / 5000 = 0.0125, and 20 km gives 0.05. Any zero coordinate, or a
     * missing order, address or crew, gives FAST_ANIMATION.
     */
    private Animation getCalculatedAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            Address departureAddress = order.getDepartureAddress();
            Crew currentCrewPosition = order.getCrew();
            if (departureAddress != null && currentCrewPosition != null) {
                LatLng departureAddressLatLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                LatLng currentCrewPositionLatLng = new LatLng(currentCrewPosition.getLatitude(), currentCrewPosition.getLongitude());
                if (departureAddressLatLng.latitude == 0 || departureAddressLatLng.longitude == 0 || currentCrewPositionLatLng.latitude == 0 || currentCrewPositionLatLng.longitude == 0) {
                    return FAST_ANIMATION;
                }
                double distance = SphericalUtil.computeDistanceBetween(departureAddressLatLng, currentCrewPositionLatLng);

                float animationDuration = (float) distance * 0.0125f / 5000;
                return new Animation(Animation.Type.SMOOTH, animationDuration);
            } else {
                return FAST_ANIMATION;
            }
        } else {
            return FAST_ANIMATION;
        }
    }

    /**
     * Stores each event for later projection, then adjusts gestures by phase. In a move with
     * neither flag set, the event goes to the gesture detector and the view and then returns. The
     * other branches fall through to the same two calls at the end.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.touchEvent = ev;

        switch (ev.getActionMasked()) {
            // Once pinch or press handling has begun, moves only refocus the zoom on the target.
            case MotionEvent.ACTION_MOVE:
                if (isAnimating || isTracking) {
                    focusZoomOnTouch();
                } else {
                    gestureDetector.onTouchEvent(ev);

                    return super.dispatchTouchEvent(ev);
                }
                break;
            // A single-finger press schedules the gesture change unless a second finger already
            // locked the gestures.
            case MotionEvent.ACTION_DOWN:
                if (!isTracking) {
                    scheduleEnableGestures();
                }
                break;
            // Releasing restores scroll and zoom, tells the base class the pre-screen is ready,
            // and clears both touch flags.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mapView != null) {
                    mapView.getMap().setScrollGesturesEnabled(true);
                    mapView.getMap().setZoomGesturesEnabled(true);
                }
                notifyPreScreenReady();

                isAnimating = false;
                isTracking = false;
                break;
            // A second finger arriving turns the gesture into a locked pinch.
            case MotionEvent.ACTION_POINTER_DOWN:
                lockMapGestures();
                break;
        }

        gestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * History and crew screens, ripple mode and a missing mode use the slow animation. Every other
     * mode uses the medium one.
     */
    private Animation getCurrentAnimation() {
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    return SLOW_ANIMATION;
                case RIPPLE_ANIMATION:
                    return SLOW_ANIMATION;
                default:
                    return MEDIUM_ANIMATION;
            }
        } else {
            return SLOW_ANIMATION;
        }
    }

    /**
     * Example: a longMapPadding of 100 gives 25 in history detail and 100 otherwise.
     */
    private int getFactor() {
        return markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL ? longMapPadding / 4 : longMapPadding;
    }

    /**
     * Measures the ground distance spanned by 380 pixels centred on the top edge of the screen,
     * not the full width. It returns 0 when there is no view or either end has no projection.
     */
    private float getScreenWidthInMeters() {
        if (mapView == null) {
            return 0;
        }

        // Получаем координаты экрана в пикселях
        ScreenPoint startScreenPoint = new ScreenPoint(
                ScreenUtils.getScreenWidth() / 2f - 190, 0);
        ScreenPoint endScreenPoint = new ScreenPoint(
                ScreenUtils.getScreenWidth() / 2f + 190, 0);

        // Преобразуем экранные координаты в географические
        Point startGeoPoint = mapView.getMapWindow().screenToWorld(startScreenPoint);
        Point endGeoPoint = mapView.getMapWindow().screenToWorld(endScreenPoint);
        float[] results = new float[1];

        if (startGeoPoint == null || endGeoPoint == null) {
            return 0;
        }

        // Вычисляем расстояние в метрах
        Location.distanceBetween(startGeoPoint.getLatitude(), startGeoPoint.getLongitude(),
                endGeoPoint.getLatitude(), endGeoPoint.getLongitude(), results);

        float screenWidthInMeters = results[0];

        return screenWidthInMeters;
    }

    /**
     * Like the double-tap path, but falls back to the middle of the current touch rather than the
     * stored click point.
     */
    private void focusZoomOnTouch() {
        LatLng targetCenter;
        if (getTargetCenter(true) != null) {
            targetCenter = getTargetCenter(true);
        } else {
            targetCenter = getMapCurrentPoint();
        }


        if (targetCenter == null || mapView == null) {
            return;
        }

        Point targetPoint = new Point(targetCenter.latitude, targetCenter.longitude);
        ScreenPoint points = mapView.getMapWindow().worldToScreen(targetPoint);
        mapView.setZoomFocusPoint(points);
        mapView.setZoomFocusPointMode(ZoomFocusPointMode.AFFECTS_ALL_GESTURES);
        // As in the double-tap handler, the view is marked not ready for updates while the touch
        // continues.
        isReadyForUpdates = false;
    }

    /**
     * The target is stored for refreshMarkers before the move. Each finished move hands its zoom
     * to onCameraZoomStep, which may schedule a lower one.
     */
    private void animateCameraTo(MapPoint position, float zoom) {
        lastCameraTarget = new Point(position.getLatitude(), position.getLongitude());
        CameraPosition newPosition = new CameraPosition(lastCameraTarget, zoom, 0, 0);
        if (mapView != null) {
            mapView.getMap().move(newPosition, this.cameraAnimation, finished -> onCameraZoomStep(zoom, position, finished));
        }
    }

    /**
     * Renders the marker view to a bitmap and wraps it for MapKit.
     */
    private ImageProvider createPlacemarkImage(MarkerView marker) {
        return ImageProvider.fromBitmap(BitmapUtils.createBitmap(marker));
    }

    /**
     * Compares the queues by reference, so the stored descriptor takes the new position and queue
     * only when a different queue object arrives. A running leg keeps the queue it is reading
     * from.
     */
    private void updatePlacemarkData(PlacemarkMapObject placemark, MapObjectDescriptor markerData) {
        MapObjectDescriptor data = placemarkData.get(placemark);
        if (data != null) {
            if (data.getPositions() != markerData.getPositions()) {
                data.setPosition(markerData.getPosition());
                data.setPositions(markerData.getPositions());
            }
        }
    }

    /**
     * Captures the descriptor passed in. addPlacemark stores the same object in placemarkData, so
     * position updates made there also reach what the tap publishes.
     */
    private MapObjectTapListener createTapListener(MapObjectDescriptor markerData) {
        return (mapObject, point) -> onPlacemarkTapped(markerData, mapObject, point);
    }
}
