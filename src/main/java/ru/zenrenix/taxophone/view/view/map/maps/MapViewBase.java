/*
 * Keeps a map's camera, markers and routes in step with the app's order state, and turns pin
 * movements into geocoded addresses. Subclasses supply the map-provider calls, and this class
 * decides what those calls should show. refresh() first runs updateByMarkersType, which builds the
 * marker list for the current MapMode and hands it to showMarkers, and then updateOnFirstInitiate,
 * which frames the camera for the same mode through drawRoute or moveCameraToPosition. Pin
 * positions pushed into pinPositionSubject are debounced and geocoded, then written into the order
 * draft, a saved favourite or an order work copy, depending on displayType and
 * addressTypeToSelectByMoving. Shared flags such as initiatingState, isUpdateAllowed and
 * needToAnimateAfterGeocoding carry state between these paths, and setShouldUseGeocoding must be
 * called before initViews for the geocoding chain to exist.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import address.Address;
import address.Address2;
import address.Address2Point;
import address.AddressCoords;
import cities.City;
import crews.Crew;
import settings.AppSettings;
import crewtypes.CrewTypeManager;
import dates.DateFormatter;
import geocoder.GeocodingRequest;
import geocoder.GeocodingResult;
import search.AddressService;
import geo.GeoUtils;
import data.DataManager;
import logging.ErrorLogger;
import app.map.CrewMarkerFactory;
import app.map.IndexedLocation;
import addresslist.AddressKind;
import mapmodel.CrewListTab;
import geo.MapPoint;
import mapmodel.InitiatingState;
import mapdata.MapMode;
import geo.MapObjectDescriptor;
import mapdata.Route;
import location.LocationManager;
import markerview.MarkerView;
import app.order.OrderManager;
import preferences.AppPreferences;
import roadevent.RoadEvent;
import roadevents.RoadEventManager;
import app.sybera.SybeRaManager;
import app.trip.TripDetails;
import utils.DateUtils;
import helpers.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.TouchHandler;
import ru.zenrenix.taxophone.view.view.main_menu.AddressSuggestionsView;

public abstract class MapViewBase extends BaseView {
    /**
     * Decides where onGeocodedPosition stores a geocoded address: FAVORITE_ADDRESS sends it to the
     * saved-addresses provider and UPDATE_ORDER to the order work copy. CREATE_ORDER, like any
     * other value including null, sends it to the OrderManager draft. getPinViewTopMarginPx also
     * reads it to choose the pin margin.
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * One instance is shared by every map view, since a LinearInterpolator only maps its input
     * fraction to the same output.
     */
    protected static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    /**
     * Read once when the class is loaded, so TaxophoneApplication.instance() must already return
     * the running application at that moment. getDimension returns pixels as a float and the cast
     * drops the fraction, so for example 15.75 px becomes 15.
     */
    public static final int standardMapPadding = (int) TaxophoneApplication.instance()
            .getResources()
            .getDimension(R.dimen.standard_map_padding);
    /**
     * Follows the same load-time and truncation rules as standardMapPadding, but reads the
     * long_map_padding resource.
     */
    public static final int longMapPadding = (int) TaxophoneApplication.instance()
            .getResources()
            .getDimension(R.dimen.long_map_padding);

    /**
     * Set through setShouldUseGeocoding and read only in initViews, so changing it afterwards
     * neither builds nor removes the geocoding chain.
     */
    private boolean useGeocoding;
    /**
     * Built by setupGeocodingPipeline. It stays null while geocoding is off, which makes
     * subscribeToGeocoding do nothing.
     */
    private Observable<Address2> geocodingSource;
    /**
     * Kept as its own field so that subscribeToGeocoding can tell whether a live subscription
     * exists, and so cancelGeocoding can dispose only this one.
     */
    private Disposable geocodingSubscription;
    /**
     * Chooses which crew list getAvailableCrews reads, with null meaning NEAREST. Most marker
     * builders reset it to null before drawing.
     */
    private CrewListTab selectedListTab;
    /**
     * isGeocodingAllowed reports these two flags. applyGeocodedAddress clears both after every
     * result, moveToOrderAddress sets the current-position flag when it centres on the device, and
     * a stale result sets the map-position flag again.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected int bottomPadding;
    /**
     * isRouteSelected counts a route as selected only when firstHash is non-zero and equal to
     * secondHash.
     */
    protected int firstHash;
    protected int secondHash;
    protected Route departureRoute;
    protected Route arrivalRoute;
    protected Route stopsRoute;
    /**
     * getBalancedRoute prefers this route's balanced points, and setBalancedTrack balances a route
     * only while this field holds none.
     */
    protected Route balancedRoute;
    /**
     * The last centre computed by the framing methods. Several of them write it even when they
     * then skip drawing, so it can be null after the centre computation gives nothing.
     */
    protected LatLng centerPoint;
    private AddressSuggestionsView.FavoriteListener favoriteAddressEditListener;
    protected boolean mapVisible;
    /**
     * Every callback is guarded by a null check, so a view without a listener still geocodes and
     * frames but reports nothing.
     */
    protected MapListener listener;
    protected int pendingCount;
    /**
     * Written by markTouchTime and compared with the request id of each geocoded address. Only a
     * result whose request id equals this value is applied.
     */
    protected long lastTouchTime;
    protected long lastAnimationTime;
    protected boolean isTracking;
    protected boolean isAnimating;
    protected Handler handler;
    protected GestureDetector gestureDetector;
    protected Runnable pendingRunnable;
    protected MotionEvent touchEvent;
    /**
     * refresh() does nothing until markReady sets this to true.
     */
    private boolean isReady;
    protected TouchHandler mapLayer;
    protected int trackColor;
    /**
     * Receives geocoded addresses while displayType is UPDATE_ORDER. When it is null those results
     * change no order data but still trigger the listener callbacks.
     */
    private CreatedOrder updatedOrderWorkCopy;
    protected int trackColorTransparent;
    protected Disposable debounceSubscription;
    /**
     * Cached colour where 0 means not computed yet; getAnimTrackBackgroundColor fills it on first
     * use.
     */
    private int animTrackBackgroundColor;
    protected int fadeDelay;
    protected float mapScale;
    protected boolean isPaused;
    private boolean userInteracted;
    protected Handler delayHandler;
    /**
     * isMapTypeMatch compares this with the provider that LocationManager reports.
     */
    protected LocationManager.MapProviderType mapType;
    protected Runnable delayRunnable;
    protected DisplayType displayType;
    protected Disposable pinSubscription;
    /**
     * Decides which address a geocoded pin position replaces. onGeocodedPosition calls equals on
     * it in the order branches, so it must be set before results arrive there.
     */
    private AddressKind addressTypeToSelectByMoving;
    /**
     * onRippleUpdate compares this with the current order's departure to decide whether the
     * subclass must refresh its markers. This class only reads it.
     */
    protected MapPoint lastOrderPosition;
    private Runnable scheduledRunnable;
    private Handler scheduledHandler;
    /**
     * The current MapMode, which drives both updateByMarkersType and updateOnFirstInitiate.
     * setMarkersDisplayingType sets it and also keeps the previous value.
     */
    protected MapMode markersDisplayingType;
    protected MapMode previousMarkersDisplayingType;
    protected boolean shouldUseCoordinatesCorrection;
    /**
     * updateMarkersForOrder and updateMarkersForCrews pass this as their animate flag and then
     * clear it, so only the first of those updates animates. It has no initializer and starts
     * false.
     */
    protected boolean isFirstUpdate;
    protected float initialZoom;
    /**
     * Starts true. scheduleDeferredUpdate sets it back to true 500 ms after each call.
     */
    protected boolean isCameraIdle = true;
    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    protected MapPoint mapInitialPosition = new MapPoint();
    /**
     * Starts as FIRST_INITIATING until onLayout or the first updateOnFirstInitiate moves it to
     * AFTER_FIRST_INITIATING. Camera framing by MapMode only happens in the later state.
     */
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
    /**
     * While true, multi-point framing is skipped in showMainScreenCrews, showOrdersHistory,
     * showOrderedCrewArrival, showSpecialTransportHistory and showPreliminaryRoute, so the camera
     * is not pulled elsewhere during a move.
     */
    protected boolean isMapMoving = false;
    /**
     * Works as a one-shot switch: when false, the next applied geocoding result skips camera
     * framing and sets this back to true.
     */
    private boolean needToAnimateAfterGeocoding = true;
    /**
     * Carries pin positions into the geocoding chain. Nothing is geocoded unless initViews built
     * the chain and subscribeToGeocoding subscribed to it.
     */
    protected PublishSubject<MapPoint> pinPositionSubject = PublishSubject.create();
    /**
     * Carries marker taps. subscribeToMarkerSelection forwards them to the listener at most about
     * once per second, and only in the modes accepted by isMarkerForDisplay.
     */
    protected PublishSubject<MapObjectDescriptor> markerSubject = PublishSubject.create();
    /**
     * Holds the geocoding and marker-tap subscriptions. clear() disposes them but leaves the
     * container usable for later subscriptions.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    protected CompositeDisposable animatorDisposables = new CompositeDisposable();
    /**
     * Copy-on-write, so clearAnimators iterates a snapshot and changes made to the list while
     * animators are being cancelled do not break its loop.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    /**
     * When true, the next showOrderedArrivalMarkers call animates its markers.
     * showAvailableCrewsOnMap and onRippleUpdate set it, and the ordered-crew marker builders
     * clear it.
     */
    private boolean needToUpdateCrews = true;
    protected float lastMapZoom = -1.0f;
    protected float lastMapTilt = -1.0f;
    protected boolean isReadyForUpdates = true;
    /**
     * Throttles marker taps: it stays false for 1000 ms after a tap has been delivered.
     */
    private boolean isUpdateAllowed = true;
    protected boolean isFirstDraw = true;
    /**
     * True while no animated track is running; a subclass clears it while it draws one piece by
     * piece.
     */
    protected boolean isInitialized = true;

    public MapViewBase(Context context) {
        super(context);
    }

    /**
     * Error handler for the marker-tap subscription. After an error the stream has ended, so no
     * more taps arrive until subscribeToMarkerSelection runs again.
     */
    private static void logError(Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Used when geocoding fails: the error is logged and the bare point becomes an Address2Point,
     * so the pin still yields an address with coordinates.
     */
    private static Address2 geocodeOrFallback(MapPoint mapPoint, Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
        return new Address2Point(mapPoint);
    }

    /**
     * Error handler of the geocoding subscription. Clearing the in-progress flag matters here
     * because moveToOrderAddress, showMainScreenCrews and showOrderEdit return early while it is
     * set. After this runs the subscription has ended.
     */
    private static void onGeocodeError(Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
        AddressService.getInstance().setGeocodingInProgress(false);
    }

    /**
     * Disposes only what compositeDisposable holds, which is the geocoding and marker-tap
     * subscriptions. The pulse timer and the animator subscriptions are kept elsewhere and are not
     * affected.
     */
    public void releaseResources() {
        compositeDisposable.clear();
    }

    /**
     * Provider-specific hooks. For multi-point views the framing code here calls setMapCenter and
     * then drawRoute with a centre and a point array, and for single points it calls
     * moveCameraToPosition. showMarkers receives the whole marker list built for the mode.
     */
    public abstract void prepareMap();

    public abstract void prepareRouteDisplay();

    public abstract MapPoint toGeoPoint(double latitude, double longitude);

    protected abstract void setMapCenter(MapPoint point);

    protected abstract void moveCameraTo(MapPoint point);

    public abstract void refreshMarkers();

    public abstract void onMapCreated();

    public abstract MapPoint getCurrentPosition();

    public abstract float getCurrentZoom();

    protected abstract LatLng getMapCurrentPoint();

    /**
     * setupGeocodingPipeline reads this only once, to build the outer error fallback, so later pin
     * moves do not change that fallback point.
     */
    protected abstract MapPoint getPinPosition();

    /**
     * refresh() reaches this through isRefreshable; returning false stops both marker updates and
     * camera framing.
     */
    protected abstract boolean canShowMap();

    /**
     * showAvailableCrewsOnMap passes null here once before its real list. The other builders pass
     * the full set of markers for their mode.
     */
    protected abstract void showMarkers(List<MapObjectDescriptor> markers, boolean animate);

    protected abstract void showRoute(MapPoint center, List<MapPoint> points);

    public abstract void setZoom(float zoom);

    protected abstract void drawRoute(MapPoint center, MapPoint[] points);

    public abstract void moveCameraToPosition(MapPoint point, boolean animate);

    protected abstract void updateCrewsOnMap();

    public abstract void showOrderPoint(MapPoint point, boolean animate);

    /**
     * onDebounceTick calls this every 3 s while the timer from startDebounceTimer runs.
     */
    protected abstract void showPulseAnimation();

    /**
     * Sets the value a geocoding result's request id must equal to be applied. A new timestamp
     * turns any pending result that matched the old value into a stale one.
     */
    public void markTouchTime() {
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Only takes effect if called before initViews.
     */
    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        useGeocoding = shouldUseGeocoding;
    }

    /**
     * The order matters: track colours are set first, then the geocoding chain is built only when
     * geocoding is enabled, then the marker-tap subscription starts. Each call subscribes to
     * markerSubject again, adds that subscription to compositeDisposable and replaces mapLayer
     * with a new TouchHandler.
     */
    public void initViews() {
        updateTrackColors();
        if (useGeocoding) {
            setupGeocodingPipeline();
            subscribeToGeocoding();
        }
        subscribeToMarkerSelection();
        mapLayer = new TouchHandler();
    }

    /**
     * Each raw pin position first runs onGeocodingStarted on the main thread; debounce then passes
     * only the last position after 1000 ms without a newer one. Example: positions at 0, 300 and
     * 600 ms cause three onGeocodingStarted calls and one geocode of the 600 ms position at about
     * 1600 ms. debounce emits on its own scheduler, which is why the chain switches back to the
     * main thread. Positions in CHAT mode stop at the filter.
     */
    private void setupGeocodingPipeline() {
        // flatMapSingle does not cancel earlier requests, so results can arrive out of order; the
        // request-id check in onGeocodedPosition drops the ones that no longer match. Errors in a
        // single request are already turned into values inside buildGeocodeResult. The outer
        // onErrorReturn emits one fallback address and then ends the stream.
        geocodingSource = pinPositionSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onGeocodingStarted)
                .debounce(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::legacyOnPositionChanged)
                .filter(this::isNotChatScreen)
                .flatMapSingle(this::buildGeocodeResult)
                .onErrorReturn(geocodeFallback(getPinPosition()));
    }

    /**
     * The point is captured when the function is created. The callers decide which point that is:
     * the one under the pin at setup time, or the request's own point.
     */
    private Function<Throwable, Address2> geocodeFallback(MapPoint point) {
        return error -> geocodeOrFallback(point, error);
    }

    /**
     * Runs for every raw pin position before the debounce, so the listener can show progress at
     * once. The in-progress flag is only raised when a listener is set.
     */
    private void onGeocodingStarted(MapPoint mapPoint) throws Exception {
        ErrorLogger.getInstance().debug(getClass(), "geocoding");
        if (listener != null) {
            AddressService.getInstance().setGeocodingInProgress(true);
            listener.onGeocodingStarted();
        }
    }

    /**
     * Runs once per settled position and before the chat filter, so the listener hears of the new
     * position even in CHAT mode, where no geocoding follows.
     */
    private void legacyOnPositionChanged(MapPoint mapPoint) throws Exception {
        MapListener mapListener = listener;
        if (mapListener != null) {
            mapListener.onPinPositionChanged(mapPoint);
        }
    }

    /**
     * Drops positions while the mode is CHAT; a position dropped here is never geocoded, even
     * after the mode changes.
     */
    private boolean isNotChatScreen(MapPoint mapPoint) throws Exception {
        return markersDisplayingType != MapMode.CHAT;
    }

    /**
     * Builds one Single per settled position. The request runs on the io scheduler, and the result
     * is turned into an Address2 and applied on the main thread. Any error becomes an
     * Address2Point of the same position, so a failed request does not end the outer stream.
     */
    private SingleSource buildGeocodeResult(MapPoint mapPoint) throws Exception {
        GeocodingRequest request = new GeocodingRequest(mapPoint);
        return AddressService.getInstance()
                .geocode(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(results -> toGeocodedAddress(mapPoint, request, results))
                .map(address -> applyGeocodedAddress(request, address))
                .onErrorReturn(geocodeFallback(mapPoint));
    }

    /**
     * Takes the first geocoder result as the address, first writing the pin position into it if it
     * has no coordinates. An empty list or a null first entry gives an Address2Point of the pin
     * instead. Every returned address carries the request id that onGeocodedPosition compares with
     * lastTouchTime.
     */
    private static Address2 toGeocodedAddress(MapPoint mapPoint, GeocodingRequest request, ArrayList results)
            throws Exception {
        if (!results.isEmpty() && results.get(0) != null) {
            GeocodingResult result = (GeocodingResult) results.get(0);
            if (result != null && !result.hasCoordinates()) {
                result.setLatitude(mapPoint.getLatitude());
                result.setLongitude(mapPoint.getLongitude());
            }
        }
        if (!results.isEmpty() && results.get(0) != null) {
            GeocodingResult result = (GeocodingResult) results.get(0);
            if (result != null && !result.hasCoordinates()) {
                result.setLatitude(mapPoint.getLatitude());
                result.setLongitude(mapPoint.getLongitude());
            }
        }
        Address2 address;
        if (!results.isEmpty() && results.get(0) != null) {
            // The "map" source tag set here is the value applyGeocodedAddress checks.
            address = new Address2((GeocodingResult) results.get(0), "map");
        } else {
            address = new Address2Point(mapPoint);
        }
        address.setRequestId(request.getRequestId());
        if (!results.isEmpty() && results.get(0) != null) {
            address.setName(((GeocodingResult) results.get(0)).getName());
        }
        return address;
    }

    /**
     * An address whose source equals "map" gets the latitude and longitude the request reports,
     * replacing those from the geocoder. This runs for stale results as well, so
     * onGeocodingFinished fires for every result.
     */
    private Address2 applyGeocodedAddress(GeocodingRequest request, Address2 address) throws Exception {
        if (address.getSource().equals("map")) {
            address.setLatitude(request.getLatitude());
            address.setLongitude(request.getLongitude());
        }
        // Once a result arrives, both geocode flags are cleared, so isGeocodingAllowed() returns false
        // until a caller sets one of them again.
        OrderManager.getInstance().setShouldMoveToSelectedAddress(false);
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);
        MapListener mapListener = listener;
        if (mapListener != null) {
            mapListener.onGeocodingFinished();
        }
        return address;
    }

    protected void subscribeToMarkerSelection() {
        Disposable disposable = markerSubject
                .filter(this::isMarkerForDisplay)
                .subscribe(this::notifyMarkerSelected, MapViewBase::logError);
        compositeDisposable.add(disposable);
    }

    /**
     * Throttles taps: the first one is delivered and isUpdateAllowed stays false until the
     * runnable from scheduleUpdateReset runs 1000 ms later. Example: taps at 0, 400 and 1200 ms
     * deliver the first and the third. A tap while no listener is set is dropped without starting
     * the pause.
     */
    private void notifyMarkerSelected(MapObjectDescriptor descriptor) throws Exception {
        MapListener mapListener = listener;
        if (mapListener != null && isUpdateAllowed) {
            isUpdateAllowed = false;
            mapListener.onMarkerSelected(descriptor);
            scheduleUpdateReset();
        }
    }

    /**
     * Can be called again after cancelGeocoding or releaseResources. Both leave the stored
     * subscription disposed, so the check below creates a new one.
     */
    public void subscribeToGeocoding() {
        if (geocodingSource != null) {
            // A new subscription is made only when none exists or the previous one reports isDisposed().
            // Otherwise repeated calls keep the current one and add nothing to
            // compositeDisposable.
            if ((geocodingSubscription == null) || (geocodingSubscription.isDisposed())) {
                geocodingSubscription =
                        geocodingSource.subscribe(this::onGeocodedPosition, MapViewBase::onGeocodeError);
                compositeDisposable.add(geocodingSubscription);
            }
        }
    }

    /**
     * Applies a settled geocoding result. A stale result only resets the pending address and the
     * progress flag, and re-enables geocoding from the map position. A current result is stored by
     * displayType and addressTypeToSelectByMoving, then the listener is told and the camera may be
     * framed again.
     */
    private void onGeocodedPosition(Address2 address) throws Exception {
        // Результат устаревшего запроса не применяется
        if (lastTouchTime != address.getRequestId()) {
            OrderManager.getInstance().setPendingAddress(null);
            AddressService.getInstance().setGeocodingInProgress(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }
        DisplayType type = displayType;
        if (type == DisplayType.FAVORITE_ADDRESS) {
            SavedAddressesProvider.getInstance().setSelectedAddress(address);
            AddressSuggestionsView.FavoriteListener favoriteListener = favoriteAddressEditListener;
            if (favoriteListener != null) {
                favoriteListener.onFavoriteSaved(address);
            }
        } else if (type == DisplayType.UPDATE_ORDER) {
            if (updatedOrderWorkCopy != null) {
                // In UPDATE_ORDER mode an ARRIVAL result replaces the work copy's current stop; an
                // index of -1 means no stop is being edited, and the result is dropped. The
                // entrance-in-focus kind is handled like a departure.
                if (addressTypeToSelectByMoving.equals(AddressKind.ARRIVAL)) {
                    int index = updatedOrderWorkCopy.getCurrentStopIndex();
                    if (index != -1) {
                        updatedOrderWorkCopy.setAddressAt(index, address);
                    }
                } else if (addressTypeToSelectByMoving.equals(AddressKind.DEPARTURE)
                        || addressTypeToSelectByMoving.equals(AddressKind.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.setDepartureAddress(address);
                }
            }
        } else {
            // In the draft path the pending address is cleared, so moveToOrderAddress no longer
            // picks it as a camera target.
            OrderManager.getInstance().setPendingAddress(null);
            if (addressTypeToSelectByMoving.equals(AddressKind.ARRIVAL)) {
                int index = OrderManager.getInstance().getEditingArrivalIndex();
                OrderManager.getInstance().getOrderDraft().setAddressAt(address, index);
            } else if (addressTypeToSelectByMoving.equals(AddressKind.DEPARTURE)
                    || addressTypeToSelectByMoving.equals(AddressKind.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                // A new departure also triggers onPreliminaryInfo for the city LocationManager
                // finds for it. If no city is found there is no callback.
                OrderManager.getInstance().setDepartureAddress(address);
                if (listener != null) {
                    City city = location.LocationManager.getInstance().findCity(address, true);
                    if (city != null) {
                        listener.onPreliminaryInfo(city);
                    }
                }
            }
        }
        // The listener hears onAddressChanged and then onAddressUpdated. The progress flag drops
        // here only when a listener is set.
        if (listener != null) {
            AddressService.getInstance().setGeocodingInProgress(false);
            listener.onAddressChanged();
            listener.onAddressUpdated();
        }
        // Example: after setNeedToAnimateAfterGeocoding(false), the next applied result skips
        // updateOnFirstInitiate and restores the flag, so the result after that frames the camera
        // again. Stale results return earlier and leave the flag as it is.
        if (needToAnimateAfterGeocoding) {
            updateOnFirstInitiate();
        } else {
            needToAnimateAfterGeocoding = true;
        }
    }

    /**
     * The field is nulled only after a live subscription is disposed; a subscription that was
     * already disposed stays referenced.
     */
    protected void cancelPinSubscription() {
        if ((pinSubscription != null) && (!pinSubscription.isDisposed())) {
            pinSubscription.dispose();
            pinSubscription = null;
        }
    }

    /**
     * Disposes the subscription but keeps the field and its entry in compositeDisposable.
     * subscribeToGeocoding then sees isDisposed and subscribes again.
     */
    public void cancelGeocoding() {
        if ((geocodingSubscription != null) && (!geocodingSubscription.isDisposed())) {
            geocodingSubscription.dispose();
        }
    }

    /**
     * Removes the pending isPaused reset and forgets the handler, so another reset can only be
     * cancelled after scheduleDelayedReset runs again.
     */
    protected void cancelDelayedRunnable() {
        if ((delayHandler != null) && (delayRunnable != null)) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    /**
     * isPaused goes back to false 1500 ms later, on the Looper of the calling thread. Each call
     * replaces the stored handler and runnable, so cancelDelayedRunnable removes only the latest
     * one.
     */
    protected void scheduleDelayedReset() {
        delayRunnable = MapViewBase.this::clearPausedFlag;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayRunnable, 1500L);
    }

    private void clearPausedFlag() {
        isPaused = false;
    }

    /**
     * In FIRST_INITIATING with a provider other than YANDEX, this switches state and jumps without
     * animation to mapInitialPosition. The jump is skipped for DOUBLE_GIS_VECTOR and in the
     * orders-history modes. With YANDEX in that state nothing happens here. In
     * AFTER_FIRST_INITIATING it dispatches on markersDisplayingType, and null or modes without a
     * case, such as PRE_SCREEN_CREWS, go to moveToOrderAddress.
     */
    private void updateOnFirstInitiate() {
        if ((initiatingState.equals(InitiatingState.FIRST_INITIATING)) &&
                (LocationManager.getInstance().getMapProviderType() != LocationManager.MapProviderType.YANDEX)) {
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
            if (LocationManager.getInstance().getMapProviderType()
                    != LocationManager.MapProviderType.DOUBLE_GIS_VECTOR) {
                if ((markersDisplayingType != MapMode.ORDERS_HISTORY) &&
                        (markersDisplayingType != MapMode.ORDERS_HISTORY_DETAIL)) {
                    moveCameraToPosition(mapInitialPosition, false);
                }
            }
        } else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            // Позиционирование камеры в зависимости от markersDisplayingType
            if (markersDisplayingType == null) {
                moveToOrderAddress();
                return;
            }
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                    showMainScreenCrews();
                    break;
                case RIPPLE_ANIMATION:
                    showRippleAnimation();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    showAvailableCrews();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    showOrderedCrewDeparture();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    showOrderedCrewArrival();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    showWorkAddress();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    showSpecialTransportHistory();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    showOrdersHistory();
                    break;
                case CHAT:
                    moveToCurrentLocation();
                    break;
                case ORDER_EDIT:
                    showOrderEdit();
                    break;
                case DRIVER_LOCATION:
                    showDriverLocation();
                    break;
                default:
                    moveToOrderAddress();
                    break;
            }
        }
    }

    /**
     * Picks one camera target by priority, and each target that is used is then cleared. First
     * comes the focus address, then the pending address when address restore is on, then the
     * edited address when shouldMoveToSelectedAddress is set, and last the device location. The
     * device location is used only when a draft exists without a departure and the current order
     * has no departure; this also enables geocoding from that position.
     */
    private void moveToOrderAddress() {
        // The camera does not move while updates are off, while AddressService is unavailable, or
        // while a geocode is still in progress.
        if (!isReadyForUpdates) {
            return;
        }
        if (!AddressService.getInstance().isAvailable()) {
            return;
        }
        if (AddressService.getInstance().isGeocodingInProgress()) {
            return;
        }

        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        Address orderPoint = currentOrder != null ? currentOrder.getDepartureAddress() : null;
        Address2 departurePoint = OrderManager.getInstance().getFocusAddress();
        Address2 selectedPoint = null;

        // The selected address depends on addressTypeToSelectByMoving and on whether a favourite
        // is being edited. Other kinds leave it null and skip that candidate.
        if (addressTypeToSelectByMoving != null) {
            if (addressTypeToSelectByMoving.equals(AddressKind.ARRIVAL)) {
                int activeOrderIndex = OrderManager.getInstance().getEditingArrivalIndex();
                if (displayType != DisplayType.FAVORITE_ADDRESS) {
                    selectedPoint = activeOrder.getAddressAt(activeOrderIndex);
                } else {
                    selectedPoint = SavedAddressesProvider.getInstance().getSelectedAddress();
                }
            } else if (addressTypeToSelectByMoving.equals(AddressKind.DEPARTURE)) {
                if (displayType != DisplayType.FAVORITE_ADDRESS) {
                    selectedPoint = OrderManager.getInstance().getDepartureAddress(); // текущего заказа
                } else {
                    selectedPoint = SavedAddressesProvider.getInstance().getSelectedAddress(); // выбранного избранного адреса
                }
            }
        }

        Address2 arrivalPoint = null;
        if (AppPreferences.getInstance().isAddressRestoreEnabled()) {
            arrivalPoint = OrderManager.getInstance().getPendingAddress();
        }

        if ((departurePoint != null) && departurePoint.isValid()) {
            moveCameraToPosition(new MapPoint(departurePoint), true);
            OrderManager.getInstance().setFocusAddress(null);
        } else if ((arrivalPoint != null) && arrivalPoint.isValid()) {
            moveCameraToPosition(new MapPoint(arrivalPoint), true);
            OrderManager.getInstance().setPendingAddress(null);
        } else if ((selectedPoint != null) && selectedPoint.isValid()) {
            if (OrderManager.getInstance().shouldMoveToSelectedAddress()) {
                moveCameraToPosition(new MapPoint(selectedPoint), true);
                OrderManager.getInstance().setShouldMoveToSelectedAddress(false);
            }
        } else if (location.LocationManager.getInstance().getLocation() != null) {
            if ((activeOrder != null) && (activeOrder.getDepartureAddress() == null)) {
                if ((currentOrder == null) || (orderPoint == null)) {
                    MapPoint mapPoint = new MapPoint(location.LocationManager.getInstance().getLocation());
                    setCanGeocodeFromCurrentPosition(true);
                    moveCameraToPosition(mapPoint, true);
                }
            }
        }
    }

    /**
     * Camera target for CHAT mode. It uses OrderManager's last location when both coordinates are
     * non-zero, then the device location if valid, then the current order's valid departure; with
     * none of these the camera stays put. Example: a last location of (0.0, 37.6) counts as
     * missing because its latitude is zero.
     */
    private void moveToCurrentLocation() {
        Location lastLocation = OrderManager.getInstance().getLastLocation();
        MapPoint mapPoint;

        if (lastLocation != null && lastLocation.getLatitude() != 0.0 && lastLocation.getLongitude() != 0.0) {
            mapPoint = new MapPoint(lastLocation);
        } else {
            Location currentLocation = location.LocationManager.getInstance().getLocation();
            if (currentLocation != null) {
                mapPoint = new MapPoint(currentLocation);
                if (!mapPoint.isValid()) {
                    return;
                }
            } else {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    Address orderPoint = order.getDepartureAddress();
                    if (orderPoint != null && orderPoint.isValid()) {
                        mapPoint = new MapPoint(orderPoint);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }

        moveCameraToPosition(mapPoint, true);
    }

    /**
     * For DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. With a selected crew it spans that crew and the
     * departure, or jumps to the crew when there is no departure or no centre. Without a selected
     * crew it spans all crews from AppSettings plus the departure, and draws nothing when no valid
     * departure exists.
     */
    private void showAvailableCrews() {
        // Сценарий 1: Если выбрана конкретная машина
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        if (selectedCrew != null) {
            MapPoint crewPoint = new MapPoint(selectedCrew);
            Address2 departureAddress = OrderManager.getInstance().getDepartureAddress();

            if (departureAddress != null && departureAddress.isValid()) {
                // Есть и машина, и адрес подачи - строим маршрут между ними
                MapPoint[] geoPoints = {crewPoint, new MapPoint(departureAddress)};
                centerPoint = MapUtils.getCenter(geoPoints);

                if (centerPoint != null) {
                    MapPoint mapPoint = new MapPoint(centerPoint.latitude, centerPoint.longitude);
                    drawRoute(mapPoint, geoPoints);
                    return;
                }
            }

            // Если нет адреса или центр не определен - просто двигаем камеру на машину
            moveCameraToPosition(crewPoint, true);
            return;
        }

        // Сценарий 2: Машина не выбрана - показываем все доступные
        List<Crew> availableCrews = AppSettings.getInstance().getCrews();

        if ((availableCrews == null) || availableCrews.isEmpty()) {
            return;
        }

        MapPoint departureAddressPoint = null;
        Address2 departureAddress = OrderManager.getInstance().getDepartureAddress();

        if ((departureAddress != null) && departureAddress.isValid()) {
            departureAddressPoint = new MapPoint(departureAddress);
        }

        // Создаем массив всех точек (машины + адрес подачи)
        int totalPoints = availableCrews.size() + (departureAddressPoint != null ? 1 : 0);
        // Example: three crews and a valid departure give four slots, with the crews at indices 0
        // to 2 and the departure at index 3.
        MapPoint[] geoPoints = new MapPoint[totalPoints];

        // Заполняем массив координатами машин
        for (int i = 0; i < availableCrews.size(); i++) {
            geoPoints[i] = new MapPoint(availableCrews.get(i));
        }

        // Добавляем адрес подачи в конец массива (если есть)
        if (departureAddressPoint != null) {
            geoPoints[totalPoints - 1] = departureAddressPoint;
        }

        // Если нет адреса подачи - просто выходим (ничего не рисуем)
        if (departureAddressPoint == null) {
            return;
        }

        // Вычисляем центр карты
        centerPoint = MapUtils.getCenter(geoPoints);

        if (centerPoint != null) {
            // Есть центр - рисуем маршрут
            MapPoint centerGeoPoint = new MapPoint(centerPoint.latitude, centerPoint.longitude);
            MapPoint[] finalGeoPoints = geoPoints;

            // Posting defers drawRoute until the current message on this thread's Looper has
            // finished, so it runs after the present call chain returns.
            new Handler().post(() -> drawRoute(centerGeoPoint, finalGeoPoints));
        } else {
            // Центр не определен - используем точку по умолчанию
            MapPoint fallbackCenter = LocationManager.getInstance().getDefaultPosition();
            MapPoint[] finalGeoPoints = geoPoints;

            new Handler().post(() -> showRoute(fallbackCenter, new ArrayList<>(Arrays.asList(finalGeoPoints))));
        }
    }

    /**
     * Target of the runnable set by scheduleUpdateReset; it re-enables marker taps and drops the
     * handler references.
     */
    private void resetUpdateFlag() {
        isUpdateAllowed = true;
        cancelScheduledUpdate();
    }

    /**
     * Writes LocationManager's default coordinates into the given object in place, so invalid
     * addresses get a placeholder position; null is ignored.
     */
    private void fillFromMapCenter(AddressCoords coords) {
        if (coords != null) {
            LocationManager locationManager = LocationManager.getInstance();
            double latitude = locationManager.getDefaultLatitude();
            double longitude = locationManager.getDefaultLongitude();
            coords.setLatitude(latitude);
            coords.setLongitude(longitude);
        }
    }

    /**
     * For DRIVER_LOCATION with a current order, the radius is the larger of the crew-to-departure
     * and crew-to-user distances in metres. A positive radius frames 20 points from
     * MapUtils.getRandomPoint around the crew, with the crew as the centre. A radius of 0 frames
     * the departure and the user instead. Without an order it uses the selected history item and
     * DataManager's driver location, with the radius taken from the departure only.
     */
    private void showDriverLocation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapPoint departurePoint = null;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            Crew crew = order.getCrew();
            MapPoint crewPoint;
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                crewPoint = new MapPoint();
                crewPoint.setLatitude(crewLocation.getLatitude());
                crewPoint.setLongitude(crewLocation.getLongitude());
            } else if (crew != null) {
                crewPoint = new MapPoint();
                crewPoint.setLatitude(crew.getLatitude());
                crewPoint.setLongitude(crew.getLongitude());
            } else {
                crewPoint = null;
            }
            Location userLocation = location.LocationManager.getInstance().getLocation();
            MapPoint userPoint;
            if (userLocation != null) {
                userPoint = new MapPoint();
                userPoint.setLatitude(userLocation.getLatitude());
                userPoint.setLongitude(userLocation.getLongitude());
            } else {
                userPoint = null;
            }
            Address departure = order.getDepartureAddress();
            if (departure != null) {
                departurePoint = new MapPoint();
                departurePoint.setLatitude(departure.getLatitude());
                departurePoint.setLongitude(departure.getLongitude());
            }
            // Location.distanceBetween writes metres into index 0; an entry that is never filled
            // stays 0.0f. Example: a crew 800 m from the departure and 300 m from the user gives a
            // radius of 800.
            float[] departureDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            float[] userDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() && userPoint != null && userPoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        userPoint.getLatitude(), userPoint.getLongitude(), userDistance);
            }
            double radius = Math.max(departureDistance[0], userDistance[0]);
            if (radius > 0.0) {
                // Случайные точки вокруг экипажа задают область видимости
                List<MapPoint> points = new ArrayList<>();
                // A positive radius can only come from a distance computed with a non-null, valid
                // crewPoint, so crewPoint has a value here.
                if (crewPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location origin = new Location("");
                        origin.setLatitude(crewPoint.getLatitude());
                        origin.setLongitude(crewPoint.getLongitude());
                        Location randomPoint = MapUtils.getRandomPoint(origin, radius);
                        if (randomPoint != null) {
                            points.add(new MapPoint(randomPoint.getLatitude(), randomPoint.getLongitude()));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    MapPoint[] geoPoints = points.toArray(new MapPoint[points.size()]);
                    if (crewPoint.isValid()) {
                        LatLng center = new LatLng(crewPoint.getLatitude(), crewPoint.getLongitude());
                        centerPoint = center;
                        MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                        setMapCenter(centerGeoPoint);
                        drawRoute(centerGeoPoint, geoPoints);
                    }
                }
            } else {
                List<MapPoint> points = new ArrayList<>();
                if (departurePoint != null && departurePoint.isValid()) {
                    points.add(departurePoint);
                }
                if (userPoint != null && userPoint.isValid()) {
                    points.add(userPoint);
                }
                if (!points.isEmpty()) {
                    if (points.size() == 1) {
                        MapPoint singlePoint = points.get(0);
                        if (singlePoint != null) {
                            // A single point moves the camera, animated only while the map is
                            // marked visible.
                            moveCameraToPosition(singlePoint, mapVisible);
                        }
                    } else {
                        MapPoint[] geoPoints = points.toArray(new MapPoint[points.size()]);
                        LatLng center = MapUtils.getCenter(geoPoints);
                        centerPoint = center;
                        if (center != null) {
                            MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                            setMapCenter(centerGeoPoint);
                            drawRoute(centerGeoPoint, geoPoints);
                        }
                    }
                }
            }
        } else {
            OrdersHistoryItem item = DataManager.getInstance().getSelectedHistoryItem();
            Location driverLocation = DataManager.getInstance().getDriverLocation();
            OrdersHistoryDetails details = item != null ? item.getHistoryItemDetails() : null;
            MapPoint crewPoint;
            if (driverLocation != null && driverLocation.getLatitude() != 0.0
                    && driverLocation.getLongitude() != 0.0 && details != null) {
                crewPoint = new MapPoint();
                crewPoint.setLatitude(driverLocation.getLatitude());
                crewPoint.setLongitude(driverLocation.getLongitude());
            } else {
                crewPoint = null;
            }
            if (item != null) {
                Address departure = item.getDepartureAddress();
                if (departure != null) {
                    departurePoint = new MapPoint();
                    departurePoint.setLatitude(departure.getLatitude());
                    departurePoint.setLongitude(departure.getLongitude());
                }
            }
            float[] departureDistance = new float[1];
            if (crewPoint != null && crewPoint.isValid() && departurePoint != null && departurePoint.isValid()) {
                Location.distanceBetween(crewPoint.getLatitude(), crewPoint.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            double radius = departureDistance[0];
            if (radius > 0.0) {
                List<MapPoint> points = new ArrayList<>();
                if (crewPoint.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location origin = new Location("");
                        origin.setLatitude(crewPoint.getLatitude());
                        origin.setLongitude(crewPoint.getLongitude());
                        Location randomPoint = MapUtils.getRandomPoint(origin, radius);
                        if (randomPoint != null) {
                            points.add(new MapPoint(randomPoint.getLatitude(), randomPoint.getLongitude()));
                        }
                    }
                }
                if (!points.isEmpty()) {
                    MapPoint[] geoPoints = points.toArray(new MapPoint[points.size()]);
                    if (crewPoint.isValid()) {
                        LatLng center = new LatLng(crewPoint.getLatitude(), crewPoint.getLongitude());
                        centerPoint = center;
                        MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                        setMapCenter(centerGeoPoint);
                        drawRoute(centerGeoPoint, geoPoints);
                    }
                }
            }
        }
    }

    /**
     * Tick handler of the 3-second timer started by startDebounceTimer.
     */
    private void onDebounceTick(Long tick) throws Exception {
        showPulseAnimation();
    }

    /**
     * Markers for WORK_ADDRESS_WITH_ASSIGNED_TECH: the first bundle address, the valid crews of
     * the current bundle items, and road events, all shown animated. An empty list leaves the map
     * as it is.
     */
    private void showWorkAddressTech() {
        List<MapObjectDescriptor> markers = new ArrayList<>();
        Address workAddress = getWorkAddress();
        if (workAddress != null) {
            markers.add(new MapObjectDescriptor(workAddress, true));
        }
        List<BundleItem> bundleItems = SybeRaManager.getInstance().getCurrentItems();
        if (!bundleItems.isEmpty()) {
            for (BundleItem bundleItem : bundleItems) {
                if (bundleItem != null) {
                    Crew crew = bundleItem.getCrew();
                    if (crew != null && crew.isValid()) {
                        MapObjectDescriptor crewMarker = CrewMarkerFactory.createWorkCrewMarker(crew);
                        if (crewMarker != null) {
                            markers.add(crewMarker);
                        }
                    }
                }
            }
        }
        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            showMarkers(markers, true);
        }
    }

    /**
     * For MAIN_SCREEN_CREWS the points come from OrderManager's route. Without a route, and for a
     * crew type that is not special, they come from getAddresses; failing that, the valid
     * departure is used alone. One point moves the camera; more points are filtered and spanned
     * unless the map is moving. Example: a departure and an arrival with no route give two points
     * drawn around their centre.
     */
    private void showMainScreenCrews() {
        if (!isReadyForUpdates) {
            return;
        }
        if (!AddressService.getInstance().isAvailable()) {
            return;
        }
        if (AddressService.getInstance().isGeocodingInProgress()) {
            return;
        }
        MapPoint[] points = OrderManager.getInstance().getRoutePoints();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (!(type != null && type.isSpecial()) && (points == null || points.length == 0)) {
            List<IndexedLocation> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                points = new MapPoint[size];
                for (int i = 0; i < size; i++) {
                    IndexedLocation indexedLocation = addresses.get(i);
                    if (indexedLocation != null) {
                        Address2 address = indexedLocation.location;
                        if (address != null) {
                            points[i] = new MapPoint(address.getLatitude(), indexedLocation.location.getLongitude());
                        }
                    }
                }
            }
        }
        if (points == null || points.length == 0) {
            Address2 departure = OrderManager.getInstance().getDepartureAddress();
            if (departure != null && departure.isValid()) {
                points = new MapPoint[]{new MapPoint(departure.getLatitude(), departure.getLongitude())};
            }
        }
        if (points != null) {
            if (points.length == 1) {
                moveCameraToPosition(points[0], true);
            } else {
                // filterValidPoints also removes the slots left null above when an IndexedLocation
                // or its address was null.
                MapPoint[] validPoints = filterValidPoints(points);
                LatLng center = MapUtils.getCenter(validPoints);
                centerPoint = center;
                if (center != null && !isMapMoving) {
                    MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                    setMapCenter(centerGeoPoint);
                    drawRoute(centerGeoPoint, validPoints);
                }
            }
        }
    }

    /**
     * For ORDER_EDIT the camera centres on the work copy's stop being edited, or on its departure
     * when the index is -1. A null work copy or an invalid address leaves the camera unchanged.
     */
    private void showOrderEdit() {
        if (!AddressService.getInstance().isAvailable()) {
            return;
        }
        if (AddressService.getInstance().isGeocodingInProgress()) {
            return;
        }
        CreatedOrder workCopy = updatedOrderWorkCopy;
        if (workCopy != null) {
            int index = workCopy.getCurrentStopIndex();
            MapPoint mapPoint;
            if (index == -1) {
                Address2 departure = updatedOrderWorkCopy.getDepartureAddress();
                if (departure == null || !departure.isValid()) {
                    return;
                }
                mapPoint = new MapPoint(departure);
            } else {
                Address2 address = updatedOrderWorkCopy.getAddressAt(index);
                if (address == null || !address.isValid()) {
                    return;
                }
                mapPoint = new MapPoint(address);
            }
            moveCameraToPosition(mapPoint, true);
        }
    }

    /**
     * For ORDERED_CREW_AND_ARRIVAL_ADDRESS the crew is ignored while OrderManager hides its
     * position. When crew and arrival are both valid, they are spanned around their midpoint
     * unless the user has interacted or the map is moving. When only one is valid, the camera
     * moves to it unless the user has interacted.
     */
    private void showOrderedCrewArrival() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Address arrival = null;
        Crew crew;
        if (order != null && !OrderManager.getInstance().isCrewPositionHidden()) {
            crew = order.getCrew();
        } else {
            crew = null;
        }
        if (order != null) {
            arrival = order.getArrivalAddress();
        }
        if (crew != null && crew.isValid() && arrival != null && arrival.isValid()) {
            Location middle = GeoUtils.getMidpointLocation(crew.getLatitude(), crew.getLongitude(),
                    arrival.getLatitude(), arrival.getLongitude());
            MapPoint middlePoint = new MapPoint(middle);
            MapPoint[] points = new MapPoint[2];
            // Sorting by latitude puts the more southern point first. Example: a crew at 55.70 and
            // an arrival at 55.75 put the crew first; equal latitudes put the arrival first.
            if (arrival.getLatitude() > crew.getLatitude()) {
                points[0] = new MapPoint(crew);
                points[1] = new MapPoint(arrival);
            } else {
                points[0] = new MapPoint(arrival);
                points[1] = new MapPoint(crew);
            }
            if (!userInteracted && !isMapMoving) {
                LatLng center = new LatLng(middlePoint.getLatitude(), middlePoint.getLongitude());
                centerPoint = center;
                MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                setMapCenter(centerGeoPoint);
                drawRoute(centerGeoPoint, points);
            }
        } else {
            MapPoint target;
            if (crew != null && crew.isValid() || arrival != null && arrival.isValid()) {
                if (arrival != null && arrival.isValid() && (crew == null || !crew.isValid())) {
                    target = new MapPoint(arrival);
                    if (userInteracted) {
                        return;
                    }
                } else {
                    if (crew != null && crew.isValid() && (arrival == null || !arrival.isValid())) {
                        MapPoint crewPoint = new MapPoint(crew);
                        if (!userInteracted) {
                            moveCameraToPosition(crewPoint, true);
                        }
                        return;
                    }
                    Address defaultAddress = new Address();
                    fillFromMapCenter(defaultAddress);
                    target = new MapPoint(defaultAddress);
                    if (userInteracted) {
                        return;
                    }
                }
            } else {
                Address defaultAddress = new Address();
                fillFromMapCenter(defaultAddress);
                target = new MapPoint(defaultAddress);
                if (userInteracted) {
                    return;
                }
            }
            moveCameraToPosition(target, true);
        }
    }

    /**
     * For ORDERED_CREW_AND_DEPARTURE_ADDRESS; nothing moves once the user has interacted. The
     * tracks and intermediate point from collectRouteAddresses are spanned together with the crew
     * and/or departure, which are placed in the reserved tail slots. Without track data it spans
     * crew and departure around their midpoint, or moves to the one valid point, or with neither
     * moves to the default coordinates.
     */
    private void showOrderedCrewDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = null;
        Address departure;
        if (order != null) {
            departure = order.getDepartureAddress();
        } else {
            departure = null;
        }
        if (order != null && !OrderManager.getInstance().isCrewPositionHidden()) {
            crew = order.getCrew();
        }
        if (crew != null && crew.isValid() && departure != null && departure.isValid()) {
            if (!userInteracted) {
                // Two tail slots are reserved: the crew goes into the second-to-last slot and the
                // departure into the last.
                MapPoint[] points = collectRouteAddresses(2);
                if (points != null) {
                    points[points.length - 2] = new MapPoint(crew);
                    points[points.length - 1] = new MapPoint(departure);
                    LatLng center = MapUtils.getCenter(points);
                    if (center != null) {
                        MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                        LatLng cameraCenter = new LatLng(centerGeoPoint.getLatitude(), centerGeoPoint.getLongitude());
                        centerPoint = cameraCenter;
                        MapPoint cameraGeoPoint = new MapPoint(cameraCenter.latitude, cameraCenter.longitude);
                        setMapCenter(cameraGeoPoint);
                        drawRoute(cameraGeoPoint, points);
                    }
                } else {
                    MapPoint[] pair = {new MapPoint(crew), new MapPoint(departure)};
                    Location middle = GeoUtils.getMidpointLocation(crew.getLatitude(), crew.getLongitude(),
                            departure.getLatitude(), departure.getLongitude());
                    MapPoint middlePoint = new MapPoint(middle);
                    LatLng center = new LatLng(middlePoint.getLatitude(), middlePoint.getLongitude());
                    centerPoint = center;
                    MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                    setMapCenter(centerGeoPoint);
                    drawRoute(centerGeoPoint, pair);
                }
            }
        } else {
            MapPoint target;
            if (crew != null && crew.isValid()) {
                if (userInteracted) {
                    return;
                }
                MapPoint[] points = collectRouteAddresses(1);
                if (points != null) {
                    points[points.length - 1] = new MapPoint(crew);
                    LatLng center = MapUtils.getCenter(points);
                    if (center != null) {
                        MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                        LatLng cameraCenter = new LatLng(centerGeoPoint.getLatitude(), centerGeoPoint.getLongitude());
                        centerPoint = cameraCenter;
                        MapPoint cameraGeoPoint = new MapPoint(cameraCenter.latitude, cameraCenter.longitude);
                        setMapCenter(cameraGeoPoint);
                        drawRoute(cameraGeoPoint, points);
                    }
                    return;
                }
                target = new MapPoint(crew);
            } else if (departure != null && departure.isValid()) {
                if (userInteracted) {
                    return;
                }
                MapPoint[] points = collectRouteAddresses(1);
                if (points != null) {
                    points[points.length - 1] = new MapPoint(departure);
                    LatLng center = MapUtils.getCenter(points);
                    if (center != null) {
                        MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                        LatLng cameraCenter = new LatLng(centerGeoPoint.getLatitude(), centerGeoPoint.getLongitude());
                        centerPoint = cameraCenter;
                        MapPoint cameraGeoPoint = new MapPoint(cameraCenter.latitude, cameraCenter.longitude);
                        setMapCenter(cameraGeoPoint);
                        drawRoute(cameraGeoPoint, points);
                    }
                    return;
                }
                target = new MapPoint(departure);
            } else {
                if (userInteracted) {
                    return;
                }
                MapPoint[] points = collectRouteAddresses(0);
                if (points != null) {
                    LatLng center = MapUtils.getCenter(points);
                    if (center != null) {
                        MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                        LatLng cameraCenter = new LatLng(centerGeoPoint.getLatitude(), centerGeoPoint.getLongitude());
                        centerPoint = cameraCenter;
                        MapPoint cameraGeoPoint = new MapPoint(cameraCenter.latitude, cameraCenter.longitude);
                        setMapCenter(cameraGeoPoint);
                        drawRoute(cameraGeoPoint, points);
                    }
                    return;
                }
                LocationManager locationManager = LocationManager.getInstance();
                Location defaultLocation = new Location("");
                defaultLocation.setLongitude(locationManager.getDefaultLongitude());
                defaultLocation.setLatitude(locationManager.getDefaultLatitude());
                target = new MapPoint(defaultLocation);
            }
            moveCameraToPosition(target, true);
        }
    }

    /**
     * For ORDERS_HISTORY and its detail mode the points are the recorded track, then the
     * departure, the stops and the arrival of the selected item. A single point moves the camera;
     * more points are spanned unless the map is moving. Stops are checked only for null, not for
     * validity.
     */
    private void showOrdersHistory() {
        OrdersHistoryItem item = DataManager.getInstance().getSelectedHistoryItem();
        if (item == null) {
            return;
        }
        Address departureAddress = item.getDepartureAddress();
        List<Address> stopsAddress = item.getStopsAddress();
        Address arrivalAddress = item.getArrivalAddress();
        List<MapPoint> orderTrack = item.getOrderTrack();
        List<MapPoint> points = orderTrack != null ? new ArrayList<>(orderTrack) : new ArrayList<>();
        if (departureAddress != null && departureAddress.isValid()) {
            points.add(new MapPoint(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        if (!stopsAddress.isEmpty()) {
            for (Address stop : stopsAddress) {
                if (stop != null) {
                    points.add(new MapPoint(stop.getLatitude(), stop.getLongitude()));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.isValid()) {
            points.add(new MapPoint(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }
        if (points.isEmpty()) {
            return;
        }
        int size = points.size();
        MapPoint[] pointArray = new MapPoint[size];
        points.toArray(pointArray);
        if (size == 1) {
            moveCameraToPosition(pointArray[0], true);
        } else {
            LatLng center = MapUtils.getCenter(pointArray);
            centerPoint = center;
            if (center != null && !isMapMoving) {
                MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                setMapCenter(centerGeoPoint);
                drawRoute(centerGeoPoint, pointArray);
            }
        }
    }

    /**
     * For RIPPLE_ANIMATION; nothing happens without a current order. A missing departure is taken
     * from the draft. While the crew is on the way and the trip has not started, the camera moves
     * to the departure. Otherwise a route of at least two points for a non-special type is drawn
     * when shouldShowRoute allows it; the other cases are handled below.
     */
    private void showRippleAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        if (order != null) {
            Address departure = order.getDepartureAddress();
            if (departure == null && activeOrder != null) {
                Address2 activeDeparture = activeOrder.getDepartureAddress();
                if (activeDeparture != null) {
                    departure = new Address(activeDeparture, true);
                }
            }
            MapPoint[] route = order.getRoutePoints();
            int groupId = order.getCrewGroupId();
            CrewType type = CrewTypeManager.getInstance().getType(groupId);
            boolean isSpecialType = type != null && type.isSpecial();
            boolean tripInProgress = OrderManager.getInstance().isOrderInProgress();
            if (OrderManager.getInstance().isCrewOnTheWay() && !tripInProgress) {
                if (departure != null && departure.isValid()) {
                    moveCameraToPosition(new MapPoint(departure.getLatitude(), departure.getLongitude()), true);
                }
            } else {
                Handler routeHandler;
                Runnable routeRunnable;
                if (!isSpecialType && route != null && route.length > 1 && shouldShowRoute() && !tripInProgress) {
                    MapPoint[] validPoints = filterValidPoints(route);
                    LatLng center = MapUtils.getCenter(validPoints);
                    centerPoint = center;
                    if (center == null) {
                        return;
                    }
                    MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                    setMapCenter(centerGeoPoint);
                    routeHandler = new Handler();
                    routeRunnable = () -> drawRoute(centerGeoPoint, validPoints);
                } else {
                    // Reached when the order route is turned off or the trip is running. During
                    // the trip the track is framed; otherwise only the departure is shown.
                    if (!OrderManager.getInstance().isOrderRouteDisplayEnabled() || tripInProgress) {
                        if (tripInProgress) {
                            MapPoint[] track = order.getTrackFromPickup();
                            if (track != null && track.length > 1 && departure != null) {
                                MapPoint[] validTrack = filterValidPoints(track);
                                LatLng departureLatLng = new LatLng(departure.getLatitude(), departure.getLongitude());
                                // During the trip the frame covers the track from pickup plus four
                                // points due north, south, east and west of the departure, each at
                                // the crew's distance from it. Example: a crew 1.2 km away adds
                                // four points 1.2 km from the departure, so the frame covers that
                                // circle. The pulse timer is then restarted.
                                double distance = SphericalUtil.computeDistanceBetween(departureLatLng, new LatLng(
                                        order.getCrew().getLatitude(), order.getCrew().getLongitude()));
                                // Четыре точки вокруг адреса подачи на расстоянии до экипажа
                                LatLng north = SphericalUtil.computeOffset(departureLatLng, distance, 0.0);
                                LatLng south = SphericalUtil.computeOffset(departureLatLng, distance, 180.0);
                                LatLng east = SphericalUtil.computeOffset(departureLatLng, distance, 90.0);
                                LatLng west = SphericalUtil.computeOffset(departureLatLng, distance, 270.0);
                                List<MapPoint> points = new ArrayList<>(Arrays.asList(validTrack));
                                points.add(new MapPoint(north.latitude, north.longitude));
                                points.add(new MapPoint(south.latitude, south.longitude));
                                points.add(new MapPoint(east.latitude, east.longitude));
                                points.add(new MapPoint(west.latitude, west.longitude));
                                MapPoint[] allPoints = new MapPoint[points.size()];
                                points.toArray(allPoints);
                                LatLng center = MapUtils.getCenter(allPoints);
                                centerPoint = center;
                                if (center != null) {
                                    MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                                    setMapCenter(centerGeoPoint);
                                    prepareRouteDisplay();
                                    cancelDebounceTimer();
                                    startDebounceTimer();
                                    new Handler().post(() -> drawRoute(centerGeoPoint, allPoints));
                                    return;
                                }
                            }
                            return;
                        }
                        if (departure != null && departure.isValid()) {
                            // Outside a trip, with route display off, only the departure point is
                            // shown. It is animated only if the last setMarkersDisplayingType call
                            // changed the mode.
                            showOrderPoint(new MapPoint(departure),
                                    previousMarkersDisplayingType != markersDisplayingType);
                        }
                        return;
                    }
                    // Route display is on but there is no usable route, so the order's addresses
                    // are spanned. Null entries leave null slots, which filterValidPoints removes.
                    List<Address> addresses = order.getAddresses();
                    int size = addresses.size();
                    MapPoint[] addressPoints = new MapPoint[size];
                    for (int i = 0; i < size; i++) {
                        Address address = addresses.get(i);
                        if (address != null) {
                            addressPoints[i] = new MapPoint(address.getLatitude(), address.getLongitude());
                        }
                    }
                    if (size <= 0) {
                        return;
                    }
                    MapPoint[] validPoints = filterValidPoints(addressPoints);
                    LatLng center = MapUtils.getCenter(validPoints);
                    centerPoint = center;
                    if (center == null) {
                        return;
                    }
                    MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                    setMapCenter(centerGeoPoint);
                    routeHandler = new Handler();
                    routeRunnable = () -> drawRoute(centerGeoPoint, validPoints);
                }
                // The draw is posted, so prepareRouteDisplay below runs first within the current
                // call, and drawRoute runs afterwards on the same Looper.
                routeHandler.post(routeRunnable);
                prepareRouteDisplay();
            }
        }
    }

    /**
     * For SPECIAL_TRANSPORT_HISTORY the centre comes from the selected option's track, extended by
     * the selected trip's first stop when that stop is valid. If the track gives no centre, the
     * first stop alone becomes the centre. Unless the map is moving, a track with two distinct
     * neighbouring points is drawn; otherwise the camera moves to the first stop or to the centre.
     */
    private void showSpecialTransportHistory() {
        SybeRaManager bundleManager = SybeRaManager.getInstance();
        BundleItem historyItem = bundleManager.getSelectedOption();
        if (historyItem != null && historyItem.getTrack() != null) {
            TripDetails transportOrder = bundleManager.getSelectedAddress();
            MapPoint[] track = historyItem.getTrack();
            if ((centerPoint = MapUtils.getCenter(track)) == null) {
                if (transportOrder != null) {
                    Address address = transportOrder.firstStop();
                    if (address != null && address.isValid()) {
                        centerPoint = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } else if (transportOrder != null) {
                Address address = transportOrder.firstStop();
                if (address != null && address.isValid()) {
                    MapPoint addressPoint = new MapPoint(address.getLatitude(), address.getLongitude());
                    // Example: a 5-point track becomes 6 points, with the first stop appended at
                    // index 5.
                    int length = track.length + 1;
                    MapPoint[] extendedTrack = new MapPoint[length];
                    if (track.length > 0) {
                        System.arraycopy(track, 0, extendedTrack, 0, track.length);
                    }
                    extendedTrack[length - 1] = addressPoint;
                    centerPoint = MapUtils.getCenter(extendedTrack);
                    track = extendedTrack;
                }
            }
            LatLng center = centerPoint;
            if (center != null && !isMapMoving) {
                MapPoint centerGeoPoint = new MapPoint(center.latitude, center.longitude);
                setMapCenter(centerGeoPoint);
                if (hasDistinctPoints(track)) {
                    drawRoute(centerGeoPoint, track);
                } else {
                    if (transportOrder != null) {
                        Address address = transportOrder.firstStop();
                        if (address != null && address.isValid()) {
                            moveCameraToPosition(new MapPoint(address.getLatitude(), address.getLongitude()), true);
                            return;
                        }
                    }
                    moveCameraToPosition(centerGeoPoint, true);
                }
            }
        }
    }

    /**
     * Camera for the work mode: the active item's valid crew, or the work address when that crew
     * is missing or invalid. With no active item it uses the first address of the current bundle.
     * A missing bundle or an empty address list leaves the camera unchanged.
     */
    private void showWorkAddress() {
        BundleItem activeItem = SybeRaManager.getInstance().getActiveItem();
        MapPoint mapPoint;
        if (activeItem != null) {
            Crew crew = activeItem.getCrew();
            Address workAddress = getWorkAddress();
            if (crew == null || !crew.isValid()) {
                if (workAddress != null && workAddress.isValid()) {
                    moveCameraToPosition(new MapPoint(workAddress), true);
                }
                return;
            }
            mapPoint = new MapPoint(crew);
        } else {
            SybeRa bundle = SybeRaManager.getInstance().getSybeRa();
            if (bundle == null) {
                return;
            }
            List<Address> addresses = bundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            Address address = addresses.get(0);
            mapPoint = new MapPoint(address);
        }
        moveCameraToPosition(mapPoint, true);
    }

    /**
     * Never returns null. It drops null and invalid points and returns an empty array when nothing
     * remains or the input is null.
     */
    private MapPoint[] filterValidPoints(MapPoint[] points) {
        if (points != null) {
            List<MapPoint> validPoints = new ArrayList<>();
            for (MapPoint point : points) {
                if (point != null && point.isValid()) {
                    validPoints.add(point);
                }
            }
            if (!validPoints.isEmpty()) {
                return validPoints.toArray(new MapPoint[validPoints.size()]);
            }
        }
        return new MapPoint[0];
    }

    // Вставляет середины отрезков, длина которых более чем вдвое превышает среднюю
    private List<MapPoint> densifyPoints(List<MapPoint> points, int averageDistance) {
        // Each pass copies the list and inserts MapUtils.getMidpoint between every valid
        // neighbouring pair whose truncated distance is more than twice the average; if anything
        // was inserted, the result goes through another pass. Example: an average of 100 m and a
        // 450 m segment give 225 m halves, still over 200, so the next pass cuts them to about 112
        // m. Null or empty input, or an average of zero or less, returns null.
        if (points != null && !points.isEmpty() && averageDistance > 0) {
            int size = points.size();
            List<MapPoint> result = new ArrayList<>((int) (size * 1.25));
            int i = 0;
            boolean inserted = false;
            while (i < size) {
                MapPoint current = points.get(i);
                result.add(current);
                if (++i < size) {
                    MapPoint next = points.get(i);
                    if (current != null && current.isValid() && next != null && next.isValid()) {
                        LatLng from = new LatLng(current.getLatitude(), current.getLongitude());
                        LatLng to = new LatLng(next.getLatitude(), next.getLongitude());
                        if ((double) (int) SphericalUtil.computeDistanceBetween(from, to) / averageDistance > 2.0) {
                            result.add(MapUtils.getMidpoint(from.latitude, from.longitude, to.latitude,
                                    to.longitude));
                            inserted = true;
                        }
                    }
                }
            }
            if (inserted) {
                return densifyPoints(result, averageDistance);
            }
            return result;
        }
        return null;
    }

    // Возвращает среднюю и максимальную длину отрезков
    private Pair<Integer, Integer> computeSegmentStats(MapPoint[] points) {
        // Distances are whole metres from SphericalUtil between consecutive valid pairs, and the
        // average uses integer division. Example: segments of 100, 100 and 700 m give (300, 700).
        // Fewer than two points, no valid pair, or only zero distances give (0, 0).
        Integer zero = 0;
        if (points != null && points.length > 1) {
            List<Integer> distances = new ArrayList<>(points.length);
            long total = 0L;
            int max = 0;
            for (int i = 0; i < points.length; i++) {
                int next = i + 1;
                if (next < points.length) {
                    MapPoint current = points[i];
                    MapPoint following = points[next];
                    if (current != null && current.isValid() && following != null && following.isValid()) {
                        int distance = (int) SphericalUtil.computeDistanceBetween(new LatLng(current.getLatitude(), current.getLongitude()),
                                new LatLng(following.getLatitude(), following.getLongitude()));
                        distances.add(distance);
                        total += (long) distance;
                        if (distance > max) {
                            max = distance;
                        }
                    }
                }
            }
            if (total > 0.0 && !distances.isEmpty()) {
                return Pair.create((int) (total / distances.size()), max);
            }
        }
        return Pair.create(zero, zero);
    }

    /**
     * Sets isUpdateAllowed even when nothing was scheduled, so cancelUpdateDelay lifts the tap
     * throttle at once.
     */
    private void cancelScheduledUpdate() {
        if ((scheduledRunnable != null) && (scheduledHandler != null)) {
            scheduledHandler.removeCallbacks(scheduledRunnable);
            scheduledHandler = null;
            scheduledRunnable = null;
        }
        isUpdateAllowed = true;
    }

    /**
     * Uses the current map position when asked to, while a geocode runs, or without a draft.
     * Otherwise it goes by addressTypeToSelectByMoving: the edited arrival (or the current
     * position if there is none), the current position for NONE, or the draft departure for either
     * departure kind. The departure kinds return null when that departure is missing or invalid;
     * other kinds fall through to the current position.
     */
    private LatLng computeCenterPoint(boolean useMapCenter) {
        // Если запрошен центр карты
        if (useMapCenter) {
            MapPoint mapPoint = getCurrentPosition();
            return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        }

        // Пока идет геокодирование - текущая позиция
        if (AddressService.getInstance().isGeocodingInProgress()) {
            MapPoint mapPoint = getCurrentPosition();
            return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        }

        // Определяем активный заказ
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        if (activeOrder == null) {
            MapPoint mapPoint = getCurrentPosition();
            return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        }

        // Выбор точки в зависимости от типа адреса
        if (addressTypeToSelectByMoving != null) {
            ActiveOrder currentActiveOrder = OrderManager.getInstance().getOrderDraft();

            switch (addressTypeToSelectByMoving) {
                case ARRIVAL: {
                    int activeIndex = OrderManager.getInstance().getEditingArrivalIndex();
                    Address2 arrivalGeoPoint = currentActiveOrder.getAddressAt(activeIndex);
                    if (arrivalGeoPoint != null) {
                        return new LatLng(arrivalGeoPoint.getLatitude(), arrivalGeoPoint.getLongitude());
                    }
                    MapPoint mapPoint = getCurrentPosition();
                    return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
                }
                case NONE: {
                    MapPoint mapPoint = getCurrentPosition();
                    return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
                }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE: {
                    Address2 departureGeoPoint = activeOrder.getDepartureAddress();
                    return (departureGeoPoint != null && departureGeoPoint.isValid()) ?
                            new LatLng(departureGeoPoint.getLatitude(), departureGeoPoint.getLongitude()) : null;
                }
                default:
                    break;
            }
        }

        MapPoint mapPoint = getCurrentPosition();
        return new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
    }

    /**
     * Returns the input itself when it is null, empty or entirely null; otherwise a new array of
     * the non-null entries in their original order.
     */
    private MapPoint[] removeNullPoints(MapPoint[] geoPointArray) {
        if ((geoPointArray == null) || (geoPointArray.length <= 0)) {
            return geoPointArray;
        }

        List<MapPoint> mutableList = new ArrayList<>(Arrays.asList(geoPointArray));
        List<MapPoint> filteredList = new ArrayList<>();

        for (MapPoint value : mutableList) {
            if (value != null) {
                filteredList.add(value);
            }
        }

        if (!filteredList.isEmpty()) {
            return filteredList.toArray(new MapPoint[filteredList.size()]);
        } else {
            return geoPointArray;
        }
    }

    /**
     * Concatenates the track to pickup, the intermediate point and the track from pickup into a
     * new array with specialPointsAdded null slots at the end for the caller to fill. Each track
     * is used only if it has more than one point. Example: 3 + 1 + 4 points with 2 extra slots
     * give length 10, with slots 8 and 9 null. No order or no data gives null.
     */
    private MapPoint[] collectRouteAddresses(int specialPointsAdded) {
        MapPoint[] geoPoint2Arr = null;
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            List<MapPoint> combinedList = new ArrayList<>();

            // Добавляем трек до подачи
            MapPoint[] trackToPickup = currentOrder.getTrackToPickup(false);
            if ((trackToPickup != null) && (trackToPickup.length > 1)) {
                combinedList.addAll(Arrays.asList(trackToPickup));
            }

            // Добавляем промежуточную точку
            MapPoint intermediatePoint = currentOrder.getIntermediatePoint();
            if ((intermediatePoint != null) && intermediatePoint.isValid()) {
                combinedList.add(intermediatePoint);
            }

            // Добавляем трек после подачи
            MapPoint[] trackFromPickup = currentOrder.getTrackFromPickup();
            if ((trackFromPickup != null) && (trackFromPickup.length > 1)) {
                combinedList.addAll(Arrays.asList(trackFromPickup));
            }

            // Свободные места в конце массива заполняет вызывающий код
            if (!combinedList.isEmpty()) {
                geoPoint2Arr = combinedList.toArray(new MapPoint[combinedList.size() + specialPointsAdded]);
            }
        }

        return geoPoint2Arr;
    }

    /**
     * The reset runs on this thread's Looper after 1000 ms, and cancelScheduledUpdate can remove
     * it earlier.
     */
    private void scheduleUpdateReset() {
        scheduledHandler = new Handler();
        scheduledRunnable = MapViewBase.this::resetUpdateFlag;
        scheduledHandler.postDelayed(scheduledRunnable, 1000L);
    }

    /**
     * Entries are tagged in order: the departure with 0, the middle draft entries with 2, and the
     * draft arrival with 1. The first and last draft entries are not treated as stops, so a
     * 4-entry list yields entries 1 and 2. Stops are checked only for null. The list is empty in
     * PRE_SCREEN_CREWS mode or in manual address mode.
     */
    private List<IndexedLocation> getAddresses() {
        List<IndexedLocation> indexedLocations = new ArrayList<>();

        // В режиме предварительного выбора экипажей - возвращаем пустой список
        if (markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
            return indexedLocations;
        }

        if (AddressService.getInstance().isManualAddressMode()) {
            return indexedLocations;
        }

        OrderManager orderManager = OrderManager.getInstance();
        Address2 startPoint = orderManager.getDepartureAddress();
        if ((startPoint != null) && startPoint.isValid()) {
            indexedLocations.add(new IndexedLocation(startPoint, 0));
        }

        List<Address2> stops = orderManager.getOrderDraft().getAddresses();
        if ((stops != null) && (stops.size() > 2)) {
            int stopsCount = stops.size() - 1;
            for (int i = 1; i < stopsCount; i++) {
                Address2 stop = stops.get(i);
                if (stop != null) {
                    indexedLocations.add(new IndexedLocation(stop, 2));
                }
            }
        }

        Address2 endPoint = orderManager.getOrderDraft().getArrivalAddress();
        if ((endPoint != null) && endPoint.isValid()) {
            indexedLocations.add(new IndexedLocation(endPoint, 1));
        }

        return indexedLocations;
    }

    /**
     * A null tab is stored as NEAREST. Any other tab value returns null, which
     * showAvailableCrewsOnMap treats as no crews.
     */
    private List<Crew> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewListTab.NEAREST;
        }

        List<Crew> availableCrews = null;
        AppSettings settings = AppSettings.getInstance();

        if (selectedListTab.equals(CrewListTab.NEAREST)) {
            availableCrews = settings.getNearestCrews();
        } else if (selectedListTab.equals(CrewListTab.MOST_RATED)) {
            availableCrews = settings.getMostRatedCrews();
        } else if (selectedListTab.equals(CrewListTab.FAVOURITE)) {
            availableCrews = settings.getFavouriteCrews();
        }

        return availableCrews;
    }

    /**
     * The group id comes from the current order, else from the selected crew type, else 0, and is
     * passed to AppSettings.filterCrews as the filter.
     */
    private int getCrewGroupFromOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            return currentOrder.getCrewGroupId();
        }

        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (selectedType != null) {
            return selectedType.getGroupId();
        }

        return 0;
    }

    /**
     * Returns the first address of the current bundle, or null.
     */
    private Address getWorkAddress() {
        SybeRa order = SybeRaManager.getInstance().getSybeRa();
        if (order == null) {
            return null;
        }

        List<Address> addresses = order.getAddresses();
        if ((addresses != null) && !addresses.isEmpty()) {
            return addresses.get(0);
        }

        return null;
    }

    /**
     * Recomputed on each initViews(), so both track colours follow the current accent colour
     * resource.
     */
    private void updateTrackColors() {
        int alpha;
        int baseColor;
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        // Определяем яркость цвета акцента
        boolean isDarkAccent = BitmapUtils.getBrightness(accentColor) < 127;

        // Выбираем прозрачность трека в зависимости от яркости
        if (isDarkAccent) {
            // Для темного акцента используем более прозрачный трек
            baseColor = getResources().getColor(R.color.accent);
            // With alpha out of 255, 40 gives about 16 % opacity for dark accents and 70 about 27
            // % for light ones; a brightness below 127 counts as dark.
            alpha = 40;
        } else {
            // Для светлого акцента используем более плотный трек
            baseColor = getResources().getColor(R.color.accent);
            alpha = 70;
        }

        // Создаем основной цвет трека
        trackColor = ColorUtils.setAlphaComponent(baseColor, alpha);

        // Создаем полностью прозрачную версию для анимации появления/исчезновения
        trackColorTransparent = ColorUtils.setAlphaComponent(trackColor, 0);
    }

    /**
     * This is the marker half of refresh(), and updateOnFirstInitiate is the camera half. A null
     * mode clears the crew tab and shows visible crews around the device location, and modes
     * without a case draw nothing.
     */
    protected void updateByMarkersType() {
        if (markersDisplayingType == null) {
            selectedListTab = null;
            Location currentLocation = location.LocationManager.getInstance().getLocation();
            showLocationCrews(currentLocation);
            return;
        }

        switch (markersDisplayingType) {
            case MAIN_SCREEN_CREWS:
                showMainScreenMarkers();
                break;
            case PRE_SCREEN_CREWS:
                showPreScreenMarkers();
                break;
            case RIPPLE_ANIMATION:
                onRippleUpdate();
                break;
            case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                showAvailableCrewsOnMap();
                break;
            case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                showOrderedDepartureMarkers();
                break;
            case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                showOrderedArrivalMarkers();
                break;
            case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                showWorkAddressTech();
                break;
            case SPECIAL_TRANSPORT_HISTORY:
                showSpecialTransportMarkers();
                break;
            case ORDERS_HISTORY:
            case ORDERS_HISTORY_DETAIL:
                showOrdersHistoryMarkers();
                break;
            case CHAT:
                showNearbyLocation();
                break;
            case ORDER_EDIT:
                updateOrderEditMarkers();
                break;
            case DRIVER_LOCATION:
                showOrderMarkers();
                break;
            default:
                break;
        }
    }

    /**
     * True only when both tracks around pickup have at least one point; setBalancedTrack then does
     * not put the crew position first.
     */
    private boolean hasBothRoutes() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        boolean isFirstRoute = false;

        if (currentOrder != null) {
            MapPoint[] firstRoute = currentOrder.getTrackToPickup(true);
            MapPoint[] secondRoute = currentOrder.getTrackFromPickup();

            if ((firstRoute != null) && (firstRoute.length > 0) &&
                    (secondRoute != null) && (secondRoute.length > 0)) {
                isFirstRoute = true;
            }
        }

        return isFirstRoute;
    }

    /**
     * Markers for RIPPLE_ANIMATION with a current order: the departure, with the default
     * coordinates written into it if invalid, and the arrival and middle stops unless the crew is
     * on the way. Crews are added only on SelectCrewActivity with crew choice enabled, followed by
     * road events and a route. While the crew is on the way the combined track is drawn
     * highlighted with id -107 together with the crew; otherwise the order's route uses id -104.
     */
    private void updateMarkersForOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AppSettings appSettings = AppSettings.getInstance();
        Address departure = null;
        Address arrival = null;

        if (order != null) {
            departure = order.getDepartureAddress();
        }

        if (order != null) {
            arrival = order.getArrivalAddress();
        }

        List<MapObjectDescriptor> allMarkers;
        // Holds OrderManager's isCrewOnTheWay() result, which hides arrival and stops and switches
        // the route to the track.
        boolean isEditing = OrderManager.getInstance().isCrewOnTheWay();
        allMarkers = new ArrayList<>();

        if (departure != null) {
            if (!departure.isValid()) {
                fillFromMapCenter(departure);
            }
            IndexedLocation indexedLocation = new IndexedLocation(new Address2(departure), 0);
            MapObjectDescriptor departureMarker = CrewMarkerFactory.createAddressMarker(indexedLocation);
            if (departureMarker != null) {
                allMarkers.add(departureMarker);
            }
        }

        if ((arrival != null) && arrival.isValid() && !isEditing) {
            IndexedLocation indexedLocation = new IndexedLocation(new Address2(arrival), 1);
            MapObjectDescriptor arrivalMarker = CrewMarkerFactory.createAddressMarker(indexedLocation);
            if (arrivalMarker != null) {
                allMarkers.add(arrivalMarker);
            }
        }

        if ((order != null) && !isEditing) {
            List<Address> stops = order.getAddresses();
            if ((stops != null) && (stops.size() > 2)) {
                int stopCount = stops.size() - 1;
                for (int i = 1; i < stopCount; i++) {
                    Address stop = stops.get(i);
                    if ((stop != null) && stop.isValid()) {
                        IndexedLocation indexedLocation = new IndexedLocation(new Address2(stop), 2);
                        allMarkers.add(CrewMarkerFactory.createAddressMarker(indexedLocation));
                    }
                }
            }
        }

        List<Crew> crews = null;
        if (getContext() instanceof SelectCrewActivity && !AppSettings.getInstance().isCrewChoiceDisabled()) {
            int filter = getCrewGroupFromOrder();
            crews = appSettings.filterCrews(appSettings.getCrews(), false, filter);
        }

        List<MapObjectDescriptor> crewMarkers = new ArrayList<>();

        if (crews != null) {
            crewMarkers = CrewMarkerFactory.createCrewMarkers(crews);
        }

        List<MapObjectDescriptor> result = new ArrayList<>();
        result.addAll(allMarkers);
        result.addAll(crewMarkers);

        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    result.addAll(eventMarkers);
                }
            }
        }

        // Отрисовываем маршруты
        if (order != null) {

            if (isEditing) {
                // Экипаж едет к подаче - рисуем его трек и сам экипаж
                MapPoint[] editingPoints = getRouteForOrder(order);
                if ((editingPoints != null) && (editingPoints.length > 1)) {
                    MapObjectDescriptor routeDesc = CrewMarkerFactory.createRouteDescriptor(editingPoints, -107);
                    if (routeDesc instanceof Route) {
                        Route route = (Route) routeDesc;
                        route.setHighlighted(true);
                    }
                    result.add(routeDesc);
                }

                Crew editingCrew = order.getCrew();
                if ((editingCrew != null) && editingCrew.isValid()) {
                    MapObjectDescriptor editCrewMarker = CrewMarkerFactory.createCrewMarker(editingCrew);
                    result.add(editCrewMarker);
                }
            } else {
                // Обычный режим - только маршрут
                MapPoint[] standardPoints = order.getRoutePoints();
                if ((standardPoints != null) && (standardPoints.length > 1)) {
                    MapObjectDescriptor standardRoute = CrewMarkerFactory.createRouteDescriptor(standardPoints, -104);
                    result.add(standardRoute);
                }
            }
        }

        // Отображаем все маркеры на карте
        if (!result.isEmpty()) {
            showMarkers(result, isFirstUpdate);
            isFirstUpdate = false;
        }
    }

    /**
     * Same layout as updateMarkersForOrder but built from the draft and without the
     * crew-on-the-way case. The route comes from the preliminary cost info when it has more than
     * one point. Without a draft nothing is updated.
     */
    private void updateMarkersForCrews() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        ActiveOrder activeOrder = orderManager.getOrderDraft();

        if (activeOrder == null) {
            return;
        }

        Address2 departure = activeOrder.getDepartureAddress();
        Address2 arrival = activeOrder.getArrivalAddress();

        List<MapObjectDescriptor> allMarkers;

        allMarkers = new ArrayList<>();

        // Добавляем маркер точки отправления
        if (departure != null) {
            if (!departure.isValid()) {
                fillFromMapCenter(departure);
            }

            MapObjectDescriptor departureMarker = CrewMarkerFactory.createAddressMarker(new IndexedLocation(departure, 0));
            if (departureMarker != null) {
                allMarkers.add(departureMarker);
            }
        }

        // Добавляем маркер точки прибытия
        if ((arrival != null) && arrival.isValid()) {
            MapObjectDescriptor arrivalMarker = CrewMarkerFactory.createAddressMarker(new IndexedLocation(arrival, 1));
            if (arrivalMarker != null) {
                allMarkers.add(arrivalMarker);
            }
        }

        // Добавляем промежуточные точки (остановки)
        List<Address2> stops = activeOrder.getAddresses();
        if ((stops != null) && (stops.size() > 2)) {
            int stopCount = stops.size() - 1;

            for (int i = 1; i < stopCount; i++) {
                Address2 stop = stops.get(i);
                if ((stop != null) && stop.isValid()) {
                    allMarkers.add(CrewMarkerFactory.createAddressMarker(new IndexedLocation(stop, 2)));
                }
            }
        }

        // Получаем список доступных экипажей
        List<Crew> crews = null;
        if (getContext() instanceof SelectCrewActivity && !AppSettings.getInstance().isCrewChoiceDisabled()) {
            int filter = getCrewGroupFromOrder();
            crews = appSettings.filterCrews(appSettings.getCrews(), false, filter);
        }

        List<MapObjectDescriptor> crewMarkers = new ArrayList<>();
        if (crews != null) {
            crewMarkers = CrewMarkerFactory.createCrewMarkers(crews);
        }

        // Объединяем все маркеры
        List<MapObjectDescriptor> result = new ArrayList<>();
        result.addAll(allMarkers);
        result.addAll(crewMarkers);

        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    result.addAll(eventMarkers);
                }
            }
        }

        // Добавляем предварительно рассчитанный маршрут (если есть)
        OrderPreliminaryInfo preliminaryResult = orderManager.getPreliminaryInfo();
        if (preliminaryResult != null) {
            MapPoint[] routePoints = preliminaryResult.getRoutePoints();
            if ((routePoints != null) && (routePoints.length > 1)) {
                MapObjectDescriptor route = CrewMarkerFactory.createRouteDescriptor(routePoints, -104);
                result.add(route);
            }
        }

        // Отображаем все маркеры на карте
        if (!result.isEmpty()) {
            showMarkers(result, isFirstUpdate);
            isFirstUpdate = false;
        }
    }

    /**
     * Shows only the device location marker. Running animators are cancelled, and the list reaches
     * showMarkers even when it is empty.
     */
    private void showNearbyLocation() {
        List<MapObjectDescriptor> markers = new ArrayList<>();

        Location currentLocation = location.LocationManager.getInstance().getLocation();
        if (currentLocation != null) {
            MapObjectDescriptor marker = createLocationMarker(currentLocation);
            if (marker != null) {
                markers.add(marker);
            }
        }

        clearAnimators();
        showMarkers(markers, true);
    }

    /**
     * Markers for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. showMarkers first gets null, then the
     * list: the departure from the order or the draft, and crews only when they are not hidden, no
     * crew is confirmed and a current order is not a pre-order. Road events follow, then route and
     * arrival when the selected crew is invalid, then the order's crew and the intermediate point.
     * The method ends by stopping the pulse timer.
     */
    private void showAvailableCrewsOnMap() {
        needToUpdateCrews = true;
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        MapPoint intermediatePoint = null;
        Address departure;
        if (order != null) {
            departure = order.getDepartureAddress();
        } else {
            departure = null;
        }
        boolean crewConfirmed = order != null && order.isCrewConfirmed() && order.getCrew() != null;
        List<Crew> availableCrews;
        if (!AppSettings.getInstance().areCrewsHidden() && !crewConfirmed && order != null && !order.isPreOrder()) {
            availableCrews = getAvailableCrews();
        } else {
            availableCrews = null;
        }
        List<MapObjectDescriptor> markers = new ArrayList<>();
        showMarkers(null, true);
        MapObjectDescriptor departureMarker;
        if (departure == null) {
            Address2 departureAddress = orderManager.getDepartureAddress();
            if (departureAddress != null) {
                departureMarker = new MapObjectDescriptor(departureAddress, true);
            } else {
                departureMarker = null;
            }
        } else {
            departureMarker = new MapObjectDescriptor(departure, true);
        }
        if (departureMarker != null) {
            markers.add(departureMarker);
        }
        List<Crew> crews = new ArrayList<>();
        Crew selectedCrew = orderManager.getSelectedCrew();
        if (availableCrews != null) {
            // Выбранный экипаж ставится в конец списка
            if (selectedCrew != null && !availableCrews.isEmpty()) {
                // Example: available crews A, B and C with B selected give A, C, B. The selected
                // crew is appended even if it is not in the available list, and an empty list with
                // a selection gives just the selection.
                for (Crew crew : availableCrews) {
                    if (crew != null && !crew.equals(selectedCrew)) {
                        crews.add(crew);
                    }
                }
                crews.add(selectedCrew);
            } else if (!availableCrews.isEmpty()) {
                crews.addAll(availableCrews);
            } else if (selectedCrew != null) {
                crews.add(selectedCrew);
            }
            // The selection is highlighted only while isOrderNotAssigned holds.
            markers.addAll(isOrderNotAssigned()
                    ? CrewMarkerFactory.createCrewMarkersWithSelection(crews, selectedCrew)
                    : CrewMarkerFactory.createCrewMarkersWithSelection(crews, null));
        }
        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }
        // Route and arrival markers are added only while a selected crew exists without valid
        // coordinates.
        if (selectedCrew != null && !selectedCrew.isValid()) {
            if (OrderManager.getInstance().hasRoute() && OrderManager.getInstance().isRouteShown()) {
                MapPoint[] routePoints = OrderManager.getInstance().getPreliminaryRoutePoints();
                if (routePoints == null || routePoints.length == 0) {
                    routePoints = OrderManager.getInstance().getRoutePoints();
                }
                CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
                // A route is added for crew types that are not special when routePoints is null or
                // has more than one point; a null array is passed to createRouteDescriptor
                // unchanged.
                if (!(type != null && type.isSpecial()) && (routePoints == null || routePoints.length > 1)) {
                    markers.add(CrewMarkerFactory.createRouteDescriptor(routePoints, -104));
                }
            }
            Address arrival;
            if (order != null) {
                arrival = order.getArrivalAddress();
            } else {
                arrival = null;
            }
            if (arrival != null && arrival.isValid()) {
                MapObjectDescriptor arrivalMarker =
                        CrewMarkerFactory.createAddressMarker(new IndexedLocation(new Address2(arrival), 1));
                if (arrivalMarker != null) {
                    markers.add(arrivalMarker);
                }
            }
        }
        if (order != null && order.getCrew() != null && order.getCrew().isValid()) {
            markers.add(CrewMarkerFactory.createCrewMarker(order.getCrew()));
        }
        if (order != null) {
            intermediatePoint = order.getIntermediatePoint();
        }
        if (intermediatePoint != null && intermediatePoint.isValid()) {
            Address2 pointAddress = new Address2();
            pointAddress.setLatitude(intermediatePoint.getLatitude());
            pointAddress.setLongitude(intermediatePoint.getLongitude());
            MapObjectDescriptor pointMarker = CrewMarkerFactory.createPointMarker(new IndexedLocation(pointAddress, 2));
            if (pointMarker != null) {
                markers.add(pointMarker);
            }
        }
        showMarkers(markers, true);
        cancelDebounceTimer();
    }

    /**
     * Markers for DRIVER_LOCATION with a current order: the crew at the order's reported car
     * location, or at its own position; the device location when both coordinates are non-zero;
     * and the departure. Without an order it shows the history item's driver location as a history
     * crew marker with the order id, and the item's departure. Nothing is shown when no marker
     * results.
     */
    private void showOrderMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapObjectDescriptor firstMarker;
        MapObjectDescriptor mainMarker = null;
        List<MapObjectDescriptor> markers;

        if (order != null) {
            Location orderLocation = order.getCrewLocation();
            MapObjectDescriptor firstMarkerLocal;

            if ((orderLocation != null) && (orderLocation.getLatitude() != 0.0) &&
                    (orderLocation.getLongitude() != 0.0)) {
                Crew orderCrew = order.getCrew();
                if (orderCrew != null) {
                    // A new Crew carries the id and car description, so the reported location is
                    // drawn without changing the order's own Crew object.
                    Crew crew = new Crew();
                    crew.setLatitude(orderLocation.getLatitude());
                    crew.setLongitude(orderLocation.getLongitude());
                    crew.setId(orderCrew.getId());
                    crew.setCarDescription(orderCrew.getCarDescription());
                    if (crew.isValid()) {
                        firstMarkerLocal = CrewMarkerFactory.createCrewMarker(crew);
                    } else {
                        firstMarkerLocal = null;
                    }
                } else {
                    firstMarkerLocal = null;
                }
            } else {
                Crew orderCrew = order.getCrew();
                if ((orderCrew != null) && orderCrew.isValid()) {
                    firstMarkerLocal = CrewMarkerFactory.createCrewMarker(orderCrew);
                } else {
                    firstMarkerLocal = null;
                }
            }
            firstMarker = firstMarkerLocal;

            Location currentLocation = location.LocationManager.getInstance().getLocation();
            MapObjectDescriptor secondMarker;

            if ((currentLocation != null) &&
                    (currentLocation.getLatitude() != 0.0) &&
                    (currentLocation.getLongitude() != 0.0)) {
                secondMarker = createLocationMarker(currentLocation);
            } else {
                secondMarker = null;
            }

            Address departure = order.getDepartureAddress();
            if (departure != null && departure.isValid()) {
                mainMarker = new MapObjectDescriptor(departure, true);
            }

            List<MapObjectDescriptor> markerList = new ArrayList<>();
            if (firstMarker != null) {
                markerList.add(firstMarker);
            }
            if (secondMarker != null) {
                markerList.add(secondMarker);
            }
            if (mainMarker != null) {
                markerList.add(mainMarker);
            }
            if (markerList.isEmpty()) {
                return;
            }
            markers = markerList;
        } else {
            OrdersHistoryItem item = DataManager.getInstance().getSelectedHistoryItem();
            Location location = DataManager.getInstance().getDriverLocation();

            if (location == null) {
                return;
            }

            OrdersHistoryDetails details = item != null ? item.getHistoryItemDetails() : null;
            MapObjectDescriptor firstMarkerLocal;

            // A zero latitude or longitude counts as no location, and the marker also needs the
            // item's details.
            if ((location.getLatitude() == 0.0) || (location.getLongitude() == 0.0) || (details == null)) {
                firstMarkerLocal = null;
            } else {
                Crew crew = new Crew();
                crew.setCarDescription(item.getAssignedCrew() != null ? item.getAssignedCrew().getCarDescription() : null);
                crew.setLatitude(location.getLatitude());
                crew.setLongitude(location.getLongitude());
                crew.setId((int) item.getOrderId());
                if (crew.isValid()) {
                    firstMarkerLocal = CrewMarkerFactory.createHistoryCrewMarker(crew);
                } else {
                    firstMarkerLocal = null;
                }
            }
            firstMarker = firstMarkerLocal;

            if (item != null) {
                Address departure = item.getDepartureAddress();
                if ((departure != null) && departure.isValid()) {
                    mainMarker = new MapObjectDescriptor(departure, true);
                }
            }

            List<MapObjectDescriptor> markerList = new ArrayList<>();
            if (firstMarker != null) {
                markerList.add(firstMarker);
            }
            if (mainMarker != null) {
                markerList.add(mainMarker);
            }
            if (markerList.isEmpty()) {
                return;
            }
            markers = markerList;
        }

        // Общая часть: остановка таймера и отображение
        cancelDebounceTimer();
        showMarkers(markers, true);
    }

    /**
     * True when there is no order, no state, or a state of "waiting_confirm" or "driver_refused".
     */
    private boolean isOrderNotAssigned() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return (order == null)
                || (order.getState() == null)
                || (order.getState().equals("waiting_confirm"))
                || (order.getState().equals("driver_refused"));
    }

    /**
     * Markers for MAIN_SCREEN_CREWS. Crews appear only with no active bundle and a selected type
     * that neither hides crews nor is special. The device location is added only in manual address
     * mode with no addresses, and non-special types get a route descriptor whose points may be
     * null. Markers animate only when CrewTypeManager asks for a refresh, and that request is then
     * cleared.
     */
    private void showMainScreenMarkers() {
        selectedListTab = null;
        List<Crew> crewList = null;

        CrewTypeManager typeManager = CrewTypeManager.getInstance();
        CrewType selectedType = typeManager.getSelectedCrewType();

        boolean showCrews = !SybeRaManager.getInstance().isActive()
                && (selectedType != null)
                && !selectedType.isCrewsHidden()
                && !selectedType.isSpecial();

        if (showCrews) {
            crewList = AppSettings.getInstance().getVisibleCrews();
        }

        List<IndexedLocation> addressList = getAddresses();

        boolean needUpdate = typeManager.needsMarkersRefresh();

        Crew selectedCrew = OrderManager.getInstance()
                .getOrderDraft()
                .getSelectedCrew();

        List<MapObjectDescriptor> markers = CrewMarkerFactory.createMarkers(
                crewList,
                addressList,
                OrderManager.getInstance().isCrewSelectionEnabled() ? selectedCrew : null,
                LocationManager.getInstance().isMarkerAnimationEnabled(true)
        );

        Location currentLocation = location.LocationManager.getInstance().getLocation();

        if ((currentLocation != null) && addressList.isEmpty()
                && AddressService.getInstance().isManualAddressMode()) {
            MapObjectDescriptor descriptor = createLocationMarker(currentLocation);
            if (descriptor != null) {
                markers.add(descriptor);
            }
        }

        if ((selectedType != null) && !selectedType.isSpecial()) {
            MapPoint[] routePoints = OrderManager.getInstance().getRoutePoints();
            MapObjectDescriptor routeMarker = CrewMarkerFactory.createRouteDescriptor(routePoints, -104);
            markers.add(routeMarker);
        }

        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }

        clearAnimators();
        showMarkers(markers, needUpdate);

        if (needUpdate) {
            CrewTypeManager.getInstance().setNeedsMarkersRefresh(false);
        }
    }

    /**
     * Stops the pulse timer, shows only the device location, then lets the subclass refresh its
     * markers.
     */
    private void updateOrderEditMarkers() {
        cancelDebounceTimer();
        showNearbyLocation();
        refreshMarkers();
    }

    /**
     * Markers for ORDERED_CREW_AND_ARRIVAL_ADDRESS. A hidden crew position drops the selected crew
     * and leaves the assigned crew unset; otherwise the order's crew is preferred over the
     * selected one. The arrival is the order's valid one, else the draft's valid one; with
     * neither, a default-coordinates placeholder appears only when no valid assigned crew exists.
     * Markers animate once after needToUpdateCrews was set.
     */
    private void showOrderedArrivalMarkers() {
        Crew assignedCrew = null;
        selectedListTab = null;
        List<MapObjectDescriptor> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order activeOrder = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getSelectedCrew();
        Address2 arrivalAddress = orderManager.getOrderDraft().getArrivalAddress();
        Crew orderCrew = activeOrder != null ? activeOrder.getCrew() : null;

        Address orderArrivalAddress = null;
        if (activeOrder != null) {
            orderArrivalAddress = activeOrder.getArrivalAddress();
        }

        if (orderManager.isCrewPositionHidden()) {
            selectedCrew = null;
        } else {
            assignedCrew = orderCrew;
        }

        // Добавляем маркер экипажа
        if ((assignedCrew != null) && assignedCrew.isValid()) {
            MapObjectDescriptor descriptor = CrewMarkerFactory.createCrewMarker(assignedCrew);
            markers.add(descriptor);
        } else if ((selectedCrew != null) && selectedCrew.isValid()) {
            MapObjectDescriptor descriptor = CrewMarkerFactory.createCrewMarker(selectedCrew);
            markers.add(descriptor);
        }

        // Добавляем маркер адреса прибытия
        if ((orderArrivalAddress != null) && orderArrivalAddress.isValid()) {
            MapObjectDescriptor descriptor = new MapObjectDescriptor(orderArrivalAddress, false);
            markers.add(descriptor);
        } else if ((arrivalAddress == null) || !arrivalAddress.isValid()) {
            if ((assignedCrew == null) || !assignedCrew.isValid()) {
                Address2 address = new Address2();
                fillFromMapCenter(address);
                MapObjectDescriptor descriptor = new MapObjectDescriptor(address, false);
                markers.add(descriptor);
            }
        } else {
            MapObjectDescriptor descriptor = new MapObjectDescriptor(arrivalAddress, false);
            markers.add(descriptor);
        }

        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }

        // Вызываем обновление, если есть маркеры
        if (!markers.isEmpty()) {
            clearAnimators();
            showMarkers(markers, needToUpdateCrews);
            needToUpdateCrews = false;
        }

        cancelDebounceTimer();
    }

    /**
     * True once an element differs from the one before it. Example: A, A, B gives true, while A, A
     * or a single point gives false.
     */
    private boolean hasDistinctPoints(MapPoint[] points) {
        if (points != null && points.length > 1) {
            MapPoint previous = null;
            for (MapPoint point : points) {
                if (previous != null && !previous.equals(point)) {
                    return true;
                }
                previous = point;
            }
        }
        return false;
    }

    /**
     * Markers for ORDERED_CREW_AND_DEPARTURE_ADDRESS: the order's crew, else the selected crew,
     * and none while the position is hidden. Then the departure from the order (default
     * coordinates written into an invalid one) or from the draft, road events, the track to pickup
     * as -106, the intermediate point, and the track from pickup as -107. Never animated; the
     * pulse timer is stopped.
     */
    private void showOrderedDepartureMarkers() {
        MapPoint[] trackFromPickup = null;
        selectedListTab = null;
        List<MapObjectDescriptor> markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew selectedCrew = orderManager.getSelectedCrew();
        ActiveOrder activeOrder = orderManager.getOrderDraft();
        Crew orderCrew;
        if (order != null) {
            orderCrew = order.getCrew();
        } else {
            orderCrew = null;
        }
        Address departure;
        if (order != null) {
            departure = order.getDepartureAddress();
        } else {
            departure = null;
        }
        if (orderManager.isCrewPositionHidden()) {
            selectedCrew = null;
            orderCrew = null;
        }
        if (orderCrew != null && orderCrew.isValid()) {
            markers.add(CrewMarkerFactory.createCrewMarker(orderCrew));
        } else if (selectedCrew != null && selectedCrew.isValid()) {
            markers.add(CrewMarkerFactory.createCrewMarker(selectedCrew));
        }
        if (departure != null) {
            if (!departure.isValid()) {
                fillFromMapCenter(departure);
            }
            markers.add(new MapObjectDescriptor(departure, true));
        } else if (activeOrder != null && activeOrder.getDepartureAddress() != null) {
            Address2 activeDeparture = activeOrder.getDepartureAddress();
            markers.add(new MapObjectDescriptor(activeDeparture, true));
        }
        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }
        MapPoint[] trackToPickup;
        if (order != null) {
            trackToPickup = order.getTrackToPickup(false);
        } else {
            trackToPickup = null;
        }
        if (trackToPickup != null && trackToPickup.length > 1) {
            markers.add(CrewMarkerFactory.createRouteDescriptor(trackToPickup, -106));
        }
        MapPoint intermediatePoint;
        if (order != null) {
            intermediatePoint = order.getIntermediatePoint();
        } else {
            intermediatePoint = null;
        }
        if (intermediatePoint != null && intermediatePoint.isValid()) {
            Address2 pointAddress = new Address2();
            pointAddress.setLatitude(intermediatePoint.getLatitude());
            pointAddress.setLongitude(intermediatePoint.getLongitude());
            MapObjectDescriptor pointMarker = CrewMarkerFactory.createPointMarker(new IndexedLocation(pointAddress, 2));
            if (pointMarker != null) {
                markers.add(pointMarker);
            }
        }
        if (order != null) {
            trackFromPickup = order.getTrackFromPickup();
        }
        if (trackFromPickup != null && trackFromPickup.length > 1) {
            markers.add(CrewMarkerFactory.createRouteDescriptor(trackFromPickup, -107));
        }
        if (!markers.isEmpty()) {
            clearAnimators();
            showMarkers(markers, false);
            needToUpdateCrews = false;
        }
        cancelDebounceTimer();
    }

    /**
     * History markers: the departure tagged 0, valid stops tagged 2, and the arrival tagged 3 in
     * ORDERS_HISTORY or 4 in the detail mode. They are built without crews and with the factory's
     * animation flag off, plus the recorded track as -104. Nothing is shown when the item has no
     * valid address.
     */
    private void showOrdersHistoryMarkers() {
        OrdersHistoryItem item = DataManager.getInstance().getSelectedHistoryItem();
        if (item == null) {
            return;
        }
        List<IndexedLocation> addresses = new ArrayList<>();
        Address departureAddress = item.getDepartureAddress();
        List<Address> stopsAddress = item.getStopsAddress();
        Address arrivalAddress = item.getArrivalAddress();
        if (departureAddress != null && departureAddress.isValid()) {
            addresses.add(new IndexedLocation(new Address2(departureAddress), 0));
        }
        if (!stopsAddress.isEmpty()) {
            for (Address stop : stopsAddress) {
                if (stop != null && stop.isValid()) {
                    Address2 stopAddress = new Address2(stop);
                    addresses.add(new IndexedLocation(stopAddress, 2));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.isValid()) {
            addresses.add(new IndexedLocation(new Address2(arrivalAddress),
                    markersDisplayingType == MapMode.ORDERS_HISTORY ? 3 : 4));
        }
        if (!addresses.isEmpty()) {
            Crew selectedCrew = OrderManager.getInstance().getOrderDraft().getSelectedCrew();
            List<MapObjectDescriptor> markers = CrewMarkerFactory.createMarkers(null, addresses,
                    !OrderManager.getInstance().isCrewSelectionEnabled() ? null : selectedCrew, false);
            List<MapPoint> orderTrack = item.getOrderTrack();
            if (orderTrack != null && !orderTrack.isEmpty()) {
                MapPoint[] track = new MapPoint[orderTrack.size()];
                orderTrack.toArray(track);
                markers.add(CrewMarkerFactory.createRouteDescriptor(track, -104));
            }
            showMarkers(markers, true);
        }
    }

    /**
     * Like showMainScreenMarkers, except special crew types are not excluded and the device
     * location is added whenever there are no addresses. The route descriptor gets null points,
     * and markers are created with the animation flag set.
     */
    private void showPreScreenMarkers() {
        selectedListTab = null;
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Crew> crewList = !SybeRaManager.getInstance().isActive() && selectedType != null
                && !selectedType.isCrewsHidden() ? AppSettings.getInstance().getVisibleCrews() : null;
        List<IndexedLocation> addressList = getAddresses();
        boolean needUpdate = CrewTypeManager.getInstance().needsMarkersRefresh();
        Crew selectedCrew = OrderManager.getInstance().getOrderDraft().getSelectedCrew();
        List<MapObjectDescriptor> markers = CrewMarkerFactory.createMarkers(crewList, addressList,
                !OrderManager.getInstance().isCrewSelectionEnabled() ? null : selectedCrew, true);
        Location currentLocation = location.LocationManager.getInstance().getLocation();
        if (currentLocation != null && addressList.isEmpty()) {
            MapObjectDescriptor descriptor = createLocationMarker(currentLocation);
            if (descriptor != null) {
                markers.add(descriptor);
            }
        }
        markers.add(CrewMarkerFactory.createRouteDescriptor(null, -104));
        if (RoadEventManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                List<MapObjectDescriptor> eventMarkers = CrewMarkerFactory.createRoadEventMarkers(events);
                if (!eventMarkers.isEmpty()) {
                    markers.addAll(eventMarkers);
                }
            }
        }
        clearAnimators();
        showMarkers(markers, needUpdate);
        if (needUpdate) {
            CrewTypeManager.getInstance().setNeedsMarkersRefresh(false);
        }
    }

    /**
     * Markers for RIPPLE_ANIMATION come from the order or, without one, from the draft. When the
     * departure differs from lastOrderPosition, the timer is stopped and the subclass refreshes.
     * The pulse timer is then started, which does nothing if one is already running.
     */
    private void onRippleUpdate() {
        selectedListTab = null;
        needToUpdateCrews = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            updateMarkersForOrder();
        } else {
            updateMarkersForCrews();
        }
        if (lastOrderPosition != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                Address departure = order.getDepartureAddress();
                if (departure != null) {
                    MapPoint departurePoint = new MapPoint(departure.getLatitude(), departure.getLongitude());
                    if (!lastOrderPosition.equals(departurePoint)) {
                        cancelDebounceTimer();
                        refreshMarkers();
                    }
                }
            }
        }
        startDebounceTimer();
    }

    /**
     * Shows the selected trip's first stop and the option's track; a track of only repeated points
     * shows just the first stop. Without a track nothing is shown.
     */
    private void showSpecialTransportMarkers() {
        TripDetails transportOrder = SybeRaManager.getInstance().getSelectedAddress();
        List<MapObjectDescriptor> markers = new ArrayList<>();
        Address address;
        MapObjectDescriptor addressMarker;
        if (transportOrder != null && (address = transportOrder.firstStop()) != null && address.isValid()) {
            addressMarker = new MapObjectDescriptor(address, true);
            markers.add(addressMarker);
        } else {
            addressMarker = null;
        }
        BundleItem historyItem = SybeRaManager.getInstance().getSelectedOption();
        if (historyItem != null && historyItem.getTrack() != null) {
            MapPoint[] track = historyItem.getTrack();
            markers.add(CrewMarkerFactory.createRouteDescriptor(track, -104));
            if (hasDistinctPoints(track)) {
                showMarkers(markers, true);
            } else if (addressMarker != null) {
                List<MapObjectDescriptor> addressMarkers = new ArrayList<>();
                addressMarkers.add(addressMarker);
                showMarkers(addressMarkers, true);
            }
        }
    }

    private void startDebounceTimer() {
        // Only one timer exists at a time; while debounceSubscription is set this does nothing.
        // Each item runs onDebounceTick, which calls showPulseAnimation, and errors go to
        // ErrorLogger.
        if (debounceSubscription == null) {
            // The first tick comes 3 s after subscribing and then every 3 s, and
            // onBackpressureLatest keeps only the newest tick if the main thread lags. The timer
            // is not in compositeDisposable, so only cancelDebounceTimer, which also runs on
            // detach, stops it.
            debounceSubscription = Flowable.interval(3000L, TimeUnit.MILLISECONDS)
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDebounceTick, ErrorLogger.getInstance()::logError);
        }
    }

    /**
     * Taps count in the crew-selection, work, ripple and ordered-crew modes. History, chat, edit
     * and driver-location modes ignore them, as does a null mode.
     */
    private boolean isMarkerForDisplay(MapObjectDescriptor descriptor) {
        return descriptor != null && markersDisplayingType != null
                && (markersDisplayingType.equals(MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || markersDisplayingType.equals(MapMode.MAIN_SCREEN_CREWS)
                || markersDisplayingType.equals(MapMode.PRE_SCREEN_CREWS)
                || markersDisplayingType.equals(MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || markersDisplayingType.equals(MapMode.RIPPLE_ANIMATION)
                || markersDisplayingType.equals(MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || markersDisplayingType.equals(MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS));
    }

    /**
     * Densifies only when the longest segment is more than twice the average. Example: segments of
     * 100, 100 and 700 m give an average of 300 and a ratio of 2.33, so densifyPoints halves the
     * 700 m segment into 350 m pieces. Stats of (0, 0) make the ratio NaN, the test fails and the
     * points come back unchanged.
     */
    protected MapPoint[] balancePoints(MapPoint[] points) {
        if (points != null && points.length > 1) {
            Pair<Integer, Integer> stats = computeSegmentStats(points);
            int average = stats.first;
            if ((double) stats.second.intValue() / average > 2.0) {
                List<MapPoint> densified = densifyPoints(new ArrayList<>(Arrays.asList(points)), average);
                if (densified != null && !densified.isEmpty()) {
                    points = densified.toArray(new MapPoint[densified.size()]);
                }
            }
        }
        return points;
    }

    public void cancelDebounceTimer() {
        Disposable subscription = debounceSubscription;
        // The field is cleared only in the branch that calls dispose(). If the subscription already
        // reports isDisposed(), the field stays set and startDebounceTimer keeps treating the timer as
        // present.
        if (subscription != null && !subscription.isDisposed()) {
            debounceSubscription.dispose();
            debounceSubscription = null;
        }
    }

    /**
     * Matches by id only. Markers with a null id are skipped, and a target with a null id matches
     * nothing.
     */
    protected boolean containsMarker(List<MapObjectDescriptor> markers, MapObjectDescriptor target) {
        if ((markers != null) && (target != null)) {
            for (MapObjectDescriptor marker : markers) {
                // Пропускаем некорректные маркеры
                if ((marker == null) || (marker.getId() == null)) {
                    continue;
                }
                // Проверяем совпадение идентификаторов
                if (marker.getId().equals(target.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without an order this is true in RIPPLE_ANIMATION mode; with an order it also needs exactly
     * one destination.
     */
    protected boolean isRippleSingleAddress() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            if (markersDisplayingType == null) {
                return false;
            }
            return markersDisplayingType.equals(MapMode.RIPPLE_ANIMATION);
        }

        List<Address> destinations = currentOrder.getDestinations();
        return (markersDisplayingType != null)
                && markersDisplayingType.equals(MapMode.RIPPLE_ANIMATION)
                && (destinations != null)
                && (destinations.size() == 1);
    }

    /**
     * True only with a current order and one of the two ordered-crew modes.
     */
    protected boolean isOrderedCrewAddress() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }

        return markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    /**
     * Inflates the descriptor's layout into a MarkerView. With appearScale, image views start at
     * 0.65 scale for positive ids and ids -100 and -103, and at 0.5 for -101; other ids are not
     * scaled. The view is finished with initViews and then refresh.
     */
    protected MarkerView createMarkerView(MapObjectDescriptor descriptor, boolean appearScale) {
        MarkerView markerView = new MarkerView(getContext());
        markerView.setRootViewLayoutResource(descriptor.getLayoutResource());

        if (appearScale) {
            List<ImageView> imageViews = descriptor.getImageViews();
            if ((imageViews != null) && !imageViews.isEmpty()) {
                for (ImageView imageView : imageViews) {
                    if (imageView != null) {
                        int mapObjectId = descriptor.getId();
                        if ((mapObjectId > 0) || (mapObjectId == -100) ||
                                (mapObjectId == -103)) {
                            imageView.setScaleX(0.65f);
                            imageView.setScaleY(0.65f);
                        } else if (descriptor.getId() == -101) {
                            imageView.setScaleX(0.5f);
                            imageView.setScaleY(0.5f);
                        }
                    }
                }
                markerView.setImageViewDrawable(imageViews);
            }
        } else {
            markerView.setImageViewDrawable(descriptor.getImageViews());
        }

        markerView.initViews();
        markerView.refresh();
        return markerView;
    }

    /**
     * Moves the current order's crew object in place; with no order or no crew nothing changes.
     */
    protected void updateCrewPosition(double latitude, double longitude) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            Crew crew = order.getCrew();
            if (crew != null) {
                crew.setLatitude(latitude);
                crew.setLongitude(longitude);
            }
        }
    }

    public MapObjectDescriptor createLocationMarker(Location location) {
        return new MapObjectDescriptor(location);
    }

    /**
     * Returns the tag of the first image view when it is an Integer, otherwise null.
     */
    protected Integer getMarkerTag(MapObjectDescriptor descriptor) {
        Object tag = null;
        List<ImageView> imageViews;
        if ((descriptor != null) &&
                ((imageViews = descriptor.getImageViews()) != null) &&
                (imageViews.size() > 0)) {
            tag = imageViews.get(0)
                    .getTag();
        }
        return (tag instanceof Integer) ? (Integer) tag : null;
    }

    /**
     * Returns the first non-null marker whose id equals the tag; a null tag, or a null or empty
     * list, gives null.
     */
    protected MapObjectDescriptor findMarkerByTag(Integer targetTag, List<MapObjectDescriptor> markers) {
        if ((markers == null) || markers.isEmpty()) {
            return null;
        }
        if (targetTag != null) {
            for (MapObjectDescriptor marker : markers) {
                if (marker == null) {
                    continue;
                }
                Integer markerId = marker.getId();
                if (markerId != null && markerId.equals(targetTag)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Centre for the pin. In favourite mode it is the selected favourite unless limited, otherwise
     * computeCenterPoint. It is null in the history, ripple, ordered-crew, available-crews and
     * work modes, and outside PRE_SCREEN_CREWS when the draft has two or more addresses.
     */
    protected LatLng getTargetCenter(boolean limited) {
        if (displayType == DisplayType.FAVORITE_ADDRESS) {
            Address2 selectedAddress = SavedAddressesProvider.getInstance().getSelectedAddress();
            if ((selectedAddress != null) && (!limited)) {
                return new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude());
            }
            return computeCenterPoint(limited);
        }

        if ((markersDisplayingType == MapMode.SPECIAL_TRANSPORT_HISTORY) ||
                (markersDisplayingType == MapMode.ORDERS_HISTORY) ||
                (markersDisplayingType == MapMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) ||
                (markersDisplayingType == MapMode.RIPPLE_ANIMATION) ||
                (markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS) ||
                (markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) ||
                (markersDisplayingType == MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH)) {
            return null;
        }

        if (markersDisplayingType != MapMode.PRE_SCREEN_CREWS) {
            ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
            if ((activeOrder.getAddresses() != null) && (activeOrder.getAddresses().size() > 1)) {
                return null;
            }
            return computeCenterPoint(limited);
        }

        return computeCenterPoint(limited);
    }

    /**
     * Alpha 90 is non-zero, so the computed colour is never 0 and the cached value is kept after
     * the first call.
     */
    protected int getAnimTrackBackgroundColor() {
        if (animTrackBackgroundColor == 0) {
            animTrackBackgroundColor = ColorUtils.setAlphaComponent(
                    getResources().getColor(R.color.accent),
                    90
            );
        }
        return animTrackBackgroundColor;
    }

    /**
     * Position of the current order's crew, or null when there is no order, no crew or no valid
     * coordinates.
     */
    protected MapPoint getAssignedCrewPosition() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return null;
        }

        Crew crew = order.getCrew();

        if (crew == null) {
            return null;
        }

        if (!crew.isValid()) {
            return null;
        }

        return new MapPoint(crew.getLatitude(), crew.getLongitude());
    }

    /**
     * The pin margin and the approximate pin height are rounded separately and added. Example:
     * 40.4 and 30.6 px give 40 + 31 = 71.
     */
    protected int getPinViewTopMarginPx() {
        Resources resources = getResources();
        int marginResource;
        switch (displayType) {
            case FAVORITE_ADDRESS:
                marginResource = R.dimen.favor_screen_position_pin_top_margin;
                break;
            default:
                marginResource = R.dimen.pre_screen_position_pin_top_margin;
                break;
        }
        return Math.round(resources.getDimension(marginResource))
                + Math.round(resources.getDimension(R.dimen.pin_approximate_height));
    }

    protected Bitmap getSelectionBitmap() {
        Drawable drawable = BitmapUtils.getTintedDrawable(
                R.drawable.ic_selected_crew_background,
                R.color.accent
        );

        if (drawable != null) {
            return BitmapUtils.toBitmap(drawable);
        }

        return null;
    }

    /**
     * Midpoint of a two-finger gesture in view pixels, truncated to whole pixels. Example: (100,
     * 200) and (301, 401) give (200, 300). Any other pointer count, no event, or an
     * IllegalArgumentException from MotionEvent gives null.
     */
    protected Point getTouchEventMiddlePoint() {
        if ((touchEvent == null) || (touchEvent.getPointerCount() != 2)) {
            return null;
        }

        Point firstPoint = new Point();
        Point secondPoint = new Point();
        Point result = new Point();

        try {
            firstPoint.x = (int) touchEvent.getX(0);
            firstPoint.y = (int) touchEvent.getY(0);

            secondPoint.x = (int) touchEvent.getX(1);
            secondPoint.y = (int) touchEvent.getY(1);

            result.x = (firstPoint.x + secondPoint.x) / 2;
            result.y = (firstPoint.y + secondPoint.y) / 2;

            return result;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public CreatedOrder getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    public void markReady() {
        isReady = true;
    }

    /**
     * True only in the two crew-selection modes, when the marker id equals the id of the draft's
     * selected crew.
     */
    protected boolean isCurrentCrewMarker(MapObjectDescriptor descriptor) {
        // Проверяем только для экранов выбора экипажей
        if ((markersDisplayingType != MapMode.MAIN_SCREEN_CREWS)
                && (markersDisplayingType != MapMode.PRE_SCREEN_CREWS)) {
            return false;
        }

        if (descriptor == null) {
            return false;
        }

        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        if (activeOrder == null) {
            return false;
        }

        Crew selectedCrew = activeOrder.getSelectedCrew();
        if (selectedCrew == null) {
            return false;
        }

        Integer markerId = descriptor.getId();
        if (markerId == null) {
            return false;
        }

        return (selectedCrew.getId() == markerId.intValue());
    }

    protected boolean isSpecialMarker(MapObjectDescriptor descriptor) {
        if (descriptor == null) {
            return false;
        }

        Integer markerId = descriptor.getId();
        if (markerId == null) {
            return false;
        }

        // Only ids -101 and -100 count.
        return (markerId == -101) || (markerId == -100);
    }

    /**
     * Shows visible crews with the draft's addresses, highlighting the selected crew when crew
     * selection is on, plus the user location marker. Crews are skipped while a bundle is active.
     * Markers are shown without animation, and only when the list is not empty.
     */
    public void showLocationCrews(Location userLocation) {
        boolean containsBundle = SybeRaManager.getInstance().isActive();
        List<Crew> availableCrews = !containsBundle
                ? AppSettings.getInstance().getVisibleCrews()
                : null;

        List<MapObjectDescriptor> markers;

        if ((availableCrews != null) && !availableCrews.isEmpty()) {
            Crew currentCrew = OrderManager.getInstance().getOrderDraft().getSelectedCrew();
            boolean showSelectedCrew = OrderManager.getInstance()
                    .isCrewSelectionEnabled();

            markers = CrewMarkerFactory.createMarkers(
                    availableCrews,
                    getAddresses(),
                    showSelectedCrew ? currentCrew : null,
                    true
            );
        } else {
            markers = new ArrayList<>();
        }

        if (userLocation != null) {
            MapObjectDescriptor locationMarker = createLocationMarker(userLocation);
            markers.add(locationMarker);
        }

        if (!markers.isEmpty()) {
            clearAnimators();
            showMarkers(markers, false);
        }
    }

    public boolean isMapTypeMatch() {
        return LocationManager.getInstance().getMapProviderType() == getMapType();
    }

    /**
     * The pulse timer is not held in compositeDisposable, so it has to be stopped here when the
     * view is detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelDebounceTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Runs once, on the first layout in FIRST_INITIATING. Without address restore it places the
     * camera here; with restore it only switches the state. For YANDEX this is where the state
     * moves on, because updateOnFirstInitiate leaves it unchanged.
     */
    @Override
    protected void onLayout(boolean hasChanged, int left, int top, int right, int bottom) {
        super.onLayout(hasChanged, left, top, right, bottom);
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
            if (!AppPreferences.getInstance().isAddressRestoreEnabled()) {
                updateOnFirstInitiate();
            }
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
        }
    }

    /**
     * Returns a new array with the point at index 0. An invalid point returns the input unchanged,
     * while a null point passes the check and is placed at index 0. Null or empty input gives a
     * one-element array.
     */
    protected MapPoint[] prependPoint(MapPoint[] array, MapPoint point) {
        // Проверка валидности добавляемой точки
        if ((point != null) && !point.isValid()) {
            return array;
        }

        // Если исходный массив пустой - создаем новый с одной точкой
        if ((array == null) || (array.length == 0)) {
            return new MapPoint[]{point};
        }

        // Создаем новый массив на один элемент больше
        MapPoint[] newArray = new MapPoint[array.length + 1];
        newArray[0] = point;
        // Копируем весь старый массив в новый
        System.arraycopy(array, 0, newArray, 1, array.length);
        return newArray;
    }

    /**
     * True when the marker id equals the id of the current order's crew.
     */
    protected boolean isAddressMarker(MapObjectDescriptor descriptor) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return false;
        }

        Crew crew = order.getCrew();

        if (crew == null) {
            return false;
        }

        return (descriptor != null) && (descriptor.getId() != null)
                && (descriptor.getId().intValue() == crew.getId());
    }

    protected boolean isRefreshable() {
        return canShowMap();
    }

    /**
     * Requires canShowMap and markReady. Markers are rebuilt first, then the camera is framed for
     * the same mode.
     */
    @Override
    public void refresh() {
        if (isRefreshable() && isReady) {
            if (markersDisplayingType != null) {
                ErrorLogger.getInstance().log("MapViewBase", markersDisplayingType.toString());
            }
            updateByMarkersType();
            updateOnFirstInitiate();
        }
    }

    /**
     * The animator list is emptied and the animator subscriptions are disposed, but the container
     * stays usable for new ones.
     */
    public void clearAnimators() {
        // Отменяем все анимации
        if ((animators != null) && !animators.isEmpty()) {
            for (ValueAnimator animator : animators) {
                if ((animator != null) && animator.isRunning()) {
                    animator.cancel();
                }
            }
            animators.clear();
        }

        // Освобождаем ресурсы подписок
        if (animatorDisposables.size() > 0) {
            animatorDisposables.clear();
        }
    }

    /**
     * Example: firstHash 7 and secondHash 7 give true, while 0 and 0 give false.
     */
    protected boolean isRouteSelected() {
        int first = firstHash;
        return first != 0 && secondHash == first;
    }

    protected boolean isNotNavigating() {
        return !OrderManager.getInstance().isOrderInProgress();
    }

    /**
     * False only in MAIN_SCREEN_CREWS or RIPPLE_ANIMATION while the crew is not on the way.
     */
    protected boolean isCrewsUpdateAllowed() {
        return (markersDisplayingType != MapMode.MAIN_SCREEN_CREWS
                && markersDisplayingType != MapMode.RIPPLE_ANIMATION)
                || OrderManager.getInstance().isCrewOnTheWay();
    }

    /**
     * Notifies the listener only in PRE_SCREEN_CREWS mode.
     */
    protected void notifyPreScreenReady() {
        MapListener mapListener = listener;
        if (mapListener != null && markersDisplayingType == MapMode.PRE_SCREEN_CREWS) {
            mapListener.onPreScreenCrewsShown();
        }
    }

    // Рекурсивно вставляет середину случайного отрезка, пока точек меньше 25
    protected MapPoint[] insertMidpoints(MapPoint[] points) {
        // Each call inserts one point and recurses until there are 25, so two points end as 25
        // after 23 insertions; one point, null or 25 or more points come back as given. With two
        // points the midpoint goes to index 1. Otherwise a random index picks a pair with the
        // following point when one exists before the last, else with the previous point, and the
        // midpoint goes between them. If either point of the pair is missing or invalid, a null
        // entry is inserted.
        if (points != null && points.length > 1 && points.length < 25) {
            int index = NumberUtils.randomInt(1, points.length - 1);
            MapPoint midpoint = null;
            MapPoint[] result = new MapPoint[points.length + 1];
            int length = points.length;
            boolean insertAfter = false;
            if (length == 2) {
                MapPoint first = points[0];
                MapPoint second = points[1];
                if (first != null && first.isValid() && second != null && second.isValid()) {
                    midpoint = GeoUtils.getMidpoint(first.getLatitude(), first.getLongitude(),
                            second.getLatitude(), second.getLongitude());
                }
            } else {
                int nextIndex = index + 1;
                if (nextIndex < points.length - 1) {
                    MapPoint current = points[index];
                    MapPoint next = points[nextIndex];
                    if (current != null && current.isValid() && next != null && next.isValid()) {
                        midpoint = GeoUtils.getMidpoint(current.getLatitude(), current.getLongitude(),
                                next.getLatitude(), next.getLongitude());
                    }
                    insertAfter = true;
                } else {
                    MapPoint current = points[index];
                    MapPoint previous = points[index - 1];
                    if (current != null && current.isValid() && previous != null && previous.isValid()) {
                        midpoint = GeoUtils.getMidpoint(current.getLatitude(), current.getLongitude(),
                                previous.getLatitude(), previous.getLongitude());
                    }
                }
            }
            List<MapPoint> pointList = new ArrayList<>(Arrays.asList(points));
            if (points.length == 2) {
                pointList.add(1, midpoint);
            } else {
                pointList.add(insertAfter ? index + 1 : index, midpoint);
            }
            pointList.toArray(result);
            return insertMidpoints(result);
        }
        return points;
    }

    /**
     * Clears compositeDisposable through releaseResources and then directly; neither step stops
     * the pulse timer or the animators.
     */
    public void release() {
        releaseResources();
        CompositeDisposable disposables = compositeDisposable;
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Prefers the balanced points of balancedRoute, then those of the given route; otherwise
     * returns null.
     */
    protected MapPoint[] getBalancedRoute(Route route) {
        Route balanced = balancedRoute;
        if (balanced != null && balanced.getBalancedPoints() != null) {
            return balancedRoute.getBalancedPoints();
        }
        if (route != null) {
            return route.getBalancedPoints();
        }
        return null;
    }

    /**
     * Lifts the marker-tap throttle immediately.
     */
    public void cancelUpdateDelay() {
        cancelScheduledUpdate();
    }

    /**
     * Returns the track to pickup (getTrackToPickup(true)) followed by the track from pickup when
     * both have points; for example 3 + 4 points give 7. Otherwise it returns the track from
     * pickup alone, which may be null.
     */
    protected MapPoint[] getRouteForOrder(Order order) {
        if (order != null) {
            MapPoint[] trackToPickup = order.getTrackToPickup(true);
            MapPoint[] trackFromPickup = order.getTrackFromPickup();
            if (trackToPickup != null && trackToPickup.length > 0
                    && trackFromPickup != null && trackFromPickup.length > 0) {
                MapPoint[] combined = Arrays.copyOf(trackToPickup, trackToPickup.length + trackFromPickup.length);
                System.arraycopy(trackFromPickup, 0, combined, trackToPickup.length, trackFromPickup.length);
                return combined;
            }
            return trackFromPickup;
        }
        return null;
    }

    /**
     * Each call creates a Handler on the caller's Looper and nothing cancels it, so several calls
     * within 500 ms each post their own reset.
     */
    protected void scheduleDeferredUpdate() {
        new Handler().postDelayed(() -> isCameraIdle = true, 500L);
    }

    /**
     * While the map follows the ordered crew, the position its marker is drawn at becomes the
     * current order's car location; in other modes nothing is stored.
     */
    protected void updateOrderCoordinates(double latitude, double longitude) {
        if (markersDisplayingType == MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
            Location carLocation = new Location("map");
            carLocation.setLatitude(latitude);
            carLocation.setLongitude(longitude);
            OrderManager.getInstance().setCurrentOrderCarLocation(carLocation);
        }
    }

    /**
     * Sets the flag that moveToOrderAddress and showMainScreenCrews check before moving the
     * camera.
     */
    public void enableUpdates() {
        isReadyForUpdates = true;
    }

    /**
     * Converts the device time to server time with DateFormatter, then checks it against the range
     * with DateUtils.isBetween, which decides whether the bounds count.
     */
    protected boolean isWithinDateRange(Date startDate, Date endDate) {
        Date currentDate = DateFormatter.getInstance().getServerDate(new Date());
        return DateUtils.isBetween(currentDate, startDate, endDate);
    }

    /**
     * Moves to the draft's edited arrival, or to the departure for NONE and both departure kinds.
     * If that address is missing or invalid it moves to the current order's valid departure;
     * otherwise nothing happens.
     */
    public void moveToAddressType(AddressKind type) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Определяем целевой адрес на основе типа
        Address2 targetAddress;

        switch (type) {
            case ARRIVAL: {
                int destinationIndex = OrderManager.getInstance().getEditingArrivalIndex();
                targetAddress = OrderManager.getInstance().getOrderDraft().getAddressAt(destinationIndex);
                break;
            }
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                targetAddress = OrderManager.getInstance().getDepartureAddress();
                break;
            default:
                targetAddress = null;
                break;
        }

        // Пытаемся переместить камеру
        if ((targetAddress != null) && targetAddress.isValid()) {
            moveCameraToPosition(new MapPoint(targetAddress), true);
        } else if ((order != null) &&
                (order.getDepartureAddress() != null) &&
                order.getDepartureAddress().isValid()) {
            moveCameraToPosition(new MapPoint(order.getDepartureAddress()), true);
        }
    }

    /**
     * Uses the crew from the current order, else the selected crew; without an order the result is
     * false.
     */
    protected boolean isSelectedCrewId(int addressId) {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            Crew assignedCrew = currentOrder.getCrew();
            if (assignedCrew == null) {
                assignedCrew = OrderManager.getInstance().getSelectedCrew();
            }

            if ((assignedCrew != null) && (assignedCrew.getId() == addressId)) {
                return true;
            }
        }

        return false;
    }

    public void setAddressTypeToSelectByMoving(AddressKind addressTypeToSelectByMoving) {
        this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
    }

    /**
     * Null points are removed and midpoints are inserted up to 25 points; the crew position goes
     * first unless both tracks exist. Balanced points are stored on the route only while
     * balancedRoute holds none and balancing changed the point count.
     */
    protected void setBalancedTrack(Route route) {
        MapPoint[] points = insertMidpoints(removeNullPoints(route.getPoints()));
        MapPoint crewPosition;
        if (hasBothRoutes()) {
            crewPosition = null;
        } else {
            crewPosition = getAssignedCrewPosition();
        }
        if (crewPosition != null) {
            MapPoint[] pointsWithCrew = prependPoint(points, crewPosition);
            Route balanced = balancedRoute;
            if (balanced == null || balanced.getBalancedPoints() == null) {
                MapPoint[] balancedPoints = balancePoints(pointsWithCrew);
                if (pointsWithCrew != null && balancedPoints != null && pointsWithCrew.length != balancedPoints.length) {
                    route.setBalancedPoints(balancedPoints);
                }
            }
        } else {
            Route balanced = balancedRoute;
            if (balanced == null || balanced.getBalancedPoints() == null) {
                MapPoint[] balancedPoints = balancePoints(points);
                if (points != null && balancedPoints != null && points.length != balancedPoints.length) {
                    route.setBalancedPoints(balancedPoints);
                }
            }
        }
    }

    public void setBottomPadding(int paddingBottom) {
        bottomPadding = paddingBottom;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setDisplayType(DisplayType markerType) {
        displayType = markerType;
    }

    public void setFavoriteAddressEditListener(AddressSuggestionsView.FavoriteListener favoriteAddressEditListener) {
        this.favoriteAddressEditListener = favoriteAddressEditListener;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(MapPoint initialPosition) {
        mapInitialPosition = initialPosition;
    }

    public void setMapType(LocationManager.MapProviderType mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean visible) {
        mapVisible = visible;
    }

    /**
     * Keeping the previous mode lets showRippleAnimation animate the departure point only after a
     * real change; setting the same mode twice makes both values equal.
     */
    public void setMarkersDisplayingType(MapMode markersDisplayingType) {
        previousMarkersDisplayingType = this.markersDisplayingType;
        this.markersDisplayingType = markersDisplayingType;
    }

    public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
        this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
    }

    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        this.needToUpdateCrews = needToUpdateCrews;
    }

    public void setSelectedListTab(CrewListTab selectedListTab) {
        this.selectedListTab = selectedListTab;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setUpdatedOrderWorkCopy(CreatedOrder updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public LocationManager.MapProviderType getMapType() {
        return mapType;
    }

    public MapMode getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    /**
     * Uses exact coordinate equality through Double.compare, so any difference, however small,
     * counts as another location. Null descriptors or positions give false.
     */
    protected boolean isSameLocation(MapObjectDescriptor first, MapObjectDescriptor second) {
        boolean same = false;
        if (first != null && second != null) {
            LatLng firstPosition = first.getPosition();
            LatLng secondPosition = second.getPosition();
            if (firstPosition != null && secondPosition != null
                    && Double.compare(firstPosition.latitude, secondPosition.latitude) == 0
                    && Double.compare(firstPosition.longitude, secondPosition.longitude) == 0) {
                same = true;
            }
        }
        return same;
    }

    /**
     * Draws the preliminary cost route centred on its points unless the map is moving; a null
     * centre is passed to drawRoute as null.
     */
    public void showPreliminaryRoute() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        if (info == null) {
            return;
        }
        MapPoint[] points = info.getRoutePoints();
        if (points != null && points.length > 0 && !isMapMoving) {
            LatLng center = MapUtils.getCenter(points);
            centerPoint = center;
            drawRoute(center != null ? new MapPoint(center.latitude, center.longitude) : null, points);
        }
    }

    /**
     * Values above 100 become 100 plus their last two digits, a range of 100 to 199, and the
     * result is 2400 divided by that value, truncated. Example: 250 becomes 150 and gives 16, 50
     * gives 48, 100 gives 24, and 101 gives 23.
     */
    protected int computeAnimationDuration(int distance) {
        if (distance > 100) {
            distance -= distance / 100 * 100;
            if (distance < 100) {
                distance += 100;
            }
        }
        return (int) (80.0 / distance * 30.0);
    }

    /**
     * Returns 1 when latitude exceeds latitude1 or longitude exceeds longitude1. Otherwise it
     * returns -1 when the point is strictly below both latitude2 and longitude2, and 0 in every
     * other case. Example: bounds 56/38 and 55/37 give -1 for 54.5/36.5, 0 for 55.5/37.5 and 1 for
     * 56.5/37.5.
     */
    protected int compareBounds(double latitude1, double latitude2, double longitude1, double longitude2,
                                double latitude, double longitude) {
        return !(latitude > latitude1) && !(longitude > longitude1)
                ? latitude < latitude2 && longitude < longitude2 ? -1 : 0
                : 1;
    }

    /**
     * With a current order the order-route setting decides. The history modes always show the
     * route, and other modes use OrderManager's isRouteShown.
     */
    protected boolean shouldShowRoute() {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            return OrderManager.getInstance().isOrderRouteDisplayEnabled();
        }
        MapMode mode = markersDisplayingType;
        if (mode != MapMode.SPECIAL_TRANSPORT_HISTORY && mode != MapMode.ORDERS_HISTORY
                && mode != MapMode.ORDERS_HISTORY_DETAIL) {
            return OrderManager.getInstance().isRouteShown();
        }
        return true;
    }

    public boolean isGeocodingAllowed() {
        return canGeocodeFromCurrentPosition || canGeocodeFromMapPosition;
    }

    /**
     * A pin move produces these callbacks in this order: onGeocodingStarted for each raw position,
     * onPinPositionChanged after the 1 s debounce, and onGeocodingFinished when the result is
     * mapped. For a current result onPreliminaryInfo follows a new departure, and then
     * onAddressChanged and onAddressUpdated. onMarkerSelected is throttled to about once per
     * second, and onPreScreenCrewsShown comes from notifyPreScreenReady.
     */
    public interface MapListener {
        void onPreliminaryInfo(City city);

        void onMarkerSelected(MapObjectDescriptor marker);

        void onPinPositionChanged(MapPoint point);

        void onAddressChanged();

        void onMapInteraction();

        void onGeocodingStarted();

        void onAddressUpdated();

        void onGeocodingFinished();

        void onPreScreenCrewsShown();
    }
}
