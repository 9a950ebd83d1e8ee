/*
 * Shows the app's map on a Google Maps fragment: crew and address markers, route and track
 * polylines, pulse circles and camera moves, with custom pinch, double-tap and scroll-zoom
 * handling. Descriptor lists arrive through showMarkers, which drops stale markers, drops outdated
 * route polylines, adds new markers and feeds each marker's position queue into a chain of value
 * animators and timers. Touches pass through dispatchTouchEvent, which counts fingers and sends
 * multi-finger input to a PinchDetector; the Google map's own zoom gesture stays off. The map
 * exists only after onMapReady, so nearly every method checks googleMap for null and does nothing
 * before then or after releaseResources. Shared state lives in markerData, in polyline fields
 * paired with route fields, and in flags such as isFirstDraw and isInitialized that keep camera
 * and track animations from overlapping.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import roadevents.RoadEventManager;
import markerview.MarkerView;
import app.map.CrewMarkerFactory;
import logging.ErrorLogger;
import geo.MapPoint;
import mapdata.MapMode;
import geo.MapObjectDescriptor;
import mapdata.Route;
import settings.AppSettings;
import location.LocationManager;
import crewdata.AnimatedPosition;
import preferences.AppPreferences;
import helpers.NumberUtils;
import screen.ScreenUtils;
import search.AddressService;
import app.order.OrderManager;
import address.Address;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.view.view.base.PinchDetector;
import ru.zenrenix.taxophone.view.view.base.TouchHandler;

public class GoogleMapView extends MapViewBase {
    static {
        // Loads the native library behind getWatermark and getCopyrights at the end of the class;
        // it runs once, when the class is loaded, so both are available before any instance calls
        // them.
        System.loadLibrary("native-lib");
    }

    /**
     * Null until the fragment delivers the map in onMapReady, and null again after
     * releaseResources; this is why nearly every method checks it first.
     */
    protected GoogleMap googleMap;

    /**
     * Each route polyline is paired with a route field (departureRoute, arrivalRoute, stopsRoute)
     * that is set and cleared with it. The draw methods draw only when both are null, and
     * updateOrderPolylines compares the stored route with the order's current one to decide
     * whether to drop the pair.
     */
    private Polyline routePolyline;
    private Polyline trackPolyline;
    private Polyline plannedPolyline;
    /**
     * Background line under the chunked track animation; drawAnimTrack draws it once per animated
     * route, and it is removed when the animation is cancelled.
     */
    private Polyline animTrackPolyline;
    /**
     * Pieces added one per tick by the chunk animation; clearAnimPolylines removes them from the
     * map and empties the list.
     */
    private final List<Polyline> animPolylines = new ArrayList<>();
    /**
     * Holds every marker this view added, mapped to the descriptor whose position queue drives its
     * animation. Lookups such as findMarkerForData scan it linearly. The initial capacity comes
     * from the app settings.
     */
    private final HashMap<Marker, MapObjectDescriptor> markerData = new HashMap<>(
            AppSettings.getInstance().getMarkersCapacity());
    /**
     * Pulse circles. A copy-on-write list, because the fade animator's callbacks remove circles
     * from it while updateCrewsOnMap may be iterating over it.
     */
    private final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();
    private PinchDetector pinchDetector;
    /**
     * Zoom at the moment a double-tap zoom starts; stepCameraZoom stops once the zoom passes 1.125
     * times this value.
     */
    private float animStartZoom;
    /**
     * The running chunk animation. cancelTrackUpdates disposes it and marks the view ready for a
     * new animated route.
     */
    private Disposable trackDisposable;

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Инициализация жеста pinch, при котором центральная точка экрана
     * ориентируется на центральную точку пальцев
     */
    private void initPinchZoomListener() {
        // Pinch zoom works on the change in finger distance between events. lastMapZoom holds the
        // previous distance, and -1 marks that no distance has been seen since the pinch or a
        // finger change began.
        pinchDetector = new PinchDetector(new PinchDetector.Listener() {
            @Override
            public void onPinchStart() {
                // The first onPinch after this only records the distance, so the zoom never jumps
                // from a stale value.
                lastMapZoom = -1;
                notifyPreScreenReady();
            }

            @Override
            public void onPinch(PinchDetector.Event event) {
                if (lastMapZoom != -1) {
                    // Events closer than 40 ms to the last applied step are dropped, which caps
                    // camera moves at about 25 per second. The early return also skips saving the
                    // distance, so the next applied step covers the whole change of the dropped
                    // events.
                    if (event.getTimestamp() - lastAnimationTime < 40) {
                        return;
                    }
                    lastAnimationTime = event.getTimestamp();

                    CameraUpdate cameraPosition;

                    // Zoom centres on the target centre when there is one, otherwise on the map
                    // point under the middle of the fingers.
                    LatLng targetPoint = getTargetCenter(true) != null ? getTargetCenter(true)
                            : getMapCurrentPoint();

                    if (targetPoint != null && googleMap != null) {
                        // zoomBy with a focus pixel keeps that screen point over the same
                        // geographic point while the zoom changes.
                        Point targetPixel = googleMap.getProjection().toScreenLocation(targetPoint);

                        float varZoom = zoomDeltaFor(event.getDistance(), lastMapZoom);
                        // Steps smaller than 0.01 zoom levels either way are skipped. A step that
                        // would leave the allowed range is dropped whole, not clamped.
                        if (isZoomAllowed(varZoom) && (varZoom > 0.01f || varZoom < -0.01f)) {
                            cameraPosition = CameraUpdateFactory.zoomBy(varZoom, targetPixel);
                            googleMap.moveCamera(cameraPosition);
                        }
                    } else if (googleMap != null) {
                        float varZoom = zoomDeltaFor(event.getDistance(), lastMapZoom);

                        if (isZoomAllowed(varZoom) && (varZoom > 0.01f || varZoom < -0.01f)) {
                            cameraPosition = CameraUpdateFactory.zoomBy(varZoom);
                            googleMap.moveCamera(cameraPosition);
                        }
                    }

                    // Cleared after every pinch event that passes the throttle, whether or not the
                    // camera moved.
                    isReadyForUpdates = false;
                }

                lastMapZoom = event.getDistance();
            }
        });
    }

    /**
     * Turns a ratio of finger distances into a zoom change, log base 1.55 of current over
     * previous. Spreading fingers from 200 to 310 px gives +1.0; closing them from 200 to 100 px
     * gives ln 0.5 / ln 1.55 ≈ -1.58; equal distances give 0. Callers pass the -1 sentinel only as
     * the current value, never as prevZoom.
     */
    private float zoomDeltaFor(float currentZoom, float prevZoom) {
        double log = Math.log(currentZoom / prevZoom);
        float varZoom = (float) (log / Math.log(1.55f));

        return varZoom;
    }

    /**
     * Инициализация жеста scroll+zoom, при котором центром экрана служит центр
     * тач-события
     */
    private void initScrollZoomListener() {
        // Scroll-zoom from mapLayer uses the same distance scheme as the pinch. lastMapTilt holds
        // the previous distance and -1 means none seen yet, but each step is animated over 50 ms
        // instead of applied at once.
        mapLayer.setListener(new TouchHandler.Listener() {
            @Override
            public void onZoomStart() {
                lastMapTilt = -1;
            }

            @Override
            public void onZoom(PinchDetector.Event event) {
                // Any zoom event sets isPaused, which stops dispatchTouchEvent from feeding
                // gestureDetector. It also cancels the pin subscription and the delayed runnable
                // before the throttle check runs.
                isPaused = true;
                cancelPinSubscription();
                cancelDelayedRunnable();
                if (lastMapTilt != -1) {
                    // The throttle here is 75 ms, longer than the 50 ms animation each step
                    // starts, so one step normally ends before the next begins.
                    if (event.getTimestamp() - lastAnimationTime < 75) {
                        return;
                    }
                    lastAnimationTime = event.getTimestamp();

                    CameraUpdate cameraPosition;

                    LatLng targetPoint = getTargetCenter(false) != null
                            ? getTargetCenter(false)
                            : getMapCurrentPoint();
                    if (targetPoint != null && googleMap != null) {
                        Point targetPixel = googleMap.getProjection().toScreenLocation(targetPoint);
                        float varZoom = zoomDeltaFor(event.getDistance(), lastMapTilt);

                        if (isZoomAllowed(varZoom) && (varZoom > 0.01f || varZoom < -0.01f)) {
                            // Clearing isFirstDraw makes onDoubleTap and moveCameraToPosition
                            // ignore calls until something sets it back to true.
                            isFirstDraw = false;
                            cameraPosition = CameraUpdateFactory.zoomBy(varZoom, targetPixel);
                            if (googleMap != null) {
                                googleMap.animateCamera(cameraPosition, 50,
                                        new GoogleMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                // Finish and cancel are handled the same way, so a
                                                // step interrupted by the next one still schedules
                                                // the deferred update and the reset.
                                                scheduleDeferredUpdate();
                                                scheduleDelayedReset();
                                            }

                                            @Override
                                            public void onCancel() {
                                                scheduleDeferredUpdate();
                                                scheduleDelayedReset();
                                            }
                                        });
                            }
                        }

                    } else if (googleMap != null) {
                        float varZoom = zoomDeltaFor(event.getDistance(), lastMapTilt);

                        if (isZoomAllowed(varZoom) && (varZoom > 0.01f || varZoom < -0.01f)) {
                            isFirstDraw = false;
                            cameraPosition = CameraUpdateFactory.zoomBy(varZoom);

                            if (googleMap != null) {
                                googleMap.animateCamera(cameraPosition, 50,
                                        new GoogleMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                scheduleDeferredUpdate();
                                                scheduleDelayedReset();
                                            }

                                            @Override
                                            public void onCancel() {
                                                scheduleDeferredUpdate();
                                                scheduleDelayedReset();
                                            }
                                        });
                            }
                        }
                    }

                }

                lastMapTilt = event.getDistance();
            }

            @Override
            public void onDoubleTap() {
                // Double tap zooms in toward the target centre, or toward the tapped point if
                // there is none. The limit is the location's maximum zoom when zoom is limited,
                // otherwise the map's maximum. The tap is ignored while isFirstDraw is false.
                if (googleMap != null && isFirstDraw) {
                    float zoom;
                    LatLng touchPoint;
                    LocationManager locationManager = LocationManager.getInstance();
                    zoom = locationManager.isZoomLimited() ? locationManager.getMaxZoom()
                            : googleMap.getMaxZoomLevel();
                    touchPoint = getTargetCenter(false);
                    // reset records that the tapped point was used. It selects the smaller
                    // bottomPadding; the target-centre case pads the bottom by the map height from
                    // getMapHeightPx.
                    boolean reset = false;
                    if (touchPoint == null) {
                        touchPoint = getClickPoint();
                        reset = true;
                    }

                    if (touchPoint != null) {
                        isFirstDraw = false;
                        // Google's own scroll and zoom gestures are off for the zoom animation;
                        // stepCameraZoom schedules scroll to come back when it stops.
                        disableScrollGestures();

                        googleMap.setPadding(0, 0, 0, clampToHeight(reset ? bottomPadding : getMapHeightPx()));

                        // The zoom is truncated to an int, so a maximum of 17.5 becomes 17.
                        startZoomRepeat(touchPoint, (int) zoom);
                        isReadyForUpdates = false;
                    }
                }
            }
        });
    }

    /**
     * Checks that the current zoom plus the step stays inside the limits: the location's when zoom
     * is limited, otherwise the map's own. Example: at zoom 16.5 with a maximum of 17, a step of
     * +0.4 gives 16.9 and is allowed, while +1.0 gives 17.5 and is rejected. Returns false before
     * the map exists.
     */
    private boolean isZoomAllowed(float varZoom) {
        if (googleMap != null) {
            LocationManager locationManager = LocationManager.getInstance();
            if (locationManager.isZoomLimited()) {
                float locMinZoom = locationManager.getMinZoom();
                float locMaxZoom = locationManager.getMaxZoom();
                float lastZoom = googleMap.getCameraPosition().zoom + varZoom;
                return lastZoom >= locMinZoom && lastZoom <= locMaxZoom;
            } else {
                float mapMinZoom = googleMap.getMinZoomLevel();
                float mapMaxZoom = googleMap.getMaxZoomLevel();
                float lastZoom = googleMap.getCameraPosition().zoom + varZoom;
                return lastZoom >= mapMinZoom && lastZoom <= mapMaxZoom;
            }
        }
        return false;
    }

    @Override
    public void prepareMap() {
        // Removes everything this view drew except pulse circles: markers, chunk pieces, and the
        // four polylines with their paired route fields. Markers leave the map before markerData
        // is cleared, since after that they can no longer be reached.
        for (Marker marker : markerData.keySet()) {
            marker.remove();
        }

        clearAnimPolylines();
        // cancelTrackUpdates also sets isInitialized, so the next animated route may start a fresh
        // chunk animation.
        cancelTrackUpdates();

        markerData.clear();

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
            departureRoute = null;
        }
        if (trackPolyline != null) {
            trackPolyline.remove();
            trackPolyline = null;
            arrivalRoute = null;
        }
        if (plannedPolyline != null) {
            plannedPolyline.remove();
            plannedPolyline = null;
            stopsRoute = null;
        }
        if (animTrackPolyline != null) {
            animTrackPolyline.remove();
            animTrackPolyline = null;
        }
    }

    @Override
    public void prepareRouteDisplay() {

    }

    @Override
    public void refreshMarkers() {
        if (googleMap != null) {
            // Stops any camera animation and clears isMapMoving, so that showOrderPoint is no
            // longer held back by an earlier move.
            googleMap.stopAnimation();
        }
        isMapMoving = false;
    }

    /**
     * Routes a route descriptor to the polyline matching its id: -104 the departure route, -106
     * the track polyline, -107 the planned or animated route. Null and any other id are ignored.
     */
    public void handleTrackEvent(Route route) {
        if (route != null) {
            switch (route.getId()) {
                case -104:
                    drawRoutePolyline(route);
                    break;

                case -106:
                    drawTrackPolyline(route);
                    break;

                case -107:
                    drawTrackRoute(route);
                    break;
            }
        }
    }

    /**
     * Animated routes are drawn only when isInitialized is set. drawTrackChunks clears it while
     * its animation runs and cancelTrackUpdates sets it again, so a second animated route arriving
     * mid-animation is ignored. Leftover pieces and the timer are cleared and the balanced track
     * is set first, because both drawing steps read getBalancedRoute.
     */
    private void drawTrackRoute(Route route) {
        if (route.isAnimated()) {
            if (isInitialized) {
                clearAnimPolylines();
                cancelTrackUpdates();

                setBalancedTrack(route);
                drawAnimTrack(route);
                drawTrackChunks(route);
            }
        } else {
            drawPlannedPolyline(route);
        }
    }

    private void drawAnimTrack(Route route) {
        // Draws only while no background line exists, so repeated chunk cycles reuse the same one.
        // It uses the balanced points rather than the raw route and sits at z-index 3.
        if (animTrackPolyline == null && route != null && googleMap != null) {
            MapPoint[] routePoints = getBalancedRoute(route);
            if (routePoints != null && routePoints.length > 0) {
                PolylineOptions options = new PolylineOptions().width(route.getStrokeWidth())
                        .color(getAnimTrackBackgroundColor()).geodesic(true);
                for (MapPoint routePoint : routePoints) {
                    options.add(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
                }
                animTrackPolyline = googleMap.addPolyline(options);
                animTrackPolyline.setZIndex(3.0f);

            }
        }
    }

    /**
     * Drops the route polylines whose route no longer matches the current order, or the
     * preliminary route when there is no order, and leaves them null so the next route event in
     * showMarkers redraws them. Each polyline is removed together with its paired route field.
     */
    private void updateOrderPolylines() {
        if (googleMap != null) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            MapPoint[] departureAddressRoute = (order != null)
                    ? order.getDepartureRoute()
                    : orderManager.getPreliminaryRoutePoints();
            boolean orderAvailable = (order != null && order.isActive());
            // The departure polyline is dropped when there is no new route, when the route has
            // changed, when the order is active, or when crew updates are allowed. The next route
            // event then redraws it.
            if (routePolyline != null && departureRoute != null) {
                if (departureAddressRoute == null
                        || departureAddressRoute.length == 0
                        || orderManager.isRouteChanged(departureRoute.getPoints(), departureAddressRoute)
                        || (orderAvailable)
                        || isCrewsUpdateAllowed()) {
                    routePolyline.remove();
                    departureRoute = null;
                    routePolyline = null;
                }
            }
            // The track polyline is compared with the order's arrival route; without an order this
            // stays null and the polyline is dropped.
            MapPoint[] arrivalAddressRoute = null;
            if (order != null) {
                arrivalAddressRoute = order.getArrivalRoute(false);
            }
            // Once the approach is completed, the track polyline is dropped whatever its route.
            boolean rippleModeAndApproachComplete = order != null && order.isApproachCompleted();
            if (arrivalRoute != null && trackPolyline != null) {
                if (arrivalAddressRoute == null
                        || arrivalAddressRoute.length == 0
                        || (rippleModeAndApproachComplete)
                        || orderManager.isRouteChanged(arrivalRoute.getPoints(), arrivalAddressRoute)) {
                    trackPolyline.remove();
                    arrivalRoute = null;
                    trackPolyline = null;
                }
            }
            // The planned polyline follows the order's route points; no order, no points or a
            // changed route drops it.
            MapPoint[] stopAddressRoute = null;
            if (order != null) {
                stopAddressRoute = order.getRoutePoints();
            }
            if (stopsRoute != null && plannedPolyline != null) {
                if (stopAddressRoute == null
                        || stopAddressRoute.length == 0
                        || orderManager.isRouteChanged(stopsRoute.getPoints(), stopAddressRoute)) {
                    plannedPolyline.remove();
                    stopsRoute = null;
                    plannedPolyline = null;
                }
            }
            // When the order cannot be edited, every part of the chunk animation is removed.
            // Otherwise it is removed only when the balanced route no longer matches the order's
            // route, and balancedRoute is cleared so a later animated route starts over.
            if (!OrderManager.getInstance().canEditOrder()) {
                clearAnimPolylines();
                cancelTrackUpdates();
                if (animTrackPolyline != null) {
                    animTrackPolyline.remove();
                    animTrackPolyline = null;
                }
            } else {
                if (balancedRoute != null && (orderManager.isRouteChanged(
                        balancedRoute.getPoints(), getRouteForOrder(order)))) {
                    if (animTrackPolyline != null) {
                        animTrackPolyline.remove();
                        animTrackPolyline = null;
                    }

                    clearAnimPolylines();
                    cancelTrackUpdates();
                    balancedRoute = null;
                }
            }
        }
    }

    /**
     * Removing from the map needs the map, but the list is emptied in any case, so the pieces are
     * forgotten even after the map is gone.
     */
    private void clearAnimPolylines() {
        if (!animPolylines.isEmpty() && googleMap != null) {
            for (Polyline polyline : animPolylines) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
        }
        animPolylines.clear();
    }

    /**
     * Setting isInitialized here, even when nothing was running, is what lets drawTrackRoute start
     * the next chunk animation.
     */
    private void cancelTrackUpdates() {
        if (trackDisposable != null) {
            trackDisposable.dispose();
            trackDisposable = null;
        }
        isInitialized = true;
    }

    /**
     * Draws the departure route once. Nothing happens while a departure polyline or route is held
     * or when shouldShowRoute is false. A route with no points draws nothing and leaves
     * departureRoute null, so the next event tries again.
     */
    private void drawRoutePolyline(Route route) {
        if (routePolyline == null && departureRoute == null && shouldShowRoute()) {
            MapPoint[] routePoints = route.getPoints();
            if (routePoints != null && routePoints.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(route.getStrokeWidth()).color(route.getColor())
                        .geodesic(true);
                for (MapPoint routePoint : routePoints) {
                    options.add(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
                }
                routePolyline = googleMap.addPolyline(options);
                routePolyline.setZIndex(2.0f);

                departureRoute = route;
            }
        }
    }

    /**
     * Same pattern for the planned route, at z-index 2, without the shouldShowRoute check.
     */
    private void drawPlannedPolyline(Route route) {
        if (plannedPolyline == null && stopsRoute == null) {
            MapPoint[] routePoints = route.getPoints();
            if (routePoints != null && routePoints.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(route.getStrokeWidth()).color(route.getColor())
                        .geodesic(true);
                for (MapPoint routePoint : routePoints) {
                    options.add(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
                }
                plannedPolyline = googleMap.addPolyline(options);
                plannedPolyline.setZIndex(2.0f);

                stopsRoute = route;
            }
        }
    }

    /**
     * Same pattern for the track polyline, at z-index 3, so it lies above the departure and
     * planned lines at 2.
     */
    private void drawTrackPolyline(Route route) {
        if (trackPolyline == null && arrivalRoute == null) {
            MapPoint[] routePoints = route.getPoints();
            if (routePoints != null && routePoints.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(route.getStrokeWidth()).color(route.getColor())
                        .geodesic(true);
                for (MapPoint routePoint : routePoints) {
                    options.add(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
                }
                trackPolyline = googleMap.addPolyline(options);
                trackPolyline.setZIndex(3.0f);

                arrivalRoute = route;
            }
        }
    }

    @Override
    public MapPoint toGeoPoint(double x, double y) {
        // The y coordinate is moved up by the road-event offset dimension, cast to whole pixels,
        // before conversion. It is then clamped at 0, so a touch near the top never maps to a
        // point above the view.
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (googleMap != null) {
            Point touchPoint = new Point((int) x, (int) Math.max(y, 0));
            LatLng geoPoint = googleMap.getProjection().fromScreenLocation(touchPoint);

            return new MapPoint(geoPoint.latitude, geoPoint.longitude);
        }
        return null;
    }

    /**
     * Смещает точку по широте с учётом положения маркер-пина
     */
    protected MapPoint adjustToPin(MapPoint riverTide, double zoomLevel, boolean isDrifting) {
        // Converts between the camera target and the point under the pin. The pin is taken at the
        // horizontal centre and at the pin's top margin. The latitude gap between that screen
        // point and the camera target is added when isDrifting is true (target to pin) and
        // subtracted when false (pin to the target that puts it under the pin). Example: target
        // 55.750 with the pin point at 55.753 gives a gap of 0.003. Longitude is kept. With no map
        // the input comes back unchanged.
        if (googleMap == null) {
            return riverTide;
        }
        int pinTop = getPinViewTopMarginPx();
        int centerX = getWidth() / 2;
        Point castPin = new Point(centerX, pinTop);

        LatLng pinTarget = googleMap.getProjection().fromScreenLocation(castPin);
        LatLng mapCenter = googleMap.getCameraPosition().target;

        double latOffset = Math.abs(pinTarget.latitude - mapCenter.latitude);

        MapPoint geoPoint = new MapPoint();
        geoPoint.setLongitude(riverTide.getLongitude());
        geoPoint.setLatitude(isDrifting ? riverTide.getLatitude() + latOffset : riverTide.getLatitude() - latOffset);
        return geoPoint;
    }

    /**
     * Dims markers that are not selected. When isOrderedCrewAddress holds and the marker is an
     * address marker, it stays opaque unless retries are left, in which case it is dimmed too.
     * Dimmed alpha is 0.50 when mapType is exactly GOOGLE and 0.65 for any other provider type,
     * satellite included.
     */
    protected float getMarkerAlpha(MapObjectDescriptor markerPoint) {
        if (isOrderedCrewAddress() && isAddressMarker(markerPoint)) {
            return OrderManager.getInstance().hasRetriesLeft() ? mapType
                    != LocationManager.MapProviderType.GOOGLE ? 0.65f : 0.50f : 1f;
        }
        return (isSelectedCrewId(markerPoint.getId()) || markerPoint.isSelected()) ? 1f
                : mapType != LocationManager.MapProviderType.GOOGLE ? 0.65f : 0.50f;
    }

    @Override
    public void setMapCenter(MapPoint centerPoint) {
        if (googleMap != null) {

            // Any running camera animation is stopped, which fires its cancel callback, before the
            // 500 ms pan to the point shifted under the pin. isFirstDraw is false during the pan
            // and restored on finish or cancel, so double tap and moveCameraToPosition wait for
            // it.
            googleMap.stopAnimation();
            isFirstDraw = false;
            MapPoint adjustedCenter = adjustToPin(centerPoint, googleMap.getCameraPosition().zoom,
                    false);

            CameraUpdate mapCenterUpdate = CameraUpdateFactory.newLatLng(
                    new LatLng(adjustedCenter.getLatitude(), adjustedCenter.getLongitude()));
            if (googleMap != null) {
                googleMap.animateCamera(mapCenterUpdate, 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        isFirstDraw = true;
                    }

                    @Override
                    public void onCancel() {
                        isFirstDraw = true;
                    }
                });
            }
        }
    }

    @Override
    protected void moveCameraTo(MapPoint locationPoint) {

    }

    /**
     * Hook called from onMapReady before zoom limits and gesture settings are applied, so those
     * later settings override any the subclass makes here.
     */
    protected void onMapConfigured(GoogleMap map) {
        // Для наследуемых классов
    }

    /**
     * Определяет, отображается ли маркер в детальном виде
     *
     * @param customMap Дескриптор маркера
     * @return true - если да, false - если нет
     */
    protected boolean isOrderDetailMarker(MapObjectDescriptor customMap) {
        // For positive ids, in ripple mode, with an order whose departure route has at least two
        // points, the marker is detailed when the truncated zoom is 14 or less: 14.9 truncates to
        // 14 and counts, 15.0 does not. Every other case, including a positive id outside ripple
        // mode, falls through to the rule for -100, -101 and -103, which are detailed only in
        // ORDERS_HISTORY_DETAIL. A null descriptor is never detailed.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (customMap != null) {
            if (customMap.getId().intValue() > 0 && order != null
                    && order.getDepartureRoute() != null && order.getDepartureRoute().length > 1) {
                if (markersDisplayingType != null
                        && markersDisplayingType == MapMode.RIPPLE_ANIMATION) {
                    if (googleMap != null) {
                        return (int) googleMap.getCameraPosition().zoom
                                <= 14.0f;
                    }
                }
            }

            return (customMap.getId() == -100
                    || customMap.getId() == -103
                    || customMap.getId() == -101)
                    && markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL;
        }

        return false;
    }

    @Override
    public void releaseResources() {
        // Releases in order: the pulse circles through updateCrewsOnMap, then everything
        // prepareMap clears, then the map itself, and the base class last. The polyline checks
        // after googleMap.clear find the nulls prepareMap left, so nothing is removed twice.
        updateCrewsOnMap();
        prepareMap();

        clearAnimPolylines();
        cancelTrackUpdates();

        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
            departureRoute = null;
        }

        if (trackPolyline != null) {
            trackPolyline.remove();
            trackPolyline = null;
            arrivalRoute = null;
        }

        if (plannedPolyline != null) {
            plannedPolyline.remove();
            plannedPolyline = null;
            stopsRoute = null;
        }

        if (animTrackPolyline != null) {
            animTrackPolyline.remove();
            animTrackPolyline = null;
        }
        super.releaseResources();
    }

    @Override
    public void cancelUpdateDelay() {
        cancelPinSubscription();
        super.cancelUpdateDelay();
    }

    @Override
    protected void updateCrewsOnMap() {
        // Removes every pulse circle from the map and empties the list. The copy-on-write list
        // lets fade callbacks remove circles while this loop runs.
        if (!circles.isEmpty()) {
            for (Circle circle : circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        circles.clear();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Keeps the event for getClickPoint and counts fingers in pendingCount. Only ACTION_DOWN,
        // ACTION_UP and ACTION_CANCEL set the count; ACTION_POINTER_DOWN increments it and
        // ACTION_POINTER_UP leaves it, so once a second finger has touched, the gesture stays on
        // the pinch path until every finger is up.
        touchEvent = event;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // disableScrollGestures clears isAnimating, so the next check always passes and
                // each extra finger increments the count. Example: the first finger sets 1 and the
                // second makes 2, which sends events to the pinch detector.
                disableScrollGestures();

                if (!isAnimating) {
                    pendingCount += 1;
                }

                break;
            case MotionEvent.ACTION_DOWN:
                // A new touch turns Google's scroll gesture back on after 100 ms, unless a second
                // finger arrives first and disableScrollGestures cancels it.
                scheduleScrollRestore();
                pendingCount = 1;
                isAnimating = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                lastMapZoom = -1;
                scheduleScrollRestore();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting the last finger resets the count and the pinch distance, so the next
                // gesture starts clean.
                pendingCount = 0;
                notifyPreScreenReady();
                isAnimating = true;
                isTracking = true;
                lastMapZoom = -1;
                break;
        }
        // The gesture detector sees events only while isAnimating is true and no scroll-zoom has
        // set isPaused.
        if (isAnimating && !isPaused) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }

        }
        // With two or more fingers the pinch detector consumes the event, any mapLayer gesture is
        // cancelled, and the Google map never receives the event. With fewer, mapLayer sees the
        // event first and the map then gets it through the superclass.
        if (pendingCount > 1 && pinchDetector != null) {
            if (mapLayer != null) {
                mapLayer.cancelGesture();
            }
            return pinchDetector.onTouchEvent(event);
        } else if (pendingCount < 2) {
            if (mapLayer != null) {
                mapLayer.onTouchEvent(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Cancels a pending re-enable and switches off Google's scroll and zoom gestures. Clearing
     * isAnimating also stops gestureDetector from receiving events.
     */
    private void disableScrollGestures() {
        isAnimating = false;
        isTracking = true;
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Turns Google's scroll gesture back on but leaves its zoom gesture off; zoom stays with the
     * pinch and scroll-zoom listeners.
     */
    private void enableScrollGestures() {
        isAnimating = true;
        isTracking = false;
        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Creates a fresh Handler on the calling thread and replaces the stored runnable;
     * disableScrollGestures can cancel only the one stored last.
     */
    private void scheduleScrollRestore() {
        handler = new Handler();
        pendingRunnable = this::enableScrollGestures;
        handler.postDelayed(pendingRunnable, 100L);
    }

    /**
     * Анимация перемещения маркера Google
     *
     * @param marker Анимируемый маркер
     */
    private void animateMarkerMove(Marker marker) {
        // One step of a marker's movement: take a start position from pollNextQueuedPosition, peek
        // the next queued position as the target, turn the icon toward it and move there. The
        // chain goes on from the animator's end listener or, for a step with no movement, from a
        // timer, until the queue runs out.
        AnimatedPosition nextPosition = pollNextQueuedPosition(marker);

        MapObjectDescriptor markerDescriptor = markerData.get(marker);


        if (nextPosition == null) {
            // в очереди нет позиций -> ставим машинке иконку без поворота
            if (markerDescriptor != null && markerDescriptor.getId() > 0
                    && (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS
                    || markersDisplayingType == MapMode.PRE_SCREEN_CREWS)) {
                // Only positive-id crew markers in the two crew modes get the unrotated icon;
                // other markers keep their icon when movement stops.
                setMarkerIcon(marker, BitmapUtils.getDefaultRotation());
            }
            return;
        }

        if (markerDescriptor == null) {
            return;
        }

        Queue<AnimatedPosition> positionsQueue = markerDescriptor.getPositions();
        if (positionsQueue.isEmpty()) {
            return;
        }

        // The target is only peeked here. It stays in the queue unless this step has no movement.
        AnimatedPosition queuedPosition = positionsQueue.peek();

        if (queuedPosition != null && queuedPosition.isValid()) {
            // A bearing of -1 from AnimatedPosition is treated as unknown, so it is computed from
            // the two coordinates instead.
            float rotation = nextPosition.getBearingTo(queuedPosition);
            if (rotation == -1) {
                MapUtils helper = new MapUtils();
                rotation = helper.getBearing(nextPosition.getLatLng(), queuedPosition.getLatLng());
            }

            if (markerDescriptor.getId() > 0) {
                // иконка маркера поворачивается в сторону движения
                setMarkerIcon(marker, rotation);
            }

            // A step cut short by cancellation keeps its unfinished time in remainingDuration, so
            // resuming uses that instead of the full duration. Example: a 1000 ms step cancelled
            // after 300 ms resumes with 700 ms.
            long animDuration =
                    (nextPosition.getRemainingDuration() != 0) ? nextPosition.getRemainingDuration() : nextPosition.getDuration();

            ValueAnimator latLngAnimation = ValueAnimator.ofObject(new MapUtils.LatLngEvaluator(),
                    nextPosition.getLatLng(), queuedPosition.getLatLng());

            // When start and target are the same position, nothing is animated. The target is
            // taken off the queue and the next step is scheduled after the step's duration, so the
            // queue keeps its timing.
            boolean shouldAnimate = nextPosition.hasSamePosition(queuedPosition);
            if (shouldAnimate) {
                positionsQueue.poll();

                scheduleMarkerAnimation(marker, animDuration);
                // Step logging is done only for the marker with id 1.
                if (markerDescriptor.getId() == 1) {
                    ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms",
                                    nextPosition.getLatLng().toString(), animDuration));
                }
            } else {
                if (markerDescriptor.getId() == 1) {
                    String format = String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in " +
                                    "queue", nextPosition.getLatLng().toString(),
                            queuedPosition.getLatLng().toString(),
                            animDuration,
                            positionsQueue.size());
                    ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM",
                            format);
                }

                // Each animator stays in animators until its end listener removes it. The update
                // listener moves the marker; the end listener decides how to go on.
                latLngAnimation.setDuration(animDuration);
                latLngAnimation.setInterpolator(linearInterpolator);
                latLngAnimation.addUpdateListener(createMarkerUpdateListener(marker, nextPosition,
                        markerDescriptor));
                latLngAnimation.addListener(createMarkerAnimListener(marker, nextPosition,
                        queuedPosition, animDuration, latLngAnimation, markerDescriptor,
                        positionsQueue));
                animators.add(latLngAnimation);
                latLngAnimation.start();
            }
        }
    }

    /**
     * Runs the next animateMarkerMove after the given delay. The timer runs on the io scheduler
     * and the step on the main thread, where Google Maps markers must be changed. The disposable
     * is kept in animatorDisposables, and errors go to the error logger.
     */
    private void scheduleMarkerAnimation(Marker marker, long animDuration) {
        Disposable d = Completable.timer(animDuration,
                TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(() -> this.refreshMarker(marker),
                ErrorLogger.getInstance()::logError);
        animatorDisposables.add(d);
    }

    private void refreshMarker(Marker marker) throws Exception {
        animateMarkerMove(marker);
    }

    /**
     * A null marker, or one not in markerData, gives null, which ends the chain in
     * animateMarkerMove.
     */
    private AnimatedPosition pollNextQueuedPosition(Marker marker) {
        if (marker == null) {
            return null;
        }

        MapObjectDescriptor descriptor = markerData.get(marker);
        if (descriptor == null) {
            return null;
        }

        // Only non-negative ids are animated. An empty queue gives null, and so does a single
        // queued position with no pending one, since a move needs a start and a target.
        if (descriptor.getId() != null && descriptor.getId().intValue() >= 0) {
            Queue<AnimatedPosition> positionsQueue = descriptor.getPositions();
            if (positionsQueue.isEmpty()) {
                return null;
            }

            // A valid pending position, left by the animation listeners after a cancel or finish,
            // is preferred; it is returned without being removed from anywhere.
            AnimatedPosition lastPosition = descriptor.getPendingPosition();
            if (lastPosition != null && lastPosition.isValid()) {
                return lastPosition;
            }

            return positionsQueue.size() > 1 ? positionsQueue.poll() : null;
        }

        return null;
    }

    /**
     * Создает и возвращает объект анимации маркера Google
     *
     * @param animMarker      Маркер, находящийся в анимации
     * @param nextPosition    Текущее состояние маркера
     * @param pullQuene       Следующее состояние маркера
     * @param animDuration    Продолжительность анимации маркера
     * @param latLngAnimation Объект анимации по изменению широты / долготы
     * @param markerDescriptor    Дескриптор маркера
     * @param positionsQueue  Очередь состояний маркера
     * @return Объект анимации маркера
     */
    private Animator.AnimatorListener createMarkerAnimListener(final Marker animMarker,
                                                               final AnimatedPosition nextPosition,
                                                               final AnimatedPosition pullQuene,
                                                               final long animDuration,
                                                               final ValueAnimator latLngAnimation,
                                                               final MapObjectDescriptor markerDescriptor,
                                                               final Queue<AnimatedPosition> positionsQueue) {
        // Links one animator to the next step. On start it clears the cancel flag and stamps the
        // start time. On end it either saves the unfinished part or continues the chain. Example:
        // a 1000 ms step cancelled at 300 ms stores 700 ms and the interpolated point as the
        // pending position, so the next call resumes from there with 700 ms.
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                markerDescriptor.setAnimationCanceled(false);
                if (markerDescriptor.getId() == 1) {
                    ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                nextPosition.setStartTime(System.currentTimeMillis());
                nextPosition.setRemainingDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On a cancel, ValueAnimator calls onAnimationCancel before onAnimationEnd, so the
                // flag it sets is already visible here.
                if (markerDescriptor.isAnimationCanceled()) {
                    long endTime = System.currentTimeMillis();
                    long passedTime = endTime - nextPosition.getStartTime();

                    if (markerDescriptor.getId() == 1) {
                        ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    // Clamped at 0, so a step that overran leaves no negative time.
                    nextPosition.setRemainingDuration(Math.max(animDuration - passedTime, 0));

                    markerDescriptor.setPendingPosition(nextPosition);
                } else {
                    if (markerDescriptor.getId() == 1) {
                        ErrorLogger.getInstance().log(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // With more queued positions the chain goes on at once. With none, the target
                    // becomes the pending position, so the next position pushed in starts from it.
                    if (!positionsQueue.isEmpty()) {
                        markerDescriptor.setPendingPosition(null);
                        animateMarkerMove(animMarker);
                    } else {
                        markerDescriptor.setPendingPosition(pullQuene);
                    }
                }

                // Removed in every case, so animators holds only running animations.
                animators.remove(latLngAnimation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                markerDescriptor.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // игнор
            }
        };
    }

    /**
     * Создает и возвращает приемник события изменения состояния маркера при
     * анимации Google
     *
     * @param animMarker   Маркер, находящийся в анимации
     * @param nextPosition Текущее состояние маркера
     * @param createAnim   Дескриптор маркера
     * @return Приемник события
     */
    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker animMarker, AnimatedPosition nextPosition,
                                                                            final MapObjectDescriptor createAnim) {
        // Captures the start position so each frame can write its progress into it.
        return animation -> onMarkerAnimationUpdate(nextPosition, createAnim, animMarker, animation);
    }

    private void onMarkerAnimationUpdate(AnimatedPosition nextPosition, MapObjectDescriptor mapObject, Marker animMarker, ValueAnimator animation) {
        // Each frame writes the interpolated point into the start position and stores it as
        // pending, so a cancel leaves the marker's real current point for the next step to resume
        // from. updateOrderCoordinates is called with each frame's point.
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng newMarkerLatLng = (LatLng) animation.getAnimatedValue();

            if (newMarkerLatLng != null) {
                if (nextPosition != null) {
                    nextPosition.setLatLng(newMarkerLatLng);
                }

                if (mapObject != null) {
                    mapObject.setPendingPosition(nextPosition);
                }

                updateOrderCoordinates(newMarkerLatLng.latitude, newMarkerLatLng.longitude);
                setMarkerPosition(animMarker, newMarkerLatLng);
            }
        }
    }

    /**
     * Задает новые координаты для маркера Google
     *
     * @param animMarker  Маркер, координаты которого необходимо изменить
     * @param destination Новые координаты маркера
     */
    private void setMarkerPosition(Marker animMarker, LatLng destination) {
        if (animMarker != null && destination != null) {
            animMarker.setPosition(destination);
        }
    }

    @Override
    public void initViews() {
        // The map fragment is attached only when the context is an AppCompatActivity. Otherwise
        // the map never arrives, googleMap stays null and the map methods do nothing. getMapAsync
        // calls onMapReady once the map is ready.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.google_map_container, mapFragment).commit();
            GoogleMapView self = this;
            mapFragment.getMapAsync(googleMap -> self.onMapReady(googleMap));
        }
    }

    @Override
    public void onMapCreated() {
        // Jumps without animation to the location's maximum zoom.
        if (googleMap != null) {
            float zoom = LocationManager.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    private void onMapReady(GoogleMap googleMap) {
        // The field is set first because every helper below reads it. The subclass hook runs
        // before zoom limits and gesture settings so those apply last. Rotate, tilt and zoom
        // gestures are switched off, leaving zoom to the custom listeners.
        this.googleMap = googleMap;
        if (LocationManager.MapProviderType.GOOGLE_SATELLITE.equals(LocationManager.getInstance().getMapProviderType())) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        onMapConfigured(googleMap);
        applyZoomLimits();
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false);

        // The device location is requested only if the stored preference says it has not been
        // requested before.
        if (!AppPreferences.getInstance().isLocationRequested()) {
            requestLocation();
        }

        setupCameraListeners();
        // Moves to the initial position without animation. moveCameraToPosition does nothing if
        // isFirstDraw is false or the position is invalid.
        moveCameraToPosition(mapInitialPosition, false);

        hideWatermarks();
        // The pinch listener is set up before the base views and the scroll-zoom listener after
        // them; the listener hears of the map only at the very end.
        initPinchZoomListener();
        super.initViews();
        initScrollZoomListener();
        if (listener != null) {
            listener.onMapInteraction();
        }
    }

    /**
     * Keeps a padding from exceeding the view's height. Example: a view 1200 px tall turns 1500
     * into 1200. Before layout the height is 0, so every padding becomes 0.
     */
    private int clampToHeight(int value) {
        return Math.min(getHeight(), value);
    }

    /**
     * Screen height, less the status bar on API levels above 23, less twice the pin's top margin.
     * Example: 1920 - 72 - 2 × 400 = 1048 px.
     */
    private int getMapHeightPx() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        return screenHeight - (Build.VERSION.SDK_INT > 23 ? ScreenUtils.getStatusBarHeight() : 0)
                - pinViewTopMarginPx * 2;
    }

    private LatLng getClickPoint() {
        // Converts the position of the last touch event seen by dispatchTouchEvent; null before
        // any touch or before the map exists.
        if (touchEvent != null) {
            Point clickPixels = new Point();
            clickPixels.x = (int) touchEvent.getX();
            clickPixels.y = (int) touchEvent.getY();
            if (googleMap != null) {
                return googleMap.getProjection().fromScreenLocation(clickPixels);
            }
        }
        return null;
    }

    @Override
    public MapPoint getCurrentPosition() {
        MapPoint mapPoint = new MapPoint();
        if (googleMap != null) {
            // Both branches read the camera target. With coordinate correction the result is
            // shifted to the point under the pin. Returns null before the map exists.
            if (shouldUseCoordinatesCorrection) {
                LatLng drivenPoint = googleMap.getCameraPosition().target;

                mapPoint.setLatitude(drivenPoint.latitude);
                mapPoint.setLongitude(googleMap.getCameraPosition().target.longitude);

                return adjustToPin(mapPoint, googleMap.getCameraPosition().zoom, true);
            } else {
                LatLng drivenPoint = googleMap.getCameraPosition().target;

                mapPoint.setLatitude(drivenPoint.latitude);
                mapPoint.setLongitude(googleMap.getCameraPosition().target.longitude);

                return mapPoint;
            }
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }
        return -1f;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        Point focusPixels = getTouchEventMiddlePoint();
        if (googleMap != null && focusPixels != null) {
            return googleMap.getProjection().fromScreenLocation(focusPixels);
        }

        return null;
    }

    @Override
    public MapPoint getPinPosition() {
        // Before the map exists the initial position is returned. Afterwards the camera target is
        // shifted to the point under the pin, whether or not shouldUseCoordinatesCorrection is
        // set.
        if (googleMap == null) {
            return mapInitialPosition;
        } else {
            LatLng gp = googleMap.getCameraPosition().target;

            return adjustToPin(new MapPoint(gp.latitude, gp.longitude),
                    googleMap.getCameraPosition().zoom, true);
        }
    }

    @Override
    protected boolean canShowMap() {
        return googleMap != null;
    }

    @Override
    protected void showMarkers(List<MapObjectDescriptor> mapObjectDescriptors, boolean navAnimated) {
        // A null list or navAnimated clears everything first. With a null list nothing is drawn
        // afterwards, so passing null empties the map of all but pulse circles.
        if (mapObjectDescriptors == null || navAnimated) {
            prepareMap();
        }

        if (googleMap != null && mapObjectDescriptors != null) {
            // Stale markers go first, then polylines whose route changed, so the loop below can
            // redraw them from route descriptors in the same list.
            removeStaleMarkers(mapObjectDescriptors);
            updateOrderPolylines();
            // Sorted with the crew-time comparator because new markers start their animations
            // staggered by the gaps between their first queued timestamps.
            Collections.sort(mapObjectDescriptors, CrewMarkerFactory.byTimeComparator());
            Calendar lastQueueMarkerTime = null;
            for (MapObjectDescriptor mapObjectDescriptor : mapObjectDescriptors) {
                if (mapObjectDescriptor != null && mapObjectDescriptor.isMarker()) {
                    Marker existingMarker = findMarkerForData(mapObjectDescriptor);

                    // Positive ids get their alpha updated on every call, so selection changes
                    // show without a new marker.
                    if (existingMarker != null
                            && mapObjectDescriptor.getId().intValue() > 0) {
                        existingMarker.setAlpha(getMarkerAlpha(mapObjectDescriptor));
                    }

                    if (existingMarker == null) {
                        MarkerOptions buildMarkerOptions = buildMarkerOptions(
                                mapObjectDescriptor);
                        // This local variable hides the markerData field; this.markerData below is
                        // the field.
                        Marker markerData = googleMap.addMarker(buildMarkerOptions);
                        if (markerData != null) {
                            if (mapObjectDescriptor.getId().intValue() > 0) {
                                markerData.setAlpha(getMarkerAlpha(mapObjectDescriptor));
                            }

                            // Negative ids sit at z-index 5, above polylines and pulse circles.
                            if (mapObjectDescriptor.getId().intValue() < 0) {
                                markerData.setZIndex(5.0f);
                            }

                            this.markerData.put(markerData, mapObjectDescriptor);

                            // Special markers are anchored lower, at 0.75 of their height; others
                            // at their centre.
                            if (!isSpecialMarker(mapObjectDescriptor)) {
                                markerData.setAnchor(0.5f, 0.5f);
                            } else {
                                markerData.setAnchor(0.5f, 0.75f);
                            }

                            // The first new marker starts at once; each later one waits for the
                            // gap between its first queued timestamp and the previous one's.
                            // Example: 10:00:00.000 and 10:00:01.500 give 1500 ms, and a negative
                            // gap becomes 0. If the first marker's queue is empty no reference
                            // time is set, and the next marker also starts at once.
                            if (lastQueueMarkerTime == null) {
                                scheduleMarkerAnimation(markerData, 0);
                                AnimatedPosition quene = mapObjectDescriptor.getPositions().peek();
                                if (quene != null) {
                                    lastQueueMarkerTime = quene.getTimestamp();
                                }
                            } else {
                                AnimatedPosition quene = mapObjectDescriptor.getPositions().peek();
                                if (quene != null) {
                                    Calendar markerTime = quene.getTimestamp();
                                    scheduleMarkerAnimation(markerData,
                                            Math.max(markerTime.getTimeInMillis() - lastQueueMarkerTime.getTimeInMillis(), 0));
                                    lastQueueMarkerTime = markerTime;
                                }
                            }
                        }
                    } else {

                        // With notifications enabled the icon is re-rendered from the new
                        // descriptor on every update.
                        if (OrderManager.getInstance().isNotifyEnabled()) {
                            if (markerData
                                    .get(existingMarker) != null) {
                                MarkerView newView = createMarkerView(mapObjectDescriptor,
                                        isOrderDetailMarker(mapObjectDescriptor));

                                if (newView != null) {
                                    Bitmap newMarkerBitmap = BitmapUtils.fromView(newView);
                                    existingMarker.setIcon(
                                            BitmapDescriptorFactory.fromBitmap(
                                                    newMarkerBitmap));
                                }
                            }
                        }

                        // Id 0 jumps straight to the new position; other ids take the new position
                        // queue and go on animating.
                        if (mapObjectDescriptor.getId().intValue() != 0) {
                            mergeMarkerData(existingMarker, mapObjectDescriptor);
                            animateMarkerMove(existingMarker);
                        } else {
                            setMarkerPosition(existingMarker, mapObjectDescriptor.getPosition());
                        }
                    }
                } else if (mapObjectDescriptor != null && !mapObjectDescriptor.isMarker() &&
                        mapObjectDescriptor instanceof Route) {
                    // Route descriptors are drawn here, after updateOrderPolylines has dropped the
                    // outdated ones.
                    handleTrackEvent((Route) mapObjectDescriptor);
                }
            }
        }
    }

    private void drawTrackChunks(Route route) {
        // Splits the balanced route into short pieces and adds one per tick, from the end of the
        // route back to its start, then waits one second and starts over through
        // onTrackChunksReady.
        final MapPoint[] currentRoutePoints = getBalancedRoute(route);

        if (currentRoutePoints != null && currentRoutePoints.length > 0 && googleMap != null) {
            isInitialized = false;

            // количество точек маршрута
            int chunkSize = currentRoutePoints.length;

            // The stride keeps the number of pieces near 100. Example: 250 points give step 2 and
            // pieces starting at 0, 2, …, 248, each of 3 points, so neighbours share one point; 80
            // points give step 1 and pieces of 2 points. copyOfRange pads past the end with nulls,
            // which the point loop skips.
            int step = 1;

            int limit = currentRoutePoints.length;
            if (limit > 100) {
                step = Math.max(1, limit / 100);
            }
            // The array is sized chunkSize × step and indexed by start position, so only slots at
            // multiples of step are filled and the rest stay null. Example: 250 points fill 125 of
            // 500 slots.
            limit = chunkSize * step;

            final int allChunksCount = limit;

            final PolylineOptions[] multiChunksOptions = new PolylineOptions[allChunksCount];

            for (int position = 0; position < chunkSize; position += step) {
                final MapPoint[] chunk =
                        Arrays.copyOfRange(currentRoutePoints, position, position + step + 1);

                if (chunk.length > 0) {
                    // создаём набор точек отрезка
                    PolylineOptions chunkOptions =
                            new PolylineOptions().width(route.getStrokeWidth()).color(route.getColor())
                                    .geodesic(true);

                    for (MapPoint chunkPoint : chunk) {
                        if (chunkPoint != null && chunkPoint.isValid()) {
                            chunkOptions.add(new LatLng(chunkPoint.getLatitude(), chunkPoint.getLongitude()));
                        }
                    }

                    multiChunksOptions[position] = chunkOptions;
                }
            }
            if (allChunksCount > 0) {
                // The tick interval comes from computeAnimationDuration for the number of points.
                long msDelay = computeAnimationDuration(currentRoutePoints.length);

                // interval with take emits 0 to chunkSize-1, mapped to 1 to chunkSize. Each tick
                // draws slot chunkSize - i, so tick 1 draws the last slot and the final tick slot
                // 0; addAnimPolyline skips null slots. Only the final value passes the filter, and
                // after a one-second delay onTrackChunksReady restarts the cycle back on the main
                // thread.
                trackDisposable = Flowable.interval(msDelay, TimeUnit.MILLISECONDS)
                        .take(chunkSize)
                        .map(i -> incrementLong(i)).onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(i -> drawPolylineChunk(chunkSize, multiChunksOptions, i))
                        .filter(i -> isChunkDone(chunkSize, i))
                        .delay(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext((finishedChunkSize) -> onTrackChunksReady(route, finishedChunkSize))
                        .subscribe(varLong -> ignoreResult(varLong), ErrorLogger.getInstance()::logError);
            }
        }
    }

    private static Long incrementLong(Long time) throws Exception {
        return time + 1L;
    }

    private static void ignoreResult(Long ignored) throws Exception {
    }

    private void drawPolylineChunk(int chunkSize, PolylineOptions[] multiChunksOptions, Long i) throws Exception {
        addAnimPolyline(multiChunksOptions[chunkSize - i.intValue()]);
    }

    private static boolean isChunkDone(int chunkSize, Long i) throws Exception {
        return i >= chunkSize;
    }

    /**
     * Records the route as the drawn balanced route, which updateOrderPolylines compares later,
     * removes the pieces and draws them again, so the animation repeats until cancelTrackUpdates
     * stops it. The balanced track is rebuilt only if it has become empty.
     */
    private void onTrackChunksReady(Route route, Long ignored) throws Exception {
        balancedRoute = route;
        clearAnimPolylines();

        MapPoint[] alignedRoute = getBalancedRoute(route);
        if (alignedRoute == null || alignedRoute.length == 0) {
            setBalancedTrack(route);
        }
        drawTrackChunks(route);
    }

    /**
     * Double-tap zoom: a 5 ms timer that raises the zoom by 0.02 per tick. Any earlier run is
     * disposed first, and the start zoom is saved because the run stops at 1.125 times it.
     */
    private void startZoomRepeat(LatLng center, int requestedZoom) {
        if (pinSubscription != null && !pinSubscription.isDisposed()) {
            pinSubscription.dispose();
        }
        if (googleMap != null) {
            animStartZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        pinSubscription = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS).onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> stepCameraZoom(center, requestedZoom, tick));
    }

    private void stepCameraZoom(LatLng center, int requestedZoom, Long orderZoom) throws Exception {
        // Steps while the zoom is below 1.125 × the start zoom and more than 0.02 below the
        // requested zoom; each step also re-centres so the chosen point stays under the pin.
        // Example: from zoom 12 with 20 requested, the run stops near 13.5 after about 75 ticks,
        // roughly 375 ms.
        if (center != null && googleMap != null && googleMap.getCameraPosition().zoom < (animStartZoom * 1.125f) && (googleMap.getCameraPosition().zoom + 0.02f) < requestedZoom) {
            MapPoint centerAux = adjustToPin(new MapPoint(center.latitude, center.longitude),
                    googleMap.getCameraPosition().zoom + 0.02f, false);

            LatLng nextCenter = new LatLng(centerAux.getLatitude(), centerAux.getLongitude());
            CameraUpdate nextPoint =
                    CameraUpdateFactory.newLatLngZoom(nextCenter,
                            Math.min(googleMap.getCameraPosition().zoom + 0.02f,
                                    requestedZoom));

            googleMap.moveCamera(nextPoint);
        } else {
            // Stopping disposes the timer, restores the normal bottom padding, re-enables scroll
            // after 100 ms and lets double tap and moveCameraToPosition act again.
            if (googleMap != null) {
                pinSubscription.dispose();
                googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));

                scheduleScrollRestore();
                isFirstDraw = true;
            }
        }
    }

    /**
     * When the camera settles, the pin point is published on pinPositionSubject with the current
     * time, but only if geocoding is allowed and the camera target lies in the service area. With
     * coordinate correction the published point is shifted under the pin, while the service-area
     * test still uses the unshifted target.
     */
    private void onCameraIdle() {
        MapPoint currentPos = new MapPoint();
        if (googleMap != null) {
            currentPos.setLatitude(googleMap.getCameraPosition().target.latitude);
            currentPos.setLongitude(
                    googleMap.getCameraPosition().target.longitude);
        }
        isReadyForUpdates = false;

        if (shouldUseCoordinatesCorrection) {
            MapPoint cameraCenter = null;
            if (googleMap != null) {
                cameraCenter = adjustToPin(currentPos,
                        googleMap.getCameraPosition().zoom, true);
            }
            if (isGeocodingAllowed()) {
                LatLng camera = new LatLng(currentPos.getLatitude(), currentPos.getLongitude());
                if (AddressService.getInstance().isInServiceArea(camera)) {
                    lastTouchTime = System.currentTimeMillis();

                    if (cameraCenter != null) {
                        cameraCenter.setTimestamp(lastTouchTime);
                        pinPositionSubject.onNext(cameraCenter);
                    }
                }
            }
        } else {
            if (isGeocodingAllowed()) {
                LatLng clickedPos = new LatLng(currentPos.getLatitude(), currentPos.getLongitude());
                if (AddressService.getInstance().isInServiceArea(clickedPos)) {
                    lastTouchTime = System.currentTimeMillis();

                    currentPos.setTimestamp(lastTouchTime);
                    pinPositionSubject.onNext(currentPos);
                }
            }
        }
    }

    /**
     * Clicks are matched against stored markers by marker id string, and the first match with a
     * non-null descriptor id is emitted. Returning true consumes the click, so the map's default
     * marker behaviour does not run even when nothing matched.
     */
    private boolean onMarkerClick(Marker marker) {
        for (Marker existingMarker : markerData.keySet()) {
            if (!existingMarker.getId().equals(marker.getId())) {
                continue;
            }

            MapObjectDescriptor mapObjectDescriptor = markerData.get(existingMarker);
            if (mapObjectDescriptor != null && mapObjectDescriptor.getId() != null) {
                markerSubject.onNext(mapObjectDescriptor);
                break;
            }
        }

        return true;
    }

    /**
     * In ripple mode, markers are refreshed when the truncated zoom drops to 14 or below from
     * above 14; fadeDelay holds the previous truncated zoom. Example: 15 to 14 refreshes, 14 to 13
     * does not.
     */
    private void onCameraMove() {
        if (googleMap != null && markersDisplayingType == MapMode.RIPPLE_ANIMATION) {
            int cameraZoom = (int) googleMap.getCameraPosition().zoom;
            if (cameraZoom <= 14.0f && fadeDelay > 14.0f) {
                updateByMarkersType();
            }

            fadeDelay = cameraZoom;
        }
    }

    /**
     * Fades the fill from trackColor to trackColorTransparent over 5500 ms with argbEvaluator,
     * then removes the circle from the map and from circles. With animateCircleRadius, which runs
     * 7000 ms, this forms the pulse, and the fade ends first.
     */
    public void animateCircleFade(final Circle circle) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(trackColor, trackColorTransparent);
        valueAnimator.setEvaluator(argbEvaluator);
        valueAnimator.addUpdateListener(
                animation -> setCircleFillColor(circle, animation));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (circle != null) {
                    circles.remove(circle);
                    circle.remove();
                }
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // The cancel path drops the circle just as the end path does.
                circles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animation);
            }
        });
        valueAnimator.setDuration(5500L);
        valueAnimator.start();
    }

    private static void setCircleFillColor(Circle circle, ValueAnimator animation) {
        circle.setFillColor((int) animation.getAnimatedValue());
    }

    /**
     * Grows the radius, in metres, from startRadius to finalRadius over 7000 ms; both values pass
     * through float, so precision beyond a float is lost.
     */
    public void animateCircleRadius(final Circle circle, double finalRadius,
                                    double startRadius) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) startRadius,
                (float) finalRadius);
        valueAnimator.addUpdateListener(
                animation -> setCircleRadius(circle, animation));
        valueAnimator.setDuration(7000L);
        valueAnimator.start();
    }

    private static void setCircleRadius(Circle circle, ValueAnimator animation) {
        circle.setRadius((float) animation.getAnimatedValue());
    }

    /**
     * Registers the camera idle, marker click and camera move handlers; does nothing before the
     * map exists.
     */
    protected void setupCameraListeners() {
        if (googleMap == null) {
            return;
        }
        GoogleMapView self = this;
        googleMap.setOnCameraIdleListener(self::onCameraIdle);
        googleMap.setOnMarkerClickListener(self::onMarkerClick);
        googleMap.setOnCameraMoveListener(self::onCameraMove);
    }

    /**
     * A pulse circle starts at radius 0 with trackColor fill and stroke colour 0 (fully
     * transparent), at z-index 4, above the polylines and below negative-id markers.
     */
    private CircleOptions buildCircleOptions(LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(0);
        circleOptions.fillColor(trackColor);
        circleOptions.strokeColor(0);
        circleOptions.zIndex(4.0f);

        return circleOptions;
    }

    /**
     * Measures the ground distance in metres between two points on the top row of the screen, 190
     * px left and right of centre, 380 px in all; showPulseAnimation uses it as the final pulse
     * radius. Returns 0 before the map exists.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            Point leftPixels = new Point((ScreenUtils.getScreenWidth() / 2) - 190, 0);
            Point rightPixels = new Point((ScreenUtils.getScreenWidth() / 2) + 190, 0);
            LatLng left = googleMap.getProjection().fromScreenLocation(leftPixels);
            LatLng right = googleMap.getProjection().fromScreenLocation(rightPixels);

            float[] results = new float[1];
            Location.distanceBetween(left.latitude,
                    left.longitude,
                    right.latitude,
                    right.longitude,
                    results);
            return results[0];
        }
        return 0;
    }

    /**
     * Применяет ограничение на значение зума на карте Google
     */
    protected void applyZoomLimits() {
        // When zoom is limited, the minimum and maximum become map preferences, so Google's own
        // clamps apply too. In every case the camera then jumps to the default zoom.
        if (LocationManager.getInstance().isZoomLimited()) {
            int minZoom = LocationManager.getInstance().getMinZoom();
            int maxZoom = LocationManager.getInstance().getMaxZoom();

            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(LocationManager.getInstance().getDefaultZoom());
        if (googleMap != null) {
            googleMap.moveCamera(zoom);
        }
    }

    /**
     * Перемещает камеру так, чтобы на карте были видны все заданные точки
     *
     * @param cameraPosition  Точка, которая должна попасть в область камеры
     * @param orderPositions Список точек маршрута
     */
    @Override
    protected void showRoute(MapPoint cameraPosition, List<MapPoint> orderPositions) {
        // Fits the camera like drawRoute but takes a list. aux is the caller's own list, so any
        // padding points are appended to the list that was passed in.
        if (orderPositions != null && !orderPositions.isEmpty()) {
            List<MapPoint> aux = orderPositions;

            LocationManager.MapProviderType mapType = LocationManager.getInstance().getMapProviderType();
            boolean needCornerOffset = LocationManager.getInstance().isExactBounds();

            // For the CUSTOM, OSM and DOUBLE_GIS provider types, unless exact bounds are set, a
            // route whose smaller extent is under 350 m gets a point added beyond each end so that
            // extent becomes 350 m. Example: north–south 150 m and east–west 400 m: delta = (350 -
            // 150) / 2 = 100, so points 100 m north of the northmost and 100 m south of the
            // southmost point are added.
            if (!needCornerOffset && (mapType == LocationManager.MapProviderType.CUSTOM
                    || mapType == LocationManager.MapProviderType.OSM
                    || mapType == LocationManager.MapProviderType.DOUBLE_GIS)) {
                final double minDistance = 350d;
                final int aspectVertical = 0;

                MapPoint[] latLngs = orderPositions.toArray(
                        new MapPoint[orderPositions.size()]);

                LatLng northLatLng =
                        MapUtils.getExtremePoint(latLngs, MapUtils.Direction.NORTH);
                LatLng southLatLng =
                        MapUtils.getExtremePoint(latLngs, MapUtils.Direction.SOUTH);
                LatLng eastLatLng =
                        MapUtils.getExtremePoint(latLngs, MapUtils.Direction.EAST);
                LatLng westLatLng =
                        MapUtils.getExtremePoint(latLngs, MapUtils.Direction.WEST);

                // A missing extreme point counts as an infinite extent, so the other axis is
                // chosen.
                double varLatDist = (northLatLng != null && southLatLng != null)
                        ? SphericalUtil.computeDistanceBetween(northLatLng, southLatLng)
                        : Double.MAX_VALUE;

                double varLonDist = (eastLatLng != null && westLatLng != null)
                        ? SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng)
                        : Double.MAX_VALUE;

                if (varLatDist < varLonDist) {
                    if (northLatLng != null && southLatLng != null) {
                        double dM = SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);

                        if (dM < minDistance) {
                            double delta = (minDistance - dM) / 2d;

                            LatLng topTarget = SphericalUtil.computeOffset(northLatLng, delta,
                                    aspectVertical);
                            LatLng bottomTarget = SphericalUtil.computeOffset(southLatLng, delta,
                                    180d);

                            aux.add(new MapPoint(topTarget.latitude, topTarget.longitude));

                            aux.add(new MapPoint(bottomTarget.latitude, bottomTarget.longitude));
                        }
                    }
                } else {
                    if (eastLatLng != null && westLatLng != null) {
                        double dM = SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);

                        if (dM < minDistance) {
                            double delta = (minDistance - dM) / 2d;
                            LatLng rightTarget = SphericalUtil.computeOffset(eastLatLng, delta,
                                    90d);
                            LatLng leftTarget = SphericalUtil.computeOffset(westLatLng, delta,
                                    270d);

                            aux.add(new MapPoint(rightTarget.latitude, rightTarget.longitude));

                            aux.add(new MapPoint(leftTarget.latitude, leftTarget.longitude));
                        }
                    }
                }
            }

            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
            // cameraPosition must not be null; it is always included in the bounds.
            latLngBuilder.include(cameraPosition.toLatLng());

            for (MapPoint geoPoint : aux) {
                latLngBuilder.include(geoPoint.toLatLng());
            }

            final LatLngBounds bounds = latLngBuilder.build();

            final int width = ScreenUtils.getScreenWidth();
            final int height = ScreenUtils.getScreenHeight();

            // A screen size of 0 skips the camera move.
            if (width != 0 && height != 0) {
                // Padding is 35% of the smaller screen side; 1080 × 1920 gives 378 px on every
                // side. The move is posted to this thread's looper and runs later.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                        width, height, (int) (Math.min(width, height) * 0.35));
                new Handler().post(() -> this.animateCameraSimple(cameraUpdate));
            }
        }
    }

    private void animateCameraSimple(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Ставит текущий зум
     *
     * @param zoom Уровень зума
     */
    @Override
    public void setZoom(float zoom) {
        // Zooms only when the value lies within the limits, the location's when limited or else
        // the map's. Values outside are ignored, not clamped.
        if (googleMap != null) {

            LocationManager locationManager = LocationManager.getInstance();
            float minZoom;
            if (locationManager.isZoomLimited()) {
                minZoom = locationManager.getMinZoom();
            } else {
                minZoom = googleMap.getMinZoomLevel();
            }

            float maxZoom;
            maxZoom = locationManager.isZoomLimited()
                    ? locationManager.getMaxZoom()
                    : this.googleMap.getMaxZoomLevel();

            if (zoom <= maxZoom && zoom >= minZoom) {
                this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
    }

    /**
     * Sets map padding for the current mode. Examples with standardMapPadding 40 and bottomPadding
     * 300: MAIN_SCREEN_CREWS pads 40 on three sides and 340 at the bottom; ORDERS_HISTORY pads 90
     * at the top and 100 at the bottom; CHAT and DRIVER_LOCATION pad 40 at top and bottom only.
     */
    private void updatePadding() {
        if (googleMap != null) {
            MapMode mode = markersDisplayingType;
            if (mode == MapMode.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding,
                        clampToHeight(bottomPadding + standardMapPadding));
            } else if (mode == MapMode.PRE_SCREEN_CREWS) {
                googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding,
                        standardMapPadding);
            } else if (mode == MapMode.RIPPLE_ANIMATION) {
                // In ripple mode, a route of two or more points halves the side padding; the
                // bottom adds three quarters of the standard padding.
                MapPoint[] routePoints = OrderManager.getInstance().getRoutePoints();
                if (routePoints != null && routePoints.length > 1) {
                    googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2,
                            clampToHeight(bottomPadding + (int) (standardMapPadding * 0.75)));
                } else {
                    googleMap.setPadding(standardMapPadding, standardMapPadding, standardMapPadding,
                            clampToHeight(bottomPadding + (int) (standardMapPadding * 0.75)));
                }
            } else if (mode != MapMode.CHAT && mode != MapMode.DRIVER_LOCATION) {
                // Reached for every mode other than the two crew modes, ripple mode, CHAT and
                // DRIVER_LOCATION.
                if (mode == MapMode.ORDERS_HISTORY) {
                    googleMap.setPadding(0, clampToHeight((int) (standardMapPadding * 2.25)), 0,
                            clampToHeight((int) (standardMapPadding * 2.5)));
                } else if (mode == MapMode.ORDERS_HISTORY_DETAIL) {
                    googleMap.setPadding(0, 0, 0, 0);
                } else if (mode != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                        && mode != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                    googleMap.setPadding(0, standardMapPadding, 0, bottomPadding);
                } else {
                    googleMap.setPadding(standardMapPadding / 2, standardMapPadding, standardMapPadding / 2,
                            bottomPadding);
                }
            } else {
                googleMap.setPadding(0, standardMapPadding, 0, standardMapPadding);
            }
        }
    }

    /**
     * Перемещает камеру так, чтобы на карте были видны все точки маршрута
     *
     * @param locationPoint  Точка, которая должна попасть в область камеры
     * @param routePositions Массив точек маршрута
     */
    @Override
    protected void drawRoute(MapPoint locationPoint, MapPoint[] routePositions) {
        // Fits the camera to the route, plus the location point when given, in a way chosen by
        // mode. isMapMoving stays true until the camera animation ends or is cancelled, or until
        // refreshMarkers clears it.
        if (routePositions != null && routePositions.length != 0) {
            isMapMoving = true;

            // Copied into an ArrayList because Arrays.asList is fixed-size and padding points may
            // be added below.
            List<MapPoint> aux = new ArrayList<>(Arrays.asList(routePositions));

            LocationManager.MapProviderType mapType = LocationManager.getInstance().getMapProviderType();
            boolean needCornerOffset = LocationManager.getInstance().isExactBounds();

            // Same minimum-extent rule as showRoute: a smaller extent under 350 m grows to 350 m
            // with a point added beyond each end.
            if (!needCornerOffset && (mapType == LocationManager.MapProviderType.CUSTOM
                    || mapType == LocationManager.MapProviderType.OSM
                    || mapType == LocationManager.MapProviderType.DOUBLE_GIS)) {

                final double minDistance = 350d;
                final int aspectVertical = 0;

                LatLng northLatLng = MapUtils.getExtremePoint(routePositions,
                        MapUtils.Direction.NORTH);
                LatLng southLatLng = MapUtils.getExtremePoint(routePositions,
                        MapUtils.Direction.SOUTH);
                LatLng eastLatLng = MapUtils.getExtremePoint(routePositions,
                        MapUtils.Direction.EAST);
                LatLng westLatLng = MapUtils.getExtremePoint(routePositions,
                        MapUtils.Direction.WEST);
                double varLatDist = (northLatLng != null && southLatLng != null)
                        ? SphericalUtil.computeDistanceBetween(northLatLng, southLatLng)
                        : Double.MAX_VALUE;

                double varLonDist = (eastLatLng != null && westLatLng != null)
                        ? SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng)
                        : Double.MAX_VALUE;

                if (varLatDist < varLonDist) {
                    if (northLatLng != null && southLatLng != null) {
                        double dM = SphericalUtil.computeDistanceBetween(northLatLng, southLatLng);

                        if (dM < minDistance) {
                            double delta = (minDistance - dM) / 2;

                            LatLng topTarget = SphericalUtil.computeOffset(northLatLng, delta, aspectVertical);
                            LatLng bottomTarget = SphericalUtil.computeOffset(southLatLng, delta, 180);

                            aux.add(new MapPoint(topTarget.latitude, topTarget.longitude));

                            aux.add(new MapPoint(bottomTarget.latitude, bottomTarget.longitude));
                        }
                    }
                } else {
                    if (eastLatLng != null && westLatLng != null) {
                        double dM = SphericalUtil.computeDistanceBetween(eastLatLng, westLatLng);

                        if (dM < minDistance) {
                            double delta = (minDistance - dM) / 2d;
                            LatLng rightTarget = SphericalUtil.computeOffset(eastLatLng, delta, 90d);
                            LatLng leftTarget = SphericalUtil.computeOffset(westLatLng, delta, 270d);

                            aux.add(new MapPoint(rightTarget.latitude, rightTarget.longitude));

                            aux.add(new MapPoint(leftTarget.latitude, leftTarget.longitude));
                        }
                    }
                }
            }

            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

            if (locationPoint != null) {
                latLngBuilder.include(locationPoint.toLatLng());
            }

            for (MapPoint geoPoint : aux) {
                latLngBuilder.include(geoPoint.toLatLng());
            }

            LatLngBounds bounds = latLngBuilder.build();
            CameraUpdate cameraUpdate = null;

            if (googleMap != null) {
                // The map padding is applied first. newLatLngBounds fits inside the padded area,
                // so MAIN_SCREEN_CREWS and RIPPLE_ANIMATION add no extra margin.
                updatePadding();

                if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS
                        || markersDisplayingType == MapMode.RIPPLE_ANIMATION) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                } else if (markersDisplayingType == MapMode.ORDERS_HISTORY
                        || markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                            standardMapPadding);
                } else {
                    // Other modes size the bounds to the full screen with longMapPadding; a screen
                    // size of 0 leaves no camera update.
                    int width = ScreenUtils.getScreenWidth();
                    int height = ScreenUtils.getScreenHeight();

                    if (width != 0 && height != 0) {
                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width,
                                height, longMapPadding);
                    }
                }

                if (cameraUpdate != null && googleMap != null) {
                    CameraUpdate finalCameraUpdate = cameraUpdate;
                    // The move runs later, posted to this thread's looper.
                    new Handler().post(() -> this.animateCameraWithCallback(finalCameraUpdate));
                }
            }
        }
    }

    /**
     * Remembers the zoom before the 250 ms move. When the move ends or is cancelled, mapScale
     * takes the new zoom and markers are rebuilt if the move crossed zoom 14.
     */
    private void animateCameraWithCallback(CameraUpdate cameraUpdate) {
        if (googleMap != null) {
            initialZoom = googleMap.getCameraPosition().zoom;
            if (googleMap != null) {
                googleMap.animateCamera(
                        cameraUpdate,
                        250,
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                isMapMoving = false;
                                if (googleMap != null) {
                                    mapScale = googleMap.getCameraPosition().zoom;
                                }
                                if (crossesZoomThreshold()) {
                                    isFirstUpdate = true;
                                    updateByMarkersType();
                                }
                            }

                            @Override
                            public void onCancel() {
                                isMapMoving = false;
                                if (googleMap != null) {
                                    mapScale = googleMap.getCameraPosition().zoom;
                                }
                                if (crossesZoomThreshold()) {
                                    isFirstUpdate = true;
                                    updateByMarkersType();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Перемещение камеры карты
     *
     * @param cameraLocation Новая позиция камеры
     * @param usePadding     Анимировать ли перемещение
     */
    @Override
    public void moveCameraToPosition(MapPoint cameraLocation, boolean usePadding) {

        // Runs only when isFirstDraw is true, the map exists and the location is valid.
        // isFirstDraw is cleared for the move and set again when it ends, so overlapping calls are
        // dropped. usePadding chooses between a 500 ms animation and an instant jump.
        if (isFirstDraw && googleMap != null && cameraLocation != null && cameraLocation.isValid()) {

            // In CREATE_ORDER mode the move is animated only while the map is visible.
            if (displayType == DisplayType.CREATE_ORDER) {
                usePadding = usePadding & mapVisible;
            }

            if (markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL) {
                googleMap.setPadding(0, 0, 0, clampToHeight(bottomPadding));
            }

            isFirstDraw = false;
            CameraUpdate cameraUpdate;
            LatLng camera;

            // The pin shift is skipped when shouldUseCoordinatesCorrection is false and in
            // RIPPLE_ANIMATION and DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS modes; there the
            // location itself becomes the camera target.
            if (!shouldUseCoordinatesCorrection || markersDisplayingType
                    == MapMode.RIPPLE_ANIMATION
                    || markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                camera = new LatLng(cameraLocation.getLatitude(), cameraLocation.getLongitude());
            } else {
                MapPoint clickedPos = adjustToPin(cameraLocation, googleMap.getCameraPosition().zoom,
                        false);

                camera = new LatLng(clickedPos.getLatitude(), clickedPos.getLongitude());
            }

            cameraUpdate = CameraUpdateFactory.newLatLng(camera);

            if (usePadding) {
                if (googleMap != null) {
                    googleMap.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            isFirstDraw = true;
                        }

                        @Override
                        public void onCancel() {
                            isFirstDraw = true;
                        }
                    });
                }
            } else if (googleMap != null) {
                googleMap.moveCamera(cameraUpdate);
                isFirstDraw = true;
            }

        }
    }

    /**
     * Hides the views whose tags come from the two native methods, if such views exist in this
     * view's tree.
     */
    private void hideWatermarks() {
        String watermarkTag = getWatermark();
        View watermark = findViewWithTag(watermarkTag);
        if (watermark != null) {
            watermark.setVisibility(View.GONE);
        }

        String copyrightsTag = getCopyrights();
        watermark =
                findViewWithTag(copyrightsTag);
        if (watermark != null) {
            watermark.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPulseAnimation() {
        // Starts one pulse at the current order's departure address and remembers that point in
        // lastOrderPosition; nothing happens without an order or coordinates. Each call adds a new
        // circle, so pulses can overlap.
        if (googleMap != null) {
            Order currentOrder =
                    OrderManager.getInstance().getCurrentOrder();

            if (currentOrder != null) {
                Address departureAddress =
                        currentOrder.getDepartureAddress();
                if (departureAddress != null && departureAddress.hasCoordinates()) {
                    lastOrderPosition = new MapPoint(departureAddress.getLatitude(),
                            departureAddress.getLongitude());

                    LatLng address = new LatLng(departureAddress.getLatitude(),
                            departureAddress.getLongitude());

                    float screenWidth = getScreenWidthInMeters();
                    CircleOptions circleOptions =
                            buildCircleOptions(address);

                    Circle circle = googleMap.addCircle(circleOptions);
                    circles.add(circle);

                    animateCircleRadius(circle, screenWidth, 0);
                    animateCircleFade(circle);
                }
            }
        }
    }

    @Override
    public void showOrderPoint(MapPoint geoPoint, boolean needZoom) {
        // Above zoom 13, and while no other move is running, the camera animates to the point
        // after 750 ms; otherwise moveCameraToPosition moves it there. needZoom selects the
        // location's default zoom instead of the current one.
        if (googleMap != null) {
            float zoom;

            if (needZoom) {
                LocationManager locationManager = LocationManager.getInstance();
                zoom = locationManager.getDefaultZoom();
            } else {
                zoom = googleMap.getCameraPosition().zoom;
            }

            if (zoom > 13.0f && !isMapMoving) {
                isMapMoving = true;

                GoogleMapView self = this;
                float animZoomOffset = zoom;
                new Handler().postDelayed(() -> self.animateToLocation(geoPoint, animZoomOffset), 750);
            } else {

                moveCameraToPosition(geoPoint, true);
                isMapMoving = false;
            }

        }
    }

    /***
     * Анимация изменения зума
     *
     * @param geoPoint - Точка адреса для анимации
     * @param zoom - Текущий зум для анимации
     *
     */
    /**
     * Asks the hosting activity once for a device fix; the crews around it are shown when it comes.
     */
    private void requestLocation() {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).requestCurrentLocation(this::showLocationCrews, false);
        }
    }

    private void animateToLocation(MapPoint geoPoint, float zoom) {
        animateZoomSteps(geoPoint, zoom);
    }

    /***
     * Пошаговая анимация изменения зума
     *
     * @param geoPoint - Точка адреса для анимации
     * @param zoom - Текущий зум для анимации
     *
     */
    private void animateZoomSteps(MapPoint geoPoint, float zoom) {
        // Animates over 2000 ms to the point at the given zoom. On finish, while zoom is above 13
        // and isRippleSingleAddress holds, it starts again 0.04 lower, giving a slow zoom-out.
        // Example: from 16 it takes about 75 steps, roughly 150 s, to reach 13. A cancel ends the
        // chain and clears isMapMoving.
        final CameraUpdate cameraUpdate =
                CameraUpdateFactory.newLatLngZoom(geoPoint.toLatLng(),
                        zoom);

        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate,
                    2000,
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (zoom > 13.0f
                                    && isRippleSingleAddress()) {
                                animateZoomSteps(geoPoint, zoom - 0.04f);
                            }
                        }

                        @Override
                        public void onCancel() {
                            isMapMoving = false;
                        }
                    });
        }
    }

    /**
     * Places the marker at the descriptor's position with an icon rendered from its marker view,
     * which depends on whether isOrderDetailMarker holds.
     */
    private MarkerOptions buildMarkerOptions(MapObjectDescriptor geoPoint) {
        LatLng latLng = geoPoint.getPosition();

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        MarkerView markerView = createMarkerView(geoPoint, isOrderDetailMarker(geoPoint));
        Bitmap bitmap = BitmapUtils.fromView(markerView);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        return markerOptions;
    }

    /**
     * The marker keeps its original descriptor; only the position queue comes from the new one, so
     * the pending position and animation flags stay with the marker. Nothing changes when both are
     * the same object.
     */
    private void mergeMarkerData(Marker marker, MapObjectDescriptor geoPoint) {
        MapObjectDescriptor existingData = markerData.get(marker);
        if (existingData != null && existingData != geoPoint) {
            existingData.setPositions(geoPoint.getPositions());
        }
    }

    /**
     * Finds the marker already shown for a descriptor. Stored non-negative ids match by equal id.
     * Stored negative ids match by id when the incoming descriptor is special, by the stored
     * descriptor's position for -102, and by the marker's current map position otherwise. Null
     * gives null.
     */
    private Marker findMarkerForData(MapObjectDescriptor geoPoint) {
        if (geoPoint == null) {
            return null;
        }

        for (Marker marker : markerData.keySet()) {
            MapObjectDescriptor descriptor = markerData.get(marker);
            if (descriptor != null && descriptor.getId() != null) {
                Integer descriptorId = descriptor.getId();
                if (descriptorId.intValue() >= 0) {
                    if (geoPoint.getId() != null
                            && geoPoint.getId().equals(descriptorId)) {
                        return marker;
                    }
                    continue;
                }

                if (descriptorId.intValue() < 0) {
                    if (isSpecialMarker(geoPoint)) {
                        if (geoPoint.getId() != null
                                && geoPoint.getId().equals(descriptorId)) {
                            return marker;
                        }
                        continue;
                    }

                    if (descriptorId.intValue() == -102) {
                        if (MapUtils.isSamePosition(geoPoint.getPosition(),
                                descriptor.getPosition())) {
                            return marker;
                        }
                        continue;
                    }

                    if (MapUtils.isSamePosition(geoPoint.getPosition(), marker.getPosition())) {
                        return marker;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first descriptor in the list with the same id; every candidate must be non-null
     * and have an id.
     */
    private MapObjectDescriptor findMatchingData(MapObjectDescriptor descriptor,
                                                 List<MapObjectDescriptor> mapObjectDescriptors) {
        if (mapObjectDescriptors != null && !mapObjectDescriptors.isEmpty() && descriptor != null) {
            for (MapObjectDescriptor candidate : mapObjectDescriptors) {
                if (candidate.getId().equals(descriptor.getId())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a stored marker can stay as it is. A change of selection counts as changed.
     * Fixed-position descriptors compare positions rounded to 5 decimals, about 1 m: 55.7558231
     * and 55.755819 both round to 55.75582 and match. Other descriptors count as unchanged, since
     * their movement comes from the position queue. Any null argument counts as changed.
     */
    private boolean isMarkerUnchanged(Marker marker, MapObjectDescriptor newData,
                                      MapObjectDescriptor currentData) {
        if (marker != null && newData != null && currentData != null) {
            if (newData.isSelected() && !currentData.isSelected()
                    || !newData.isSelected() && currentData.isSelected()) {
                return false;
            }
            if (newData.hasFixedPosition()) {
                LatLng markerPosition = new LatLng(NumberUtils.round(marker.getPosition().latitude, 5),
                        NumberUtils.round(marker.getPosition().longitude, 5));
                // A zero latitude or longitude in the new data counts as changed.
                if (newData.getPosition() != null && newData.getPosition().latitude != 0.0
                        && newData.getPosition().longitude != 0.0) {
                    return new LatLng(NumberUtils.round(newData.getPosition().latitude, 5),
                            NumberUtils.round(newData.getPosition().longitude, 5)).equals(markerPosition);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Collects markers first and removes them after the loop, because removing from markerData
     * while iterating its key set would throw ConcurrentModificationException.
     */
    private void removeStaleMarkers(List<MapObjectDescriptor> mapObjectDescriptors) {
        List<Marker> toRemove = new ArrayList<>();
        for (Marker marker : this.markerData.keySet()) {
            if (marker == null) {
                continue;
            }

            MapObjectDescriptor gMapPoint = this.markerData.get(marker);
            if (gMapPoint == null || gMapPoint.getId() == null) {
                continue;
            }

            // A marker passes this test only if its id is in the new list and, for non-negative
            // ids, isMarkerUnchanged agrees. Passing non-negative ids are kept; negative ids go on
            // to the per-id rules below. Anything that fails is removed.
            if (containsMarker(mapObjectDescriptors, gMapPoint)
                    && (gMapPoint.getId().intValue() < 0
                    || containsMarker(mapObjectDescriptors, gMapPoint)
                    && isMarkerUnchanged(marker, findMatchingData(gMapPoint, mapObjectDescriptors), gMapPoint))) {
                if (gMapPoint.getId().intValue() >= 0) {
                    continue;
                }

                // The descriptor with the same id, looked up in the incoming list; isSameLocation
                // compares the stored descriptor with it.
                MapObjectDescriptor oldMapPointOfMarker =
                        findMarkerByTag(gMapPoint.getId(), mapObjectDescriptors);
                switch (gMapPoint.getId().intValue()) {
                    // -105 stays while no road-event update is pending and isWithinDateRange
                    // accepts its start and end dates; otherwise the pending flag is cleared and
                    // the marker removed.
                    case -105:
                        if (!RoadEventManager.getInstance().isUpdatePending()
                                && isWithinDateRange(gMapPoint.getStartDate(), gMapPoint.getEndDate())) {
                            continue;
                        }
                        RoadEventManager.getInstance().setUpdatePending(false);
                        break;

                    // -103 stays only in the listed modes and only at the same location.
                    case -103:
                        if ((markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                || markersDisplayingType == MapMode.MAIN_SCREEN_CREWS
                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                                && isSameLocation(gMapPoint, oldMapPointOfMarker)) {
                            continue;
                        }
                        break;

                    // -102 stays when there is no matching incoming descriptor or the match is at
                    // the same position.
                    case -102:
                        if (containsMarker(mapObjectDescriptors, gMapPoint)
                                && (oldMapPointOfMarker == null
                                || MapUtils.isSamePosition(oldMapPointOfMarker.getPosition(), gMapPoint.getPosition()))) {
                            continue;
                        }
                        break;

                    // -101: in MAIN_SCREEN_CREWS it stays when its location is unchanged. In other
                    // modes it stays only in DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
                    // RIPPLE_ANIMATION and the two ORDERED_CREW modes with its location unchanged,
                    // and is removed in PRE_SCREEN_CREWS and any other mode.
                    case -101:
                        if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS
                                ? !isSameLocation(gMapPoint, oldMapPointOfMarker)
                                : markersDisplayingType == MapMode.PRE_SCREEN_CREWS
                                || markersDisplayingType != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && markersDisplayingType != MapMode.RIPPLE_ANIMATION
                                && markersDisplayingType != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && markersDisplayingType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                || !isSameLocation(gMapPoint, oldMapPointOfMarker)) {
                            break;
                        }
                        continue;

                    // -100 is removed when its state or location changed. Otherwise, in
                    // MAIN_SCREEN_CREWS it stays only if both tags are non-null and equal; in the
                    // four order modes it stays when the location matches; any other mode removes
                    // it.
                    case -100:
                        if (oldMapPointOfMarker != null && gMapPoint.getState() != oldMapPointOfMarker.getState()
                                || !isSameLocation(gMapPoint, oldMapPointOfMarker)) {
                            break;
                        }
                        if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS) {
                            Integer oldMapPointTag = getMarkerTag(oldMapPointOfMarker);
                            Integer map = getMarkerTag(gMapPoint);
                            if (oldMapPointTag == null || map == null || !oldMapPointTag.equals(map)) {
                                break;
                            }
                            continue;
                        }
                        if ((markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                || markersDisplayingType == MapMode.RIPPLE_ANIMATION
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                                && isSameLocation(gMapPoint, oldMapPointOfMarker)) {
                            continue;
                        }
                        break;

                    // Any other negative id that passed the first test is kept.
                    default:
                        continue;
                }
            }

            toRemove.add(marker);
        }

        for (Marker marker : toRemove) {
            markerData.remove(marker);
            marker.remove();
        }
    }

    /**
     * True when the zoom moved from below 14 to above it, or back. Example: 13.2 to 15.0 is true;
     * 14.0 to 16.0 is false, since exactly 14 counts as neither side.
     */
    private boolean crossesZoomThreshold() {
        return (initialZoom < 14.0f && mapScale > 14.0f)
                || (initialZoom > 14.0f && mapScale < 14.0f);
    }

    /**
     * Builds the rotated icon for the descriptor's crew type, passing the default crew index to
     * getCrewTypeId, and overlays the selection image on the current crew's positive-id marker
     * when that image exists. Markers missing from markerData are left alone.
     */
    private void setMarkerIcon(Marker marker, float rotation) {
        MapObjectDescriptor descriptor = markerData.get(marker);

        if (descriptor != null) {
            Bitmap bitmap = BitmapUtils.getRotatedCrewBitmap(CrewType.fromId(
                    descriptor.getCrewTypeId(CrewMarkerFactory.getDefaultCrewIndex())), rotation);
            if (isCurrentCrewMarker(descriptor) && descriptor.getId().intValue() > 0) {
                Bitmap selection = getSelectionBitmap();
                if (selection != null) {
                    bitmap = BitmapUtils.overlay(bitmap, selection);
                }
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    /**
     * Chunk pieces sit at z-index 2 and are tracked so clearAnimPolylines can remove them; a null
     * slot from the chunk array is skipped.
     */
    private void addAnimPolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polylineData = googleMap.addPolyline(polylineOptions);
            polylineData.setZIndex(2.0f);
            animPolylines.add(polylineData);
        }
    }

    /**
     * Implemented in the library loaded by the static block; hideWatermarks uses the result as a
     * view tag.
     */
    private native String getWatermark();

    private native String getCopyrights();
}
