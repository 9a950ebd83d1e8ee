/*
 * Shows the map for screens with orders, crews and routes. It starts the map SDK, inflates the map
 * view and, once the map loads asynchronously, sets up gestures, zoom limits and the starting
 * camera. Callers pass descriptor lists to showMarkers, which removes stale markers, service
 * objects and route polylines first, then adds, redraws or animates each descriptor according to
 * its id. Crew markers move along queued key points through a chain of value animators, where the
 * end of each segment starts the next. Camera moves share the inherited isFirstDraw flag: it is
 * cleared while a move runs and set again when the move finishes, and drawRoute,
 * moveCameraToPosition and showOrderPoint do nothing while it is false. Touch handling chooses
 * gesture pivots, detects taps on markers and decides when the camera center is reported through
 * pinPositionSubject.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import search.AddressService
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import helpers.NumberUtils
import screen.ScreenUtils
import crewdata.AnimatedPosition
import logging.ErrorLogger
import mapconfig.NativeMapConfig
import geo.MapPoint
import mapdata.MapMode
import geo.MapObjectDescriptor
import mapdata.Route
import markerbuilder.MapMarkerDescriptorBuilder
import markerstate.DatedMarkerState
import app.order.OrderManager
import settings.AppSettings
import ru.alneria.sdk.ApiKeys
import ru.alneria.sdk.Context
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Duration
import ru.alneria.sdk.HttpOptions
import ru.alneria.sdk.LogLevel
import ru.alneria.sdk.LogOptions
import ru.alneria.sdk.NativeException
import ru.alneria.sdk.PersonalDataCollectionConsent
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.geometry.PolylineGeometry
import ru.alneria.sdk.map.Anchor
import ru.alneria.sdk.map.CameraAnimationType
import ru.alneria.sdk.map.CameraPosition
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.CameraPositionPointChangeBehaviour
import ru.alneria.sdk.map.CameraState
import ru.alneria.sdk.map.CameraZoomRestrictions
import ru.alneria.sdk.map.Circle
import ru.alneria.sdk.map.CircleOptions
import ru.alneria.sdk.map.Color
import ru.alneria.sdk.map.EventsProcessingSettings
import ru.alneria.sdk.map.Gesture
import ru.alneria.sdk.map.GestureManager
import ru.alneria.sdk.map.LogicalPixel
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapObject
import ru.alneria.sdk.map.MapObjectManager
import ru.alneria.sdk.map.MapView
import ru.alneria.sdk.map.Marker
import ru.alneria.sdk.map.MarkerOptions
import ru.alneria.sdk.map.Meter
import ru.alneria.sdk.map.Opacity
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions
import ru.alneria.sdk.map.RotationCenter
import ru.alneria.sdk.map.ScalingCenter
import ru.alneria.sdk.map.ScreenDistance
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.SimpleMapObject
import ru.alneria.sdk.map.Tilt
import ru.alneria.sdk.map.ZIndex
import ru.alneria.sdk.map.Zoom
import ru.alneria.sdk.map.calcPosition
import ru.alneria.sdk.map.imageFromBitmap
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.MapUtils
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

/**
 * A map widget built on MapViewBase. It keeps its own lookup tables from descriptors to the
 * objects drawn on the map, so later descriptor lists can be compared with what is already shown.
 */
class AllaLinMapView constructor(context: android.content.Context) : MapViewBase(context) {
    private var mapView: MapView? = null
    /**
     * Stays null until the getMapAsync callback in initViews runs. Most methods here return early
     * or do nothing while it is null.
     */
    private var map: Map? = null
    /**
     * Set by initAllaLin at the start of initViews. Every imageFromBitmap call needs it, so
     * building a marker icon before initViews fails on this lateinit property.
     */
    private lateinit var mapContext: Context
    private var gestureManager: GestureManager? = null
    private var objectManager: MapObjectManager? = null
    /**
     * Handle from the camera state channel. releaseResources closes it.
     */
    private var cameraStateSubscription: AutoCloseable? = null
    /**
     * Each of the three route polylines is drawn only while its field is null. updateRoutes
     * removes the polyline and nulls the field when the order's route changes, which lets the next
     * route descriptor draw it again.
     */
    private var routePolyline: Polyline? = null
    private var secondaryRoutePolyline: Polyline? = null
    private var thirdRoutePolyline: Polyline? = null
    /**
     * A full-length line of the balanced route in the background colour. The animated pieces in
     * animPolylines are added over it piece by piece.
     */
    private var animTrackPolyline: Polyline? = null
    /**
     * Interval subscription that drives the animated track. cancelTrackTimer disposes it and
     * showAnimTrack replaces it each time the animation restarts.
     */
    private var trackTimer: Disposable? = null
    /**
     * Maps a descriptor to its drawn object, for both service objects and crew markers.
     * putMapObject keeps the first object stored for a descriptor, so the old entry must be
     * removed before a new object for the same descriptor can be stored.
     */
    private val mapObjects = ConcurrentHashMap<MapObjectDescriptor, SimpleMapObject>()
    /**
     * Reverse lookup from a crew marker to its descriptor. The descriptor's positions queue drives
     * the movement animation. Only updateCrewMarker fills this map, and only for non-negative ids.
     */
    private val markerDescriptors = ConcurrentHashMap<Marker, MapObjectDescriptor>()
    /**
     * Pulse circles that are still animating. A copy-on-write list lets updateCrewsOnMap and the
     * animator end callbacks remove entries while another loop iterates it.
     */
    private val circles = CopyOnWriteArrayList<Circle>()
    /**
     * Maps a route descriptor to its polyline. removeRouteObject finds the key by scanning the
     * values.
     */
    private val routeObjects = ConcurrentHashMap<MapObjectDescriptor, SimpleMapObject>()
    /**
     * Pieces of the animated track, added one per timer tick and cleared before each restart.
     */
    private val animPolylines = ArrayList<Polyline>()
    /**
     * Increases with every new crew marker, so markers created later get a higher zIndex; see
     * getCrewZIndex.
     */
    private var crewZIndexCounter = 0
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. The camera state callback checks it
     * so the position is not reported while a finger is on the view.
     */
    private var touchActive = false
    /**
     * Time of the previous touch event of any kind. isRecentTouch compares against it using a 500
     * ms window.
     */
    private var lastTouchTime2 = System.currentTimeMillis()

    /**
     * Set by the first extra pointer. While it is true, further ACTION_POINTER_DOWN events are
     * consumed and not passed to the map.
     */
    private var multiTouchActive = false

    /**
     * moveCameraToPosition uses the configured map scale as zoom on its first call only. After
     * that it keeps the current zoom.
     */
    private var initialZoomApplied = false

    /**
     * Tears down in order: pulse circles, then every object in the manager together with both
     * lookup maps, then the animated pieces, the track background line, the track timer and the
     * camera state subscription. Only then does the base class release its own resources.
     */
    override fun releaseResources() {
        updateCrewsOnMap()
        prepareMap()
        removeAnimPolylines()
        removeRouteLine()
        cancelTrackTimer()
        cameraStateSubscription?.close()
        super.releaseResources()
    }

    override fun cancelUpdateDelay() {
        cancelPinSubscription()
        super.cancelUpdateDelay()
    }

    /**
     * Removes every pulse circle created by showPulseAnimation. With no map or no circles it
     * returns at once.
     */
    override fun updateCrewsOnMap() {
        if (map == null || circles.isEmpty()) return
        for (circle in circles) removeCircle(circle)
    }

    /**
     * Decides gesture pivots, blocks panning while several fingers are down, detects quick taps on
     * markers and passes events on to the map view.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN matches whichever finger
        // index was pressed.
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                // lastTouchTime2 is updated only after this switch, so this compares against the
                // previous event. Gesture pivots are recomputed only when the press starts at
                // least 500 ms after the last touch event.
                if (!isRecentTouch()) {
                    updateMapGestureSettings()
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // While a second finger is down, single-finger panning is switched off, so the
                // two-finger movement acts as scaling.
                disableShiftGesture()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Panning is restored on release. Pre-screen listeners are notified after every
                // gesture, not only after a tap.
                enableShiftGesture()
                notifyPreScreenReady()
                touchActive = false
                multiTouchActive = false
                // A release that comes within 500 ms of the previous event counts as a tap. The
                // check measures time since the last event of any kind, including move events.
                if (isRecentTouch()) {
                    handleTapOnMarker(ev)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                multiTouchActive = false
            }
        }

        lastTouchTime2 = System.currentTimeMillis()
        // Only the first extra pointer reaches the map. It sets multiTouchActive, and later
        // pointer-down events return true without being dispatched until a pointer goes up or the
        // gesture ends.
        return if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            if (multiTouchActive) true else {
                multiTouchActive = true
                super.dispatchTouchEvent(ev)
            }
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    /**
     * Starts the SDK and inflates the map. All setup that needs the map runs later, inside the
     * getMapAsync callback.
     */
    override fun initViews() {
        super.initViews()
        // Must run before createMapView, because the map view and the marker icons need the SDK
        // context stored in mapContext.
        initAllaLin()
        mapView = createMapView()
        mapView?.showApiVersionInCopyrightView = false
        // The callback stores the map, then sets up the object manager, the camera state listener,
        // zoom limits and the starting camera, in that order, before it enables gestures.
        mapView?.getMapAsync { loadedMap ->
            map = loadedMap
            gestureManager = mapView?.gestureManager
            objectManager = MapObjectManager(loadedMap)
            subscribeCameraState()
            applyZoomRestrictions()
            // Places the camera at mapInitialPosition with zoom mapScale. applyZoomRestrictions
            // has just refreshed mapScale from the config.
            updateOrderPolylines()
            // Only scaling and single-finger panning stay on. Rotation, tilt and two-finger
            // panning are switched off, and the camera calls below also keep tilt and bearing at
            // 0.
            gestureManager?.apply {
                enableGesture(Gesture.SCALING)
                enableGesture(Gesture.SHIFT)
                disableGesture(Gesture.ROTATION)
                disableGesture(Gesture.TILT)
                disableGesture(Gesture.MULTI_TOUCH_SHIFT)
            }
            // In SPECIAL_TRANSPORT_HISTORY mode the camera position point is not moved to the pin
            // margin.
            if (markersDisplayingType != MapMode.SPECIAL_TRANSPORT_HISTORY) {
                useMapPositionSettings()
            }
            listener?.onMapInteraction()
            super.initViews()
        }
    }

    /**
     * Zooms to the largest zoom the camera allows. For example, with limits on and a configured
     * maximum of 22, applyZoomRestrictions caps it at 20, so the camera animates to 20.
     */
    override fun onMapCreated() {
        map?.let {
            setZoom(it.camera.zoomRestrictions.maxZoom.value)
        }
    }

    override fun getCurrentPosition(): MapPoint? {
        return null
    }

    /**
     * Returns 0 before the map has loaded.
     */
    override fun getCurrentZoom(): Float {
        return map?.camera?.position?.zoom?.value ?: 0f
    }

    override fun canShowMap(): Boolean = map != null

    override fun getMapCurrentPoint(): LatLng? = null

    override fun getPinPosition(): MapPoint {
        return MapPoint()
    }

    /**
     * Brings the map in line with a new descriptor list. Stale crew markers and service objects
     * are removed first, stale route polylines next, and then each descriptor is added or updated
     * according to its id.
     */
    override fun showMarkers(crews: MutableList<MapObjectDescriptor>?, removeOld: Boolean) {
        // Objects that are still valid are removed from the map. Invalid ones are dropped only
        // from the lookup maps.
        if (removeOld) {
            markerDescriptors.keys.forEach {
                if (it.isValid) {
                    objectManager?.removeObject(it)
                }
            }
            mapObjects.values.forEach {
                if (it.isValid) {
                    objectManager?.removeObject(it)
                }
            }
            markerDescriptors.clear()
            mapObjects.clear()
        }

        // With a null list only the removeOld step happens. An empty list reaches syncMarkers,
        // which clears every object.
        if (crews != null) {
            // Pruning has to come before the add pass. putMapObject ignores descriptors that
            // already have an entry, so a changed object must be removed before it can be drawn
            // again.
            syncMarkers(crews)
            syncMapObjects(crews)
            updateRoutes()

            // Sorts the caller's list in place. New crew markers are created in this order, so
            // those later in the sorted list get higher zIndex values.
            Collections.sort(crews, MapMarkerDescriptorBuilder.byTimeComparator())

            // Negative ids mark service objects (pins, stations, routes), the rest are crews
            for (descriptor in crews) {
                when (descriptor.id) {
                    -101, -100 ->
                        addPinMarker(descriptor)
                    -103 ->
                        addStationMarker(descriptor)
                    -102 ->
                        addStaticMarker(descriptor)
                    -106, -107, -104 ->
                        applyRouteUpdate(descriptor as Route)
                    -105 ->
                        addDatedMarker(descriptor)
                    else ->
                        updateCrewMarker(descriptor)
                }
            }
        }
    }

    /**
     * Every switch of the camera to CameraState.FREE while no finger is on the view calls
     * reportCameraPosition. Switches that happen during a touch are ignored.
     */
    fun subscribeCameraState() {
        cameraStateSubscription = map?.camera
            ?.stateChannel
            ?.connect {
                if (it == CameraState.FREE && !touchActive) {
                    reportCameraPosition()
                }
            }
    }

    override fun showRoute(center: MapPoint, markers: List<MapPoint>) {
        drawRoute(center, markers.toTypedArray())
    }

    /**
     * Animates to the new zoom over 500 ms and keeps the current center. isFirstDraw stays false
     * until the move finishes, which blocks other camera moves meanwhile.
     */
    override fun setZoom(zoom: Float) {
        val map = map
        if (map != null) {
            isFirstDraw = false
            val position = CameraPosition(map.camera.position.point, Zoom(zoom))
            map.camera.move(position, Duration.ofMilliseconds(500), CameraAnimationType.LINEAR)
                .onResult { isFirstDraw = true }
        }
    }

    /**
     * mapScale is refreshed from the config even when zoom limits are off. With limits on, the
     * maximum is capped at 20; for example, a configured maximum of 22 becomes 20, while a
     * configured 18 stays 18.
     */
    fun applyZoomRestrictions() {
        val enable = NativeMapConfig.getInstance().isZoomLimited()
        mapScale = NativeMapConfig.getInstance().getMapScale()
        map?.let {
            if (enable) {
                val min = NativeMapConfig.getInstance().getMinZoom()
                val max = NativeMapConfig.getInstance().getMaxZoom().coerceAtMost(20)
                it.camera.zoomRestrictions = CameraZoomRestrictions(Zoom(min.toFloat()), Zoom(max.toFloat()))
            }
        }
    }

    /**
     * Fits the camera to the route points, leaving margins for the panels. It runs only when the
     * map is loaded and no other camera move is in progress.
     */
    override fun drawRoute(center: MapPoint?, points: Array<out MapPoint>?) {
        if (map != null && isFirstDraw) {
            isFirstDraw = false
            if (!points.isNullOrEmpty()) {
                val geoPoints = ArrayList<GeoPoint>()
                for (point in points) {
                    val geoPoint = GeoPoint(point.latitude, point.longitude)
                    // Duplicate points are dropped, keeping the first occurrence. For example [A,
                    // A, B] becomes [A, B], while [A, A] becomes [A], fails the size check below
                    // and nothing is drawn.
                    if (!geoPoints.contains(geoPoint)) {
                        geoPoints.add(geoPoint)
                    }
                }
                if (geoPoints.size < 2) return
                val geometry = PolylineGeometry(geoPoints)
                // On non-history screens the bottom margin adds bottomPadding. For example,
                // standardMapPadding 40 and bottomPadding 300 give Padding(40, 40, 40, 340). On
                // history screens the top margin is scaled instead: 40 * 1.9 = 76.0, so the result
                // is Padding(40, 76, 40, 300).
                val padding = if (!isOrdersHistoryScreen()) {
                    Padding(standardMapPadding, standardMapPadding, standardMapPadding, bottomPadding + standardMapPadding)
                } else {
                    val extraPadding = (standardMapPadding * 1.9).toInt()
                    Padding(standardMapPadding, extraPadding, standardMapPadding, bottomPadding)
                }
                // calcPosition fits the geometry with no tilt and no bearing. The position point
                // moves the fitted target to 10% of the height on the history list and to 80% on
                // the history detail. Elsewhere it is left at null.
                val cameraPosition = calcPosition(
                    map!!.camera,
                    geometry,
                    Tilt(0.0f),
                    Arcdegree(0.0),
                    padding,
                    when {
                        isOrdersHistory() -> CameraPositionPoint(0.5f, 0.1f)
                        isOrdersHistoryDetail() -> CameraPositionPoint(0.5f, 0.8f)
                        else -> null
                    }
                )
                if (isPositionValid(cameraPosition)) {
                    // The camera move is posted to the main looper, so it runs on the main thread
                    // even when drawRoute is called from another thread.
                    Handler(Looper.getMainLooper()).post {
                        moveCameraSmooth(cameraPosition)
                    }
                }
            }
        }
    }

    private fun isOrdersHistoryScreen(): Boolean {
        return markersDisplayingType == MapMode.ORDERS_HISTORY || markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL
    }

    private fun isOrdersHistoryDetail(): Boolean {
        return markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL
    }

    private fun isOrdersHistory(): Boolean {
        return markersDisplayingType == MapMode.ORDERS_HISTORY
    }

    /**
     * Rejects a null result and coordinates outside ±90 latitude or ±180 longitude before the
     * camera is moved.
     */
    private fun isPositionValid(position: CameraPosition?): Boolean {
        return if (position != null) {
            val point = position.point
            point.latitude.value in -90.0..90.0 &&
                    point.longitude.value in -180.0..180.0
        } else {
            false
        }
    }

    /**
     * Measures the ground distance covered by 380 px along the top row of the view, centered
     * horizontally. For example, with a screen width of 1080 the points are x = 350 and x = 730;
     * both are projected to the map and measured with Location.distanceBetween. Returns 0 if the
     * map is not loaded or either projection fails.
     */
    private fun getScreenWidthInMeters(): Float {
        if (map != null) {
            val offset = 190f
            val left = ScreenPoint(ScreenUtils.getScreenWidth() / 2f - offset, 0f)
            val right = ScreenPoint(ScreenUtils.getScreenWidth() / 2f + offset, 0f)
            val geoLeft = map!!.camera.projection.screenToMap(left)
            val geoRight = map!!.camera.projection.screenToMap(right)
            val out = FloatArray(1)
            if (geoLeft != null && geoRight != null) {
                Location.distanceBetween(geoLeft.latitude.value, geoLeft.longitude.value, geoRight.latitude.value, geoRight.longitude.value, out)
                return out[0]
            }
        }
        return 0f
    }

    /**
     * Draws a circle at the current order's departure address that grows and fades out. It needs a
     * loaded map and a current order with a valid departure address.
     */
    override fun showPulseAnimation() {
        if (map == null) return
        val order = OrderManager.getInstance().getCurrentOrder() ?: return
        val address = order.getDepartureAddress() ?: return
        if (!address.isValid) return
        // The largest radius is the measured ground distance, so on screen the circle reaches
        // roughly the same pixel size at any zoom.
        val radius = getScreenWidthInMeters()
        val center = GeoPoint(address.latitude, address.longitude)
        val startRadius = Meter(radius)
        val endRadius = Meter(0f)
        val options = createCircleOptions(center)
        val circle = Circle(options)
        // zIndex 4 puts the circle above route polylines (2 and 3) and below pins and stations
        // (5).
        circle.zIndex = ZIndex(4)
        objectManager?.addObject(circle)
        circles.add(circle)
        animateCircleRadius(circle, startRadius, endRadius)
        animateCircleColor(circle)
    }

    private fun applyCircleRadius(circle: Circle, animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        circle.radius = Meter(value)
    }

    private fun animateCircleRadius(circle: Circle, start: Meter, end: Meter) {
        // ValueAnimator.ofFloat(end, start) with end at 0 makes the radius grow from 0 to the
        // measured distance over 11 s.
        val animator = ValueAnimator.ofFloat(end.value, start.value)
        animator.addUpdateListener { applyCircleRadius(circle, it) }
        animator.duration = 11000L
        animator.start()
    }

    private fun applyCircleColor(circle: Circle, animation: ValueAnimator) {
        val value = animation.animatedValue as Int
        circle.color = Color(value)
    }

    /**
     * Fades the fill colour over 9 s. When this animator ends or is cancelled, the circle is
     * removed from the map and from circles.
     */
    private fun animateCircleColor(circle: Circle) {
        val animator = ValueAnimator()
        animator.setIntValues(trackColor, trackColorTransparent)
        // argbEvaluator interpolates each colour channel separately. Stepping the raw ints would
        // pass through unrelated colours.
        animator.setEvaluator(argbEvaluator)
        animator.addUpdateListener { applyCircleColor(circle, it) }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                removeCircle(circle)
                super.onAnimationEnd(animation)
            }

            override fun onAnimationCancel(animation: Animator) {
                removeCircle(circle)
                super.onAnimationCancel(animation)
            }
        })
        animator.duration = 9000L
        animator.start()
    }

    /**
     * Stops any camera movement in progress and clears isMapMoving. Setting isFirstDraw lets the
     * next drawRoute or camera move go ahead.
     */
    override fun prepareRouteDisplay() {
        map?.camera?.processMovementAndStop()
        isMapMoving = false
        isFirstDraw = true
    }

    override fun prepareMap() {
        clearAllMarkers()
    }

    /**
     * Centers the camera on a position. When a correction applies, the point is shifted so that it
     * appears under the pin rather than at the camera center.
     */
    override fun moveCameraToPosition(mapGeoPosition: MapPoint, animated: Boolean) {
        // The move is skipped while another camera move is running (isFirstDraw is false), before
        // the map loads, or for an invalid point.
        if (!isFirstDraw || map == null || !mapGeoPosition.isValid) return
        isFirstDraw = false
        // Only the first call uses the configured map scale as zoom. Later calls keep whatever
        // zoom the user has set.
        val currentZoom =
            if (!initialZoomApplied) {
                initialZoomApplied = true
                Zoom(NativeMapConfig.getInstance().getMapScale())
            } else {
                map!!.camera.position.zoom
            }

        val type = markersDisplayingType
        // The pin offset correction applies only when shouldUseCoordinatesCorrection is set and
        // the mode is not special transport history, ripple animation or departure address with
        // available crews. In those modes the raw point is used.
        val geoPoint: GeoPoint =
            if (shouldUseCoordinatesCorrection && type != MapMode.SPECIAL_TRANSPORT_HISTORY &&
                type != MapMode.RIPPLE_ANIMATION && type != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                val corrected = computePinOffsetPoint(mapGeoPosition, map!!.camera.position.zoom.value.toDouble(), false)
                GeoPoint(Arcdegree(corrected.latitude), Arcdegree(corrected.longitude))
            } else {
                GeoPoint(Arcdegree(mapGeoPosition.latitude), Arcdegree(mapGeoPosition.longitude))
            }

        val cameraPosition = CameraPosition(geoPoint, currentZoom, Tilt(0.0f), Arcdegree(0.0))
        // The move is animated only when the map is visible. Otherwise the camera jumps and
        // isFirstDraw is set again at once instead of in a result callback.
        if (animated && mapVisible) {
            map?.camera?.move(
                cameraPosition,
                Duration.ofMilliseconds(500),
                CameraAnimationType.LINEAR
            )?.onResult { isFirstDraw = true }
        } else {
            map?.camera?.setPosition(cameraPosition)
            isFirstDraw = true
        }
    }

    /**
     * Moves the camera to an order point. If the zoom would end above 13, it takes a 2 s zoom
     * animation first. For example, forceZoom false at zoom 12 falls below 13 and takes the
     * configured scale, say 16, which is above 13, so animateCameraTo runs. At exactly 13, or with
     * a configured scale of 13 or less, moveCameraToPosition runs instead.
     */
    override fun showOrderPoint(mapGeoPosition: MapPoint, forceZoom: Boolean) {
        val map = map
        // Skipped while an earlier animateCameraTo is still running (isMapMoving) or while any
        // other move holds isFirstDraw at false.
        if (map == null || isMapMoving || !isFirstDraw) return
        val zoom = if (forceZoom) NativeMapConfig.getInstance().getMapScale() else map.camera.position.zoom.value
        val zoomLevel = if (zoom < 13.0f) NativeMapConfig.getInstance().getMapScale() else zoom
        if (zoomLevel > 13.0f) {
            isMapMoving = true
            isFirstDraw = false
            animateCameraTo(mapGeoPosition, zoomLevel)
        } else {
            moveCameraToPosition(mapGeoPosition, true)
        }
    }

    /**
     * Draws a pin-style marker. Its anchor (0.5, 0.75) puts the icon's point three quarters of the
     * way down on the position, unlike the centered (0.5, 0.5) anchor used for other markers. The
     * descriptor must have a position once markerData is set and it is enabled.
     */
    private fun addCrewPinMarker(crew: MapObjectDescriptor) {
        if (crew.markerData == null || !crew.isEnabled) return
        val zoomedIcon = shouldUseZoomForRoute(crew)
        val marker = createMarkerView(crew, zoomedIcon)
        if (marker != null) {
            val bitmap = BitmapUtils.createBitmap(marker)
            val image = imageFromBitmap(mapContext, bitmap)
            val geoPoint = GeoPointWithElevation(
                Arcdegree(crew.position!!.latitude),
                Arcdegree(crew.position!!.longitude)
            )
            val options = MarkerOptions(
                position = geoPoint,
                icon = image,
                anchor = Anchor(0.5f, 0.75f),
                zIndex = ZIndex(5),
                userData = crew
            )
            val simpleMarker = Marker(options)
            objectManager?.addObject(simpleMarker)
            // The marker is stored only in mapObjects and not in markerDescriptors, so pins are
            // never moved by the crew animation.
            putMapObject(crew, simpleMarker)
        }
    }

    /**
     * Draws a marker at zIndex 1, the lowest layer, only when no object with this id exists yet or
     * its rounded position has changed. It has no userData, so tapping it emits nothing on
     * markerSubject.
     */
    private fun addStaticMarker(staticMarker: MapObjectDescriptor?) {
        if (staticMarker == null || !needsMarkerUpdate(staticMarker)) return
        if (staticMarker.markerData == null || !staticMarker.isEnabled) return
        val iconContainer = createMarkerView(staticMarker, shouldUseZoomForRoute(staticMarker))
        if (iconContainer != null) {
            val bitmap = BitmapUtils.createBitmap(iconContainer)
            val image = imageFromBitmap(mapContext, bitmap)
            val geoPoint = GeoPointWithElevation(
                Arcdegree(staticMarker.position!!.latitude),
                Arcdegree(staticMarker.position!!.longitude)
            )

            val anchor = Anchor(0.5f, 0.5f)
            val options = MarkerOptions(
                position = geoPoint,
                icon = image,
                anchor = anchor,
                zIndex = ZIndex(1)
            )
            val marker = Marker(options)

            objectManager?.addObject(marker)
            putMapObject(staticMarker, marker)
        }
    }

    /**
     * Draws a marker at zIndex 6, above pins and stations but below crews. syncMapObjects decides
     * when it goes away, using the date range and the refresh flag in DatedMarkerState.
     */
    private fun addDatedMarker(descriptor: MapObjectDescriptor?) {
        if (descriptor == null || descriptor.markerData == null || !descriptor.isEnabled) return
        val markerView = createMarkerView(descriptor, shouldUseZoomForRoute(descriptor))
        if (markerView != null) {
            val bitmap = BitmapUtils.createBitmap(markerView)
            val image = imageFromBitmap(mapContext, bitmap)
            val geoPoint = GeoPointWithElevation(
                Arcdegree(descriptor.position!!.latitude),
                Arcdegree(descriptor.position!!.longitude)
            )
            val options = MarkerOptions(
                position = geoPoint,
                icon = image,
                anchor = Anchor(0.5f, 0.5f),
                zIndex = ZIndex(6),
                userData = descriptor
            )
            val marker = Marker(options)
            objectManager?.addObject(marker)
            putMapObject(descriptor, marker)
        }
    }

    /**
     * Draws a station marker at zIndex 5 unless a -103 object already sits at the same rounded
     * position.
     */
    private fun addStationMarker(station: MapObjectDescriptor?) {
        if (station == null || !isStationMarkerNeeded(station)) return
        if (station.markerData == null || !station.isEnabled) return

        val markerView = createMarkerView(station, shouldUseZoomForRoute(station))
        if (markerView != null) {
            val bitmap = BitmapUtils.createBitmap(markerView)
            val image = imageFromBitmap(mapContext, bitmap)
            val geoPoint = GeoPointWithElevation(Arcdegree(station.position!!.latitude), Arcdegree(station.position!!.longitude))

            val options = MarkerOptions(
                position = geoPoint,
                icon = image,
                anchor = Anchor(0.5f, 0.5f),
                zIndex = ZIndex(5),
                userData = station
            )
            val marker = Marker(options)

            objectManager?.addObject(marker)
            putMapObject(station, marker)
        }
    }

    /**
     * Redraws id -100 when getCrewRouteChanged reports a new position or tag, and id -101 when its
     * rounded position has moved. Other ids are ignored.
     */
    private fun addPinMarker(descriptor: MapObjectDescriptor?) {
        if (descriptor != null) {
            val needsUpdate = when (descriptor.id) {
                -100 -> getCrewRouteChanged(descriptor)
                -101 -> needsPinMarkerUpdate(descriptor)
                else -> false
            }
            if (needsUpdate) {
                addCrewPinMarker(descriptor)
            }
        }
    }

    /**
     * Converts a screen point to coordinates after moving y up by the map_road_event_offset
     * dimension. y is clamped at 0; for example, an offset of 40 px and y = 30 use screen y = 0.
     * Returns null before the map loads or when the projection fails.
     */
    override fun toGeoPoint(x: Double, y: Double): MapPoint? {
        val offsetY = y - context.resources.getDimension(R.dimen.map_road_event_offset).toInt()
        var result: MapPoint? = null
        map?.let { mapNonNull ->
            val screenPoint = ScreenPoint(x.toFloat(), max(offsetY, 0.0).toFloat())
            mapNonNull.camera.projection.screenToMap(screenPoint)?.let {
                result = MapPoint(it.latitude.value, it.longitude.value)
            }
        }
        return result
    }

    /**
     * Moves the passed point south by a latitude offset taken from the visible area above
     * bottomPadding; the result is written back into point. For example, height 2000 and
     * bottomPadding 600 give visibleHeight 1400 and targetY = 1000 + (1000 - 1400 + 700) = 1300.
     * The offset is the latitude difference between screen row 1300 and the camera center.
     */
    override fun moveCameraTo(point: MapPoint) {
        if (map != null) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            val visibleHeight = height - bottomPadding
            val targetY = halfHeight + (halfHeight - visibleHeight + visibleHeight / 2)
            val screenPoint = ScreenPoint(halfWidth.toFloat(), targetY.toFloat())
            val mapPoint = map!!.camera.projection.screenToMap(screenPoint)
            if (mapPoint != null) {
                val mapCenter = map!!.camera.position.point
                val offsetValue = abs(mapPoint.latitude.value - mapCenter.latitude.value)
                point.latitude = point.latitude - offsetValue
            }
        }
    }

    /**
     * Sends a route descriptor to the polyline method for its id: -104 goes to the primary line,
     * -106 to the secondary line and -107 to either the animated track or the third line.
     */
    fun applyRouteUpdate(route: Route?) {
        if (route == null) return
        when (route.id) {
            -104 -> showRoutePolyline(route)
            -106 -> showSecondaryRoute(route)
            -107 -> if (route.isAnimated) {
                // cancelTrackTimer sets isInitialized and showAnimTrack clears it. So while a
                // track animation is running, new animated -107 routes are ignored until something
                // cancels the timer, such as updateRoutes or clearAllMarkers.
                if (isInitialized) {
                    removeAnimPolylines()
                    cancelTrackTimer()
                    setBalancedTrack(route)
                    showAnimTrackPolyline(route)
                    showAnimTrack(route)
                }
            } else {
                showThirdRoute(route)
            }
        }
    }

    /**
     * Animates the camera over 500 ms so that the given position appears under the pin, keeping
     * the current zoom. Any camera movement in progress is stopped first.
     */
    override fun setMapCenter(position: MapPoint?) {
        if (position == null) return
        isFirstDraw = false
        map?.camera?.processMovementAndStop()
        val corrected = computePinOffsetPoint(position, map!!.camera.position.zoom.value.toDouble(), false)

        val geoPoint = GeoPoint(Arcdegree(corrected.latitude), Arcdegree(corrected.longitude))
        val currentZoom = map!!.camera.position.zoom
        val cameraPosition = CameraPosition(geoPoint, currentZoom, Tilt(0.0f), Arcdegree(0.0))

        map?.camera?.move(
            cameraPosition,
            Duration.ofMilliseconds(500),
            CameraAnimationType.LINEAR
        )?.onResult {
            isFirstDraw = true
        }
    }

    private fun enableShiftGesture() {
        gestureManager?.enableGesture(Gesture.SHIFT)
    }

    /**
     * Removes every object added through the manager and empties all three lookup maps. It then
     * stops the track timer and removes the track background line.
     */
    private fun clearAllMarkers() {
        objectManager?.removeAll()
        mapObjects.clear()
        markerDescriptors.clear()
        routeObjects.clear()
        cancelTrackTimer()
        cancelTrackTimer()
        removeRouteLine()
    }

    private fun disableShiftGesture() {
        gestureManager?.disableGesture(Gesture.SHIFT)
    }

    /**
     * Tells the listener that the pre-screen crews were shown, but only in PRE_SCREEN_CREWS mode.
     */
    override fun notifyPreScreenReady() {
        val currentListener = listener
        if (currentListener != null && markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
            currentListener.onPreScreenCrewsShown()
        }
    }

    /**
     * Scaling and rotation pivot around the camera position point, which is moved to the pin row
     * without moving the camera itself. For example, a pin margin of 600 px on a 2000 px view
     * gives CameraPositionPoint(0.5, 0.3).
     */
    private fun useMapPositionSettings() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(RotationCenter.MAP_POSITION, ScalingCenter.MAP_POSITION)
        )
        map?.camera?.setPositionPoint(
            CameraPositionPoint(0.5f, getTopMarginRatio()),
            CameraPositionPointChangeBehaviour.KEEP_CAMERA
        )
    }

    /**
     * Scaling and rotation pivot around the fingers instead of the pin row.
     */
    private fun useEventCenterSettings() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(RotationCenter.EVENT_CENTER, ScalingCenter.EVENT_CENTER)
        )
    }

    /**
     * Stops camera movement and sets isFirstDraw, so the next camera move or route fit is no
     * longer blocked.
     */
    override fun refreshMarkers() {
        map?.camera?.processMovementAndStop()
        isFirstDraw = true
    }

    /**
     * Chooses where pinch and rotation pivot, at the start of a new touch. Favourite-address
     * screens always pivot on the pin. The listed modes pivot on the fingers. Any other mode
     * pivots on the fingers only when AppSettings holds more than one crew.
     */
    private fun updateMapGestureSettings() {
        if (displayType == MapViewBase.DisplayType.FAVORITE_ADDRESS) {
            useMapPositionSettings()
            return
        }

        when (markersDisplayingType) {
            MapMode.SPECIAL_TRANSPORT_HISTORY,
            MapMode.ORDERS_HISTORY,
            MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
            MapMode.RIPPLE_ANIMATION,
            MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS,
            MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS,
            MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH -> {
                useEventCenterSettings()
            }

            MapMode.PRE_SCREEN_CREWS -> {
                useMapPositionSettings()
            }

            else -> {
                val crews = AppSettings.getInstance().getCrews()
                if (crews != null && crews.size > 1) {
                    useEventCenterSettings()
                } else {
                    useMapPositionSettings()
                }
            }
        }
    }

    /**
     * Moves a latitude by the distance between the pin row and the camera center. For example, if
     * screen row (width/2, pin margin) maps to latitude 55.760 and the center is at 55.750, the
     * offset is 0.010: an input of 55.750 becomes 55.740, or 55.760 with reverse. The longitude is
     * unchanged. Without a map, or if the projection fails, the input is returned as it is.
     */
    fun computePinOffsetPoint(mapGeoPosition: MapPoint, zoom: Double, reverse: Boolean): MapPoint {
        map ?: return mapGeoPosition
        val pinViewMargin = getPinViewTopMarginPx()
        val screenPoint = ScreenPoint((width / 2).toFloat(), pinViewMargin.toFloat())
        val mapPoint = map!!.camera.projection.screenToMap(screenPoint) ?: return mapGeoPosition
        val mapCenter = map!!.camera.position.point

        val offsetValue = abs(mapPoint.latitude.value - mapCenter.latitude.value)
        val result = MapPoint()
        result.longitude = mapGeoPosition.longitude
        result.latitude = if (reverse) {
            mapGeoPosition.latitude + offsetValue
        } else {
            mapGeoPosition.latitude - offsetValue
        }
        return result
    }

    /**
     * Tells whether a marker icon should use the zoomed variant. Crews with a positive id do so in
     * ripple animation mode when the current order's departure route has more than one point and
     * the zoom is at most 14. Ids -100, -101 and -103 do so only in the order history detail.
     * Everything else returns false.
     */
    fun shouldUseZoomForRoute(descriptor: MapObjectDescriptor?): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        if (descriptor != null) {
            if (descriptor.id > 0 && order != null && order.getDepartureRoute() != null) {
                if (order.getDepartureRoute()!!.size > 1 && markersDisplayingType == MapMode.RIPPLE_ANIMATION) {
                    val currentMap = map
                    if (currentMap != null) {
                        return currentMap.camera.position.zoom.value <= 14.0
                    }
                }
            }
            if (descriptor.id != -100 && descriptor.id != -103 && descriptor.id != -101) {
                return false
            }
            if (markersDisplayingType == MapMode.ORDERS_HISTORY_DETAIL) {
                return true
            }
        }
        return false
    }

    companion object

    /**
     * Inflates the map layout into this view and returns its map view. The result is null if the
     * layout has no view with that id.
     */
    private fun createMapView(): MapView? {
        LayoutInflater.from(context).inflate(R.layout.layout_map_view_allalin, this, true)
        return findViewById<MapView>(R.id.map_view)
    }

    /**
     * Starts the map SDK with logging off and personal data collection declined. The returned
     * context is stored for image creation.
     */
    private fun initAllaLin() {
        val key = ApiKeys("", context.getString(R.string.double_gis_map_api_key))
        val level = LogOptions(LogLevel.OFF)
        val http = HttpOptions()
        val consent = PersonalDataCollectionConsent.DENIED
        mapContext =
            DGis.initialize(context.applicationContext, key, http, level, consent)
    }

    /**
     * Null markers or descriptors are ignored.
     */
    private fun putMarkerDescriptor(marker: Marker?, descriptor: MapObjectDescriptor?) {
        if (marker != null && descriptor != null) {
            markerDescriptors[marker] = descriptor
        }
    }

    /**
     * The first object stored for a descriptor is kept and later ones are not stored.
     */
    private fun putMapObject(descriptor: MapObjectDescriptor, mapObject: SimpleMapObject) {
        if (!mapObjects.containsKey(descriptor)) {
            mapObjects[descriptor] = mapObject
        }
    }

    /**
     * Removes each listed object from the map if it is still valid, and always removes its entry
     * from mapObjects.
     */
    private fun removeMapObjects(descriptors: ArrayList<MapObjectDescriptor>) {
        for (descriptor in descriptors) {
            val mapObject = mapObjects[descriptor]
            if (mapObject != null && mapObject.isValid) {
                objectManager?.removeObject(mapObject)
                logDebug("removed simple $descriptor")
            }
            mapObjects.remove(descriptor)
        }
    }

    /**
     * Finds the service objects (negative ids) whose descriptor changed or disappeared and removes
     * them. Crew entries are handled in syncMarkers. A null or empty list clears the whole map.
     */
    private fun syncMapObjects(crews: List<MapObjectDescriptor>?) {
        if (crews == null || crews.isEmpty()) {
            clearAllMarkers()
            return
        }

        // Only service objects (negative ids) are checked here
        val toRemove = ArrayList<MapObjectDescriptor>()
        for (descriptor in mapObjects.keys) {
            val id = descriptor.id ?: continue
            if (id >= 0) continue
            // findMarkerByTag looks up, by id, the matching descriptor in the new list. It may be
            // null when the new list has none.
            val crewDescriptor = findMarkerByTag(id, crews)
            when (id) {
                -101 -> {
                    // In the crew and departure modes listed below, the -101 object is kept when
                    // the new list has no matching descriptor or its state is unchanged, and the
                    // location is the same. In any other mode, or after a change, it is removed.
                    val type = markersDisplayingType
                    if ((type == MapMode.MAIN_SCREEN_CREWS || type == MapMode.PRE_SCREEN_CREWS ||
                                type == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || type == MapMode.RIPPLE_ANIMATION ||
                                type == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS) &&
                        (crewDescriptor == null || descriptor.state == crewDescriptor.state) &&
                        isSameLocation(descriptor, crewDescriptor)
                    ) {
                        continue
                    }
                }
                -100 -> {
                    // A -100 object is queued when its location changed, or when on the main crew
                    // screen the marker tags differ or are missing. Outside the ordered, ripple
                    // and departure-with-crews modes it is queued even when unchanged.
                    if (isSameLocation(descriptor, crewDescriptor)) {
                        val type = markersDisplayingType
                        if (type == MapMode.MAIN_SCREEN_CREWS) {
                            val gid1 = getMarkerTag(crewDescriptor)
                            val gid2 = getMarkerTag(descriptor)
                            if (gid1 == null || gid2 == null || gid1 != gid2) {
                                toRemove.add(descriptor)
                            }
                        } else if (type != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                            type != MapMode.RIPPLE_ANIMATION &&
                            type != MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                            type != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                            !isSameLocation(descriptor, crewDescriptor)
                        ) {
                            toRemove.add(descriptor)
                        }
                    } else {
                        toRemove.add(descriptor)
                    }
                    // keep only skips the unconditional queueing at the end of the loop. An object
                    // already queued above is still removed. On the main screen it is kept while
                    // the crew descriptor exists with an unchanged route; elsewhere it is kept
                    // except in the arrival and pre-screen modes.
                    val currentType = markersDisplayingType
                    val keep = if (currentType == MapMode.MAIN_SCREEN_CREWS) {
                        crewDescriptor != null && !getCrewRouteChanged(crewDescriptor)
                    } else {
                        currentType != MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS && currentType != MapMode.PRE_SCREEN_CREWS
                    }
                    if (keep) continue
                }
                -103 -> {
                    // Stations stay only on the main crew screen, and only while a -103 descriptor
                    // in the new list has the same rounded position.
                    if (markersDisplayingType == MapMode.MAIN_SCREEN_CREWS &&
                        isSameLocation(descriptor, findStationDescriptor(descriptor, crews))
                    ) {
                        continue
                    }
                }
                -102 -> {
                    // Static markers stay while the list still contains them, either with no
                    // matching descriptor by id or with an equal position. Once they are missing
                    // from the list, they are removed.
                    if (containsMarker(crews, descriptor)) {
                        if (crewDescriptor == null) continue
                        if (descriptor.position == crewDescriptor.position) continue
                    }
                }
                -105 -> {
                    // Dated markers stay while no refresh is requested and their date range still
                    // covers now. A pending refresh is used up here, so the flag is cleared by the
                    // first -105 entry that reaches this branch.
                    if (!DatedMarkerState.getInstance().isRefreshRequested() &&
                        isWithinDateRange(descriptor.startDate, descriptor.endDate)
                    ) {
                        continue
                    }
                    DatedMarkerState.getInstance().setRefreshRequested(false)
                }
                else -> continue
            }
            toRemove.add(descriptor)
        }

        if (toRemove.isNotEmpty()) {
            removeMapObjects(toRemove)
        }
    }

    /**
     * Returns the first -103 descriptor in crews whose position equals the given one after
     * rounding to five decimals, which is about a metre of latitude. It returns null if there is
     * none, or if either position is null.
     */
    private fun findStationDescriptor(
        descriptor: MapObjectDescriptor?,
        crews: List<MapObjectDescriptor?>?
    ): MapObjectDescriptor? {
        if (descriptor != null && crews != null && crews.isNotEmpty()) {
            for (candidate in crews) {
                if (candidate == null) continue
                if (candidate.id != -103 || descriptor.position == null || candidate.position == null) continue
                val position = roundLatLng(descriptor.position)
                val candidatePosition = roundLatLng(candidate.position)
                if (position != null && candidatePosition != null && position == candidatePosition) {
                    return candidate
                }
            }
        }
        return null
    }

    /**
     * Removes crew markers that are no longer in the list or whose state no longer matches the new
     * descriptor. A null or empty list clears the whole map.
     */
    private fun syncMarkers(crews: List<MapObjectDescriptor>?) {
        if (crews == null || crews.isEmpty()) {
            clearAllMarkers()
            return
        }

        val markersToRemove = ArrayList<Marker>()

        for ((marker, crewDescriptor) in markerDescriptors) {
            // Negative ids are service objects, which syncMapObjects handles.
            if (crewDescriptor.id < 0) {
                continue
            }

            if (!containsMarker(crews, crewDescriptor) ||
                !isMarkerSynced(marker, findMarkerByTag(crewDescriptor.id, crews), crewDescriptor)) {
                markersToRemove.add(marker)
            }
        }

        if (markersToRemove.isNotEmpty()) {
            removeMarkers(markersToRemove)
        }
    }

    /**
     * Tells whether a shown crew marker can stay for the new descriptor. Any null argument, or a
     * change of the static flag in either direction, means it cannot.
     */
    private fun isMarkerSynced(crewMarker: Marker?, otherMarker: MapObjectDescriptor?, newMarker: MapObjectDescriptor?): Boolean {
        if (crewMarker == null || otherMarker == null || newMarker == null) {
            return false
        }

        if (otherMarker.isStatic && !newMarker.isStatic) {
            return false
        }

        if (!otherMarker.isStatic && newMarker.isStatic) {
            return false
        }

        // For dynamic markers, the marker's current map position and the new position are compared
        // after rounding to five decimals. For example, 55.7512341 and 55.7512349 both become
        // 55.75123 and match. A missing position, or one with a 0.0 coordinate, does not match.
        // Non-dynamic markers always match.
        if (otherMarker.isDynamic) {
            val crewMarkerLatLng = LatLng(
                NumberUtils.round(crewMarker.position.latitude.value, 5),
                NumberUtils.round(crewMarker.position.longitude.value, 5)
            )

            if (otherMarker.position != null &&
                otherMarker.position!!.latitude != 0.0 &&
                otherMarker.position!!.longitude != 0.0) {

                val latLng = LatLng(
                    NumberUtils.round(otherMarker.position!!.latitude, 5),
                    NumberUtils.round(otherMarker.position!!.longitude, 5)
                )

                return latLng == crewMarkerLatLng
            } else {
                return false
            }
        } else {
            return true
        }
    }

    /**
     * Only valid markers are removed from the map and from markerDescriptors. Invalid ones stay in
     * the map, and findMarkerFor skips them.
     */
    private fun removeMarkers(markersToRemove: List<Marker>) {
        if (markersToRemove.isNotEmpty()) {
            for (marker in markersToRemove) {
                if (marker.isValid) {
                    objectManager?.removeObject(marker)
                    markerDescriptors.remove(marker)
                    logDebug("removed crew")
                }
            }
        }
    }

    fun logDebug(message: String?) {
        if (!message.isNullOrEmpty()) {
            ErrorLogger.getInstance().debug(AllaLinMapView::class.java, message)
        }
    }

    /**
     * Looks up by id, not by descriptor equality, and returns the object of the first entry with
     * that id.
     */
    private fun findMapObjectFor(descriptor: MapObjectDescriptor): SimpleMapObject? {
        for (descriptor1 in mapObjects.keys) {
            if (descriptor1.id == descriptor.id) {
                return mapObjects[descriptor1]
            }
        }
        return null
    }

    /**
     * Rounds both coordinates to five decimals. A null input is returned as null.
     */
    private fun roundLatLng(latLng: LatLng?): LatLng? {
        if (latLng != null) {
            return LatLng(NumberUtils.round(latLng.latitude, 5), NumberUtils.round(latLng.longitude, 5))
        }
        return latLng
    }

    /**
     * Updates or creates the marker for one crew. Only enabled crews with markerData and a
     * non-negative id are handled.
     */
    private fun updateCrewMarker(crew: MapObjectDescriptor?) {
        if (crew == null || crew.markerData == null || !crew.isEnabled) return
        if (crew.id < 0) return
        val marker = findMarkerFor(crew)
        if (marker != null) {
            logDebug("retrieved $crew")
            // The current or selected crew is fully opaque and every other crew is drawn at 35%
            // opacity.
            marker.setIconOpacity(
                if (isCurrentCrewMarker(crew) || crew.isSelected) {
                    Opacity(1.0f)
                } else {
                    Opacity(0.35f)
                }
            )
            // Crews with a non-zero id take the new positions queue and continue their movement
            // animation. Id 0 is placed directly without animation.
            if (crew.id != 0) {
                updateMarkerDescriptor(marker, crew)
                animateMarkerAlongRoute(marker)
            } else {
                setMarkerPositionSafe(marker, GeoPointWithElevation(
                    Arcdegree(crew.position!!.latitude),
                    Arcdegree(crew.position!!.longitude)
                ))
            }
        } else if (crew.markerData != null && crew.isEnabled) {
            // No valid marker with this id exists yet, so a marker is built from the crew's view
            // at the next crew zIndex.
            val iconView = createMarkerView(crew, shouldUseZoomForRoute(crew))
            if (iconView != null) {
                val bitmap = BitmapUtils.createBitmap(iconView)
                val image = imageFromBitmap(mapContext, bitmap)
                val geoPoint = GeoPointWithElevation(
                    Arcdegree(crew.position!!.latitude),
                    Arcdegree(crew.position!!.longitude)
                )
                val options = MarkerOptions(
                    position = geoPoint,
                    icon = image,
                    anchor = Anchor(0.5f, 0.5f),
                    zIndex = ZIndex(getCrewZIndex()),
                    userData = crew
                )
                val simpleMarker = Marker(options)
                simpleMarker.setIconOpacity(
                    if (isCurrentCrewMarker(crew) || crew.isSelected) {
                        Opacity(1.0f)
                    } else {
                        Opacity(0.35f)
                    }
                )
                // scheduleMarkerAnimation delivers its callback later, through the main thread
                // scheduler. When called on the main thread, the putMarkerDescriptor on the next
                // line has already run by then, which animateMarkerAlongRoute needs to find the
                // descriptor.
                putMapObject(crew, simpleMarker)
                logDebug("added $crew")
                scheduleMarkerAnimation(simpleMarker, 0)
                putMarkerDescriptor(simpleMarker, crew)
                objectManager?.addObject(simpleMarker)
            }
        }
    }

    /**
     * Returns the first valid marker whose descriptor has the same id, or null.
     */
    private fun findMarkerFor(descriptor: MapObjectDescriptor): Marker? {
        for ((marker, descriptor1) in markerDescriptors) {
            if (descriptor1.id == descriptor.id && marker.isValid) {
                return marker
            }
        }
        return null
    }

    /**
     * Waits on the io scheduler, then starts the next movement on the main thread. Errors are
     * logged. The subscription is not stored, so it cannot be cancelled.
     */
    private fun scheduleMarkerAnimation(marker: Marker?, delay: Long) {
        if (marker != null) {
            Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { animateMarkerAlongRoute(marker) },
                    { throwable -> logError(throwable) }
                )
        }
    }

    /**
     * Copies the new position and queue into the stored descriptor only when the queue is a
     * different object. The check uses !==, so a queue that was changed in place does not count as
     * different.
     */
    private fun updateMarkerDescriptor(marker: Marker?, descriptor: MapObjectDescriptor?) {
        if (marker != null && marker.isValid) {
            if (descriptor != null && descriptor.isEnabled) {
                val descriptor1 = markerDescriptors[marker]
                if (descriptor1 != null && descriptor1.positions !== descriptor.positions) {
                    descriptor1.position = descriptor.position
                    descriptor1.positions = descriptor.positions
                }
            }
        }
    }

    /**
     * Moves a crew marker from its current key point toward the next one. When a segment ends,
     * onMarkerAnimationEnd calls this again, so the marker keeps walking through the queue until
     * pollNextKeyPoint returns null or the next point is not moving.
     */
    fun animateMarkerAlongRoute(marker: Marker) {
        val startPoint = pollNextKeyPoint(marker) ?: return
        val descriptor = markerDescriptors[marker] ?: return
        val queue = descriptor.positions
        if (queue.isEmpty()) return

        val peek = queue.peek()
        if (peek != null && peek.isMoving) {
            // The icon is turned to face the next point.
            var bearing = startPoint.bearingTo(peek)
            // -1 means bearingTo gave no value, and the bearing is then computed with MapUtils.
            if (bearing == -1f) {
                bearing = MapUtils().computeBearing(startPoint.latLng, peek.latLng)
            }

            val defaultIcon = CrewType.getMarkerImage(
                descriptor.getMarkerIconId(MapMarkerDescriptorBuilder.getSelectedCrewMapIconId())
            )
            // The crew's icon is rotated by the bearing. The current crew also gets the selection
            // bitmap drawn over it.
            var bitmap = BitmapUtils.rotate(defaultIcon, bearing)
            if (isCurrentCrewMarker(descriptor)) {
                val selection = getSelectionBitmap()
                if (selection != null) {
                    bitmap = BitmapUtils.overlay(bitmap, selection)
                }
            }
            if (bitmap != null) {
                marker.icon = imageFromBitmap(mapContext, bitmap)
            }

            // A duration of 0 falls back to the point's fallbackDuration.
            val movementDuration = if (startPoint.duration != 0L) startPoint.duration else startPoint.fallbackDuration

            val animator = ValueAnimator.ofObject(MapUtils.LatLngEvaluator(), startPoint.latLng, peek.latLng)
            // When the next point counts as already reached, it is dropped from the queue and the
            // marker stays still for the segment's duration before the next step. No animator is
            // started. The animator built above is not used in this case.
            if (startPoint.isReachedBy(peek)) {
                queue.poll()
                scheduleMarkerAnimation(marker, movementDuration)
                if (descriptor.id == 1) {
                    val log2 = String.format(Locale.US, "static1 %1\$s in %2\$d ms", startPoint.latLng.toString(), movementDuration)
                    logDebug(log2)
                }
                return
            } else if (descriptor.id == 1) {
                val log2 = String.format(Locale.US,
                    "dynamic %1\$s -> %2\$s in %3\$d ms %4\$d point in queue",
                    startPoint.latLng.toString(),
                    peek.latLng.toString(),
                    movementDuration,
                    queue.size
                )
                logDebug(log2)
            }

            animator.duration = movementDuration
            animator.interpolator = linearInterpolator
            // On each frame, the update listener writes the interpolated position into the marker
            // and the key point. The end listener then takes the marker on to the next point.
            animator.addUpdateListener(createMarkerUpdateListener(marker, startPoint, descriptor))
            animator.addListener(createMarkerAnimationListener(marker, startPoint, peek, movementDuration, animator, descriptor, queue))
            // Kept in animators while running; onMarkerAnimationEnd removes it.
            animators.add(animator)
            animator.start()
        }
    }

    /**
     * Linear scan for the entry whose value is this polyline. If nothing matches, nothing changes.
     */
    private fun removeRouteObject(mapObject: SimpleMapObject) {
        var foundKey: MapObjectDescriptor? = null
        for ((key, value) in routeObjects) {
            if (value == mapObject) {
                foundKey = key
                break
            }
        }

        if (foundKey != null) {
            routeObjects.remove(foundKey)
        }
    }

    /**
     * The position changes only for a valid marker and only when both coordinates are above zero.
     * A point with a zero or negative coordinate leaves the marker where it was.
     */
    private fun setMarkerPositionSafe(marker: Marker, geoPoint: GeoPointWithElevation) {
        if (marker.isValid) {
            if (geoPoint.latitude.value > 0 && geoPoint.longitude.value > 0) {
                marker.setPosition(geoPoint)
            }
        }
    }

    /**
     * Logs at start and, at the end, finishes the segment and starts the next.
     */
    private fun createMarkerAnimationListener(
        marker: Marker,
        startPoint: AnimatedPosition,
        endPoint: AnimatedPosition,
        duration: Long,
        animator: ValueAnimator,
        descriptor: MapObjectDescriptor,
        queue: Queue<AnimatedPosition>
    ): Animator.AnimatorListener {
        return object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                onMarkerAnimationStart(duration, descriptor)
            }

            override fun onAnimationEnd(animation: Animator) {
                onMarkerAnimationEnd(animator, marker, endPoint)
            }
        }
    }

    /**
     * Keeps the first polyline stored per route descriptor.
     */
    private fun putRouteObject(route: MapObjectDescriptor, mapObject: SimpleMapObject) {
        if (!routeObjects.containsKey(route)) {
            routeObjects[route] = mapObject
        }
    }

    private fun onMarkerAnimationStart(movementDuration: Long, descriptor: MapObjectDescriptor) {
        if (descriptor.id == 1) {
            logDebug("delay " + (movementDuration.toDouble() / 1000.0))
        }
    }

    /**
     * Removes each route polyline whose source data changed, so that the next route descriptors in
     * showMarkers can draw it again. Each block clears both the polyline field and the stored
     * Route, because the show methods draw only while both are null.
     */
    private fun updateRoutes() {
        if (mapView == null) return
        val orderManager = OrderManager.getInstance()
        val currentOrder = orderManager.getCurrentOrder()
        // With no current order, the departure line is compared with the preliminary route points.
        val route = if (currentOrder != null) currentOrder.getDepartureRoute() else orderManager.getPreliminaryRoutePoints()
        val isOrderFree = currentOrder != null && currentOrder.isAvailable()

        val departure = departureRoute
        // The departure line is removed when the route is empty or changed, when the order is
        // available, or when crew updates are allowed.
        if (routePolyline != null && departure != null &&
            (route.isNullOrEmpty() || orderManager.isRouteChanged(departure.points, route) ||
                    isOrderFree || isCrewsUpdateAllowed())) {
            objectManager?.removeObject(routePolyline!!)
            departureRoute = null
            removeRouteObject(routePolyline!!)
            routePolyline = null
        }

        val allOrderPoints = currentOrder?.getRoutePoints(false)
        val isVisible = currentOrder != null && currentOrder.isCrewsAllowed()
        val arrival = arrivalRoute
        // The arrival line is removed when the order has no route points, when crews are allowed
        // for it, or when its points changed.
        if (arrival != null && secondaryRoutePolyline != null &&
            (allOrderPoints.isNullOrEmpty() || isVisible || orderManager.isRouteChanged(arrival.points, allOrderPoints))) {
            objectManager?.removeObject(secondaryRoutePolyline!!)
            removeRouteObject(secondaryRoutePolyline!!)
            arrivalRoute = null
            secondaryRoutePolyline = null
        }

        val stopPoints = currentOrder?.getRoutePoints()
        val stops = stopsRoute
        // The stops line is removed when the order has no stop points or they changed.
        if (stops != null &&
            thirdRoutePolyline != null &&
            (stopPoints.isNullOrEmpty() || orderManager.isRouteChanged(stops.points, stopPoints))) {
            objectManager?.removeObject(thirdRoutePolyline!!)
            removeRouteObject(thirdRoutePolyline!!)
            stopsRoute = null
            thirdRoutePolyline = null
        }

        // Without order editing, the animated track is removed completely. Otherwise it is removed
        // only when the balanced route differs from the order's route.
        if (!OrderManager.getInstance().canEditOrder()) {
            removeAnimPolylines()
            cancelTrackTimer()
            removeRouteLine()
        } else {
            val balanced = balancedRoute
            if (balanced != null &&
                orderManager.isRouteChanged(balanced.points, getRouteForOrder(currentOrder))) {
                removeRouteLine()
                removeAnimPolylines()
                cancelTrackTimer()
                balancedRoute = null
            }
        }
    }

    /**
     * Draws the departure route at zIndex 2, at most once until updateRoutes clears it. It needs
     * at least two points and shouldShowRoute to agree. The Route is stored so that updateRoutes
     * can compare it with the order later.
     */
    private fun showRoutePolyline(route: Route?) {
        if (mapView != null && routePolyline == null && departureRoute == null &&
            route != null && shouldShowRoute()) {

            if (route.points != null && route.points.size > 1) {
                val geoPoints = ArrayList<GeoPoint>()
                if (route.points != null) {
                    for (point in route.points) {
                        geoPoints.add(GeoPoint(point.latitude, point.longitude))
                    }
                }

                routePolyline = Polyline(
                    PolylineOptions(
                        points = geoPoints,
                    )
                )

                routePolyline!!.color = Color(route.color)
                routePolyline!!.width = LogicalPixel(route.strokeWidth)
                routePolyline!!.zIndex = ZIndex(2)

                objectManager?.addObject(routePolyline!!)

                putRouteObject(route, routePolyline!!)

                departureRoute = route
            }
        }
    }

    /**
     * Draws the arrival route at zIndex 3, above the other route lines, under the same
     * at-most-once rule.
     */
    private fun showSecondaryRoute(route: Route?) {
        if (mapView != null && secondaryRoutePolyline == null && arrivalRoute == null && route != null) {
            if (route.points != null && route.points.size > 1) {
                val geoPoints = ArrayList<GeoPoint>()
                if (route.points != null) {
                    for (point in route.points) {
                        geoPoints.add(GeoPoint(point.latitude, point.longitude))
                    }
                }
                secondaryRoutePolyline = Polyline(
                    PolylineOptions(points = geoPoints)
                )

                secondaryRoutePolyline!!.color = Color(route.color)
                secondaryRoutePolyline!!.width = LogicalPixel(route.strokeWidth)
                secondaryRoutePolyline!!.zIndex = ZIndex(3)

                objectManager?.addObject(secondaryRoutePolyline!!)

                putRouteObject(route, secondaryRoutePolyline!!)

                arrivalRoute = route
            }
        }
    }

    /**
     * Draws the stops route at zIndex 2, under the same at-most-once rule.
     */
    private fun showThirdRoute(route: Route?) {
        if (mapView != null && thirdRoutePolyline == null && stopsRoute == null && route != null) {
            if (route.points != null && route.points.size > 1) {
                val geoPoints = ArrayList<GeoPoint>()
                if (route.points != null) {
                    for (point in route.points) {
                        geoPoints.add(GeoPoint(point.latitude, point.longitude))
                    }
                }

                thirdRoutePolyline = Polyline(
                    PolylineOptions(
                        points = geoPoints,
                    )
                )

                thirdRoutePolyline!!.color = Color(route.color)
                thirdRoutePolyline!!.width = LogicalPixel(route.strokeWidth)
                thirdRoutePolyline!!.zIndex = ZIndex(2)

                objectManager?.addObject(thirdRoutePolyline!!)

                putRouteObject(route, thirdRoutePolyline!!)

                stopsRoute = route
            }
        }
    }

    /**
     * Asks the map which objects are drawn within 5 px of the tap. The answer arrives
     * asynchronously.
     */
    private fun handleTapOnMarker(event: MotionEvent) {
        val screenPoint = ScreenPoint(event.x, event.y)

        map?.getRenderedObjects(screenPoint, ScreenDistance(5.0f))?.onResult { renderedObjectsList ->
            // The marker with the highest zIndex under the tap wins
            var topMarker: MapObject? = null
            // Starting at 0 with >= means a marker at zIndex 0 can still win. On equal zIndex, the
            // one later in the result list wins.
            var maxZIndex = 0

            for (renderedObject in renderedObjectsList) {
                val item = renderedObject.item.item
                if (item is Marker) {
                    if (item.zIndex.value >= maxZIndex) {
                        maxZIndex = item.zIndex.value
                        topMarker = item
                    }
                }
            }

            // Only markers whose userData is a descriptor are emitted. Static markers set no
            // userData, so tapping them does nothing.
            if (topMarker != null) {
                val userData = topMarker!!.userData
                if (userData != null) {
                    if (userData is MapObjectDescriptor) {
                        (markerSubject as PublishSubject<MapObjectDescriptor>).onNext(userData)
                    }
                }
            }
        }
    }

    /**
     * Drops the finished animator, places the marker exactly on the segment's end point and starts
     * the next segment.
     */
    private fun onMarkerAnimationEnd(
        animator: ValueAnimator,
        marker: Marker,
        nextKeyPoint: AnimatedPosition
    ) {
        animators.remove(animator)
        setMarkerPositionSafe(marker, GeoPointWithElevation(
            Arcdegree(nextKeyPoint.latLng.latitude),
            Arcdegree(nextKeyPoint.latLng.longitude)
        ))
        animateMarkerAlongRoute(marker)
    }

    private fun createMarkerUpdateListener(
        marker: Marker,
        animatedPosition: AnimatedPosition?,
        descriptor: MapObjectDescriptor?
    ): ValueAnimator.AnimatorUpdateListener {
        return object : ValueAnimator.AnimatorUpdateListener {
            /**
             * <p>
             * Notifies the occurrence of another frame of the animation.
             *
             * @param animation The animation which was repeated.
             */
            override fun onAnimationUpdate(animation: ValueAnimator) {
                onMarkerAnimationUpdate(currentKeyPoint = animatedPosition,
                    currentDescriptor = descriptor,
                    marker = marker,
                    animation = animation)

            }
        }
    }

    /**
     * Returns the point the next segment starts from. An interrupted segment is resumed from
     * descriptor.currentPosition if it is still moving; otherwise the head of the queue is taken.
     * It returns null for invalid markers, negative ids, or a queue with one point or fewer,
     * because a segment needs a following point.
     */
    private fun pollNextKeyPoint(marker: Marker?): AnimatedPosition? {
        if (marker != null && marker.isValid) {
            val descriptor = markerDescriptors[marker] ?: return null
            if (descriptor.id != null && descriptor.id >= 0) {
                val keyPoints = descriptor.positions
                if (keyPoints.size <= 1) {
                    return null
                }

                val currentPoint = descriptor.currentPosition
                if (currentPoint != null && currentPoint.isMoving) {
                    return currentPoint
                }
                return keyPoints.poll()
            }
        }
        return null
    }

    private fun onMarkerAnimationUpdate(
        currentKeyPoint: AnimatedPosition?,
        currentDescriptor: MapObjectDescriptor?,
        marker: Marker,
        animation: ValueAnimator
    ) {
        // The value is a LatLng produced by MapUtils.LatLngEvaluator. Any other type is ignored.
        val animatedValue = animation.animatedValue
        if (animatedValue is LatLng) {
            currentKeyPoint?.updatePosition(animatedValue)
            // Storing the moving key point lets pollNextKeyPoint resume from it if the animation
            // chain restarts.
            currentDescriptor?.currentPosition = currentKeyPoint
            updateCrewPosition(animatedValue.latitude, animatedValue.longitude)
            setMarkerPositionSafe(marker, GeoPointWithElevation(
                Arcdegree(animatedValue.latitude),
                Arcdegree(animatedValue.longitude)
            ))
        }
    }

    /**
     * Animates center and zoom over 2 s and stores the zoom in mapScale. When the move finishes,
     * it clears isMapMoving, sets isFirstDraw again and calls moveCameraToPosition, which applies
     * the pin correction with a further 500 ms move.
     */
    fun animateCameraTo(position: MapPoint, zoom: Float) {
        if (map != null) {
            val geoPoint = GeoPoint(Arcdegree(position.latitude), Arcdegree(position.longitude))
            val newZoom = Zoom(zoom)
            val cameraPosition = CameraPosition(geoPoint, newZoom)
            mapScale = zoom

            map!!.camera.move(
                cameraPosition,
                Duration.ofMilliseconds(2000),
                CameraAnimationType.LINEAR
            ).onResult {
                isMapMoving = false
                isFirstDraw = true
                moveCameraToPosition(position, true)
            }
        }
    }

    /**
     * The circle starts with radius 0, the track colour as fill and no stroke.
     */
    private fun createCircleOptions(center: GeoPoint): CircleOptions {
        return CircleOptions(center, Meter(0f), Color(trackColor), LogicalPixel(0f))
    }

    /**
     * Animates to the fitted route position. If the move crosses zoom 14, the markers are rebuilt
     * so that icons can change to or from the zoomed variant. A NativeException from the SDK is
     * logged rather than thrown.
     */
    private fun moveCameraSmooth(position: CameraPosition) {
        try {
            // Remember the zoom before the move to detect crossing the threshold
            initialZoom = map!!.camera.position.zoom.value

            map?.camera?.move(
                position,
                Duration.ofMilliseconds(500),
                CameraAnimationType.LINEAR
            )?.onResult {
                isFirstDraw = true
                if (crossesZoomThreshold(map!!.camera.position.zoom.value)) {
                    isFirstUpdate = true
                    updateByMarkersType()
                }
            }
        } catch (e: NativeException) {
            ErrorLogger.getInstance().logError(e)
        }
    }

    /**
     * Drops the circle from the list in every case, and from the map only if it is still valid.
     */
    private fun removeCircle(circle: Circle) {
        circles.remove(circle)
        if (circle.isValid) {
            objectManager?.removeObject(circle)
        }
    }

    /**
     * Stops the track animation. Setting isInitialized allows applyRouteUpdate to start a new
     * animated track.
     */
    private fun cancelTrackTimer() {
        trackTimer?.dispose()
        trackTimer = null
        isInitialized = true
    }

    /**
     * Removes the background line of the animated track and its routeObjects entry.
     */
    private fun removeRouteLine() {
        val polyline = animTrackPolyline
        if (polyline != null) {
            objectManager?.removeObject(polyline)
            removeRouteObject(animTrackPolyline!!)
            animTrackPolyline = null
        }
    }

    /**
     * Removes every animated track piece still valid on the map and clears the list.
     */
    private fun removeAnimPolylines() {
        for (mapObject in animPolylines) {
            if (mapObject.isValid) {
                objectManager?.removeObject(mapObject)
            }
        }
        animPolylines.clear()
    }

    /**
     * Sends the current camera center, or with correction the point under the pin, to
     * pinPositionSubject. It sends only when geocoding is allowed and the camera center lies in
     * the service area. The time of the send is stored in lastTouchTime and on the point.
     */
    private fun reportCameraPosition() {
        if (map != null) {
            val mapGeoPosition = MapPoint()
            map?.let {
                mapGeoPosition.latitude = it.camera.position.point.latitude.value
                mapGeoPosition.longitude = it.camera.position.point.longitude.value
            }

            if (shouldUseCoordinatesCorrection) {
                // reverse = true adds the offset, so the point under the pin is computed from the
                // camera center.
                val geoPositionPin = computePinOffsetPoint(mapGeoPosition, map!!.camera.position.zoom.value.toDouble(), true)

                if (!isGeocodingAllowed()) {
                    return
                }

                val latLng = LatLng(mapGeoPosition.latitude, mapGeoPosition.longitude)

                if (AddressService.getInstance().isInServiceArea(latLng)) {
                    lastTouchTime = System.currentTimeMillis()
                    geoPositionPin.lastTouchTime = lastTouchTime
                    pinPositionSubject.onNext(geoPositionPin)
                }
            } else {
                if (!isGeocodingAllowed()) {
                    return
                }

                val latLng = LatLng(mapGeoPosition.latitude, mapGeoPosition.longitude)

                if (AddressService.getInstance().isInServiceArea(latLng)) {
                    lastTouchTime = System.currentTimeMillis()
                    mapGeoPosition.lastTouchTime = lastTouchTime
                    pinPositionSubject.onNext(mapGeoPosition)
                }
            }
        }
    }

    /**
     * Returns the next crew zIndex, starting at 8 on the first call, which keeps crews above all
     * other layers (at most 6). If counter + 7 reaches Int.MAX_VALUE, the counter is reset and 7
     * is returned, after which numbering continues from 8.
     */
    fun getCrewZIndex(): Int {
        val candidate = ++crewZIndexCounter + 7
        if (candidate < Int.MAX_VALUE) {
            return candidate
        }
        crewZIndexCounter = 0
        return crewZIndexCounter + 7
    }

    /**
     * Draws the balanced route piece by piece on a timer, then wipes the pieces and starts over.
     * isInitialized is cleared so applyRouteUpdate does not restart it meanwhile.
     */
    private fun showAnimTrack(route: Route?) {
        val points = getBalancedRoute(route)
        if (route != null && points != null && points.size > 1 && mapView != null) {
            isInitialized = false
            val length = points.size
            // Long routes are cut into about 100 pieces. For example, 250 points give step 2, and
            // 80 points give step 1.
            val step = if (length > 100) max(1, length / 100) else 1

            val polyLinesCount = length * step
            val poliLines = arrayOfNulls<PolylineOptions>(polyLinesCount)

            for (from in 0 until length step step) {
                // Each piece covers points from to from + step, so neighbouring pieces share an
                // end point. copyOfRange pads with null past the end of the array, and those nulls
                // are skipped below.
                val subList = Arrays.copyOfRange(points, from, from + step + 1)
                if (subList.isNotEmpty()) {
                    val passedTrackPoints = ArrayList<GeoPoint>()

                    for (point in subList) {
                        if (point != null) {
                            passedTrackPoints.add(GeoPoint(point.latitude, point.longitude))
                        }
                    }

                    // Pieces are stored at their start index. With step 2, only even indices are
                    // filled and odd ones stay null.
                    poliLines[from] = PolylineOptions(
                        points = passedTrackPoints,
                        width = LogicalPixel(route.strokeWidth),
                        color = Color(route.color),
                        zIndex = ZIndex(2))
                }
            }

            if (polyLinesCount != 0) {
                // Draws the track piece by piece, then restarts it once it is complete
                val period = computeAnimationDuration(points.size)
                // Emits ticks 1 through length, and each tick draws piece length - tick, so the
                // track is drawn from the last point back to the first. With step above 1, ticks
                // that land on null entries draw nothing. If the main thread falls behind,
                // onBackpressureLatest drops older ticks.
                trackTimer = Flowable.interval(period.toLong(), TimeUnit.MILLISECONDS)
                    .take(length.toLong())
                    .map { tick -> tick + 1 }
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { tick -> addAnimPolyline(length, poliLines, this, tick) }
                    .filter { tick -> tick >= length }
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        balancedRoute = route
                        removeAnimPolylines()
                        val trackPoints = getBalancedRoute(route)
                        if (trackPoints == null || trackPoints.isEmpty()) {
                            setBalancedTrack(route)
                        }
                        showAnimTrack(route)
                    }
                    .subscribe(
                        { },
                        { throwable -> ErrorLogger.getInstance().logError(throwable) }
                    )
            }
        }
    }

    /**
     * Reports a change when no object with this id exists yet, when the stored position differs,
     * or when both marker tags are present and differ. A missing tag stops the check without
     * reporting a change.
     */
    private fun getCrewRouteChanged(crew: MapObjectDescriptor): Boolean {
        if (findMapObjectFor(crew) == null) {
            return true
        }

        for (descriptor1 in mapObjects.keys) {
            if (descriptor1.id != crew.id) {
                continue
            }
            if (descriptor1.position != crew.position) {
                return true
            }

            val gid1 = getMarkerTag(descriptor1)
            val gid2 = getMarkerTag(crew)
            if (gid1 == null || gid2 == null) {
                break
            }
            if (gid1 != gid2) {
                return true
            }
        }
        return false
    }

    /**
     * Draws piece totalLineCount - tickCount. For example, length 100 and tick 1 give index 99,
     * and tick 100 gives index 0. Null pieces and pieces with fewer than two points are skipped.
     */
    private fun addAnimPolyline(
        totalLineCount: Int,
        poliLines: Array<PolylineOptions?>,
        mapView: AllaLinMapView,
        tickCount: Long
    ) {
        val poliLine = poliLines[totalLineCount - tickCount.toInt()]
        if (poliLine != null && poliLine.points.size >= 2) {
            val simpleMapObject = Polyline(poliLine)
            mapView.objectManager?.addObject(simpleMapObject)
            mapView.animPolylines.add(simpleMapObject)
        }
    }

    /**
     * Draws the whole balanced route once in getAnimTrackBackgroundColor, as the line the animated
     * pieces are added over. It is drawn only while the field is null.
     */
    private fun showAnimTrackPolyline(route: Route?) {
        if (mapView != null && animTrackPolyline == null && route != null) {
            val points = getBalancedRoute(route)
            if (points != null && points.size > 1) {
                val geoPoints = ArrayList<GeoPoint>()
                for (point in points) {
                    geoPoints.add(GeoPoint(point.latitude, point.longitude))
                }

                animTrackPolyline = Polyline(
                    PolylineOptions(
                        points = geoPoints,
                    )
                )

                animTrackPolyline!!.color = Color(getAnimTrackBackgroundColor())

                animTrackPolyline!!.width = LogicalPixel(route.strokeWidth)
                animTrackPolyline!!.zIndex = ZIndex(2)

                objectManager?.addObject(animTrackPolyline!!)

                putRouteObject(route, animTrackPolyline!!)
            }
        }
    }

    private fun needsMarkerUpdate(descriptor: MapObjectDescriptor): Boolean = isMarkerPositionChanged(descriptor)

    private fun needsPinMarkerUpdate(descriptor: MapObjectDescriptor): Boolean = isMarkerPositionChanged(descriptor)

    /**
     * Returns true when no object with this id exists yet, or when the first stored entry with
     * this id differs after rounding to five decimals.
     */
    private fun isMarkerPositionChanged(iconMarker: MapObjectDescriptor): Boolean {
        if (findMapObjectFor(iconMarker) == null) {
            return true
        }

        for (descriptor1 in mapObjects.keys) {
            if (descriptor1.id == iconMarker.id) {
                return roundLatLng(descriptor1.position) !=
                        roundLatLng(iconMarker.position)
            }
        }

        return false
    }

    /**
     * No position means no marker. Otherwise a marker is needed unless some stored -103 entry sits
     * at the same rounded position.
     */
    private fun isStationMarkerNeeded(station: MapObjectDescriptor): Boolean {
        if (station.position == null) {
            return false
        }
        if (findMapObjectFor(station) == null) {
            return true
        }

        for (descriptor1 in mapObjects.keys) {
            if (descriptor1.id != -103 || station.position == null || descriptor1.position == null) {
                continue
            }
            val position = roundLatLng(station.position)
            val existingPosition = roundLatLng(descriptor1.position)
            if (existingPosition != null && position != null && existingPosition == position) {
                return false
            }
        }
        return true
    }

    private fun logError(throwable: Throwable) {
        ErrorLogger.getInstance().logError(throwable)
    }

    /**
     * True only when the zoom moves strictly across 14 between the start and end of a move. For
     * example, 13.5 to 14.2 counts, but 13.5 to 14.0 or 14.0 to 15.0 does not.
     */
    private fun crossesZoomThreshold(zoom: Float): Boolean {
        return initialZoom < 14.0f && zoom > 14.0f || initialZoom > 14.0f && zoom < 14.0f
    }

    /**
     * Places the camera without animation at the initial position, or keeps the current center if
     * there is none, at zoom mapScale. The pin correction applies except in ripple animation and
     * departure-with-crews modes. isFirstDraw stays false while this runs and is set again at the
     * end.
     */
    private fun updateOrderPolylines() {
        val map = map ?: return
        isFirstDraw = false
        val currentPosition = mapInitialPosition

        val geoPoint =
            if (currentPosition != null) {
                val type = markersDisplayingType
                if (shouldUseCoordinatesCorrection && type != MapMode.RIPPLE_ANIMATION &&
                    type != MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                    val zoom = map.camera.position.zoom.value.toDouble()
                    val corrected = computePinOffsetPoint(currentPosition, zoom, false)
                    GeoPoint(Arcdegree(corrected.latitude), Arcdegree(corrected.longitude))
                } else {
                    GeoPoint(currentPosition.latitude, currentPosition.longitude)
                }
            } else {
                map.camera.position.point
            }

        val position = CameraPosition(geoPoint, Zoom(mapScale))
        map.camera.setPosition(position)
        isFirstDraw = true
    }

    /**
     * True within 500 ms of the previous touch event.
     */
    private fun isRecentTouch(): Boolean = System.currentTimeMillis() - lastTouchTime2 < 500

    /**
     * The pin's top margin as a fraction of the view height, for CameraPositionPoint.
     */
    private fun getTopMarginRatio(): Float = getPinViewTopMarginPx().toFloat() / getSafeHeight()

    private fun getSafeHeight(): Int =
        if (height == 0) ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight() else height
}
