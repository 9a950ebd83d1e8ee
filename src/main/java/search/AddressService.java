package search;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import address.Address;
import address.AddressQuery;
import addresslist.AddressKind;
import app.garlavex.GarlaVexManager;
import cities.City;
import geocoder.GeocodingRequest;
import geocoder.GeocodingResult;
import geocoder.TmGeoSearchGeocoder;
import geocoder.TmGeoServiceGeocoder;
import geo.MapPoint;
import io.reactivex.Single;
import location.LocationManager;
import retrofit2.Call;

/**
 * Address search and geocoding for the address views and the maps, and the search state they
 * share: the typed query, the chosen street, whether a map search or a geocode is running. Search
 * and geocoding go to the geocoding service (tm_geoservice_url); their calls are kept so that a
 * new input can cancel them.
 */
public class AddressService {
    private static final int SEARCH_LIMIT = 20;
    private static final int GEOCODE_RADIUS = 100;
    /** Camera moves shorter than this, in meters, do not count as a new position. */
    private static final float MIN_POSITION_CHANGE = 1f;

    private static AddressService instance;

    private final List<Call<?>> calls = new CopyOnWriteArrayList<>();
    private String query;
    private boolean queryEmpty = true;
    private String selectedStreet;
    private Address activeAddress;
    private boolean searchEnabled;
    private boolean searchSuspended;
    private boolean mapSearchActive;
    private volatile boolean geocodingInProgress;
    private LatLng lastPosition;

    public static AddressService getInstance() {
        if (instance == null) {
            synchronized (AddressService.class) {
                if (instance == null)
                    instance = new AddressService();
            }
        }
        return instance;
    }

    //region Search
    /**
     * Searches by the typed text, or, with a refined query, for houses of the chosen street. The
     * list is empty when nothing is found or the service fails. The first address becomes the
     * active one.
     */
    public Single<ArrayList<Address>> search(String text, AddressQuery refined, AddressKind kind) {
        return Single.fromCallable(() -> {
            Location location = LocationManager.getInstance().getLocation();
            double latitude = location != null ? location.getLatitude() : 0;
            double longitude = location != null ? location.getLongitude() : 0;
            String language = Locale.getDefault().getLanguage();

            ArrayList<Address> addresses = refined != null
                    ? TmGeoSearchGeocoder.searchAddresses(refined.getHouse(), "", refined.getStreet(),
                    false, false, true, false, SEARCH_LIMIT, latitude, longitude, 0, true, language)
                    : TmGeoSearchGeocoder.searchAddresses(text, "", "",
                    false, true, true, true, SEARCH_LIMIT, latitude, longitude, 0, true, language);
            activeAddress = addresses.isEmpty() ? null : addresses.get(0);
            return addresses;
        });
    }

    /**
     * The address at the requested point, as a list of at most one result; empty when the service
     * knows none there.
     */
    public Single<ArrayList<GeocodingResult>> geocode(GeocodingRequest request) {
        return Single.fromCallable(() -> {
            ArrayList<GeocodingResult> results = new ArrayList<>();
            Address address = TmGeoServiceGeocoder.reverseGeocode(
                    new MapPoint(request.getLatitude(), request.getLongitude()), GEOCODE_RADIUS);
            if (address instanceof GeocodingResult) {
                results.add((GeocodingResult) address);
            }
            return results;
        });
    }

    /**
     * Keeps a geocoder call so that the next cancelSearch stops it.
     */
    public void registerCall(Call<?> call) {
        calls.add(call);
    }

    public void cancelSearch() {
        for (Call<?> call : calls)
            call.cancel();
        calls.clear();
    }

    public void clearResults() {
        cancelSearch();
        activeAddress = null;
    }

    public Address getActiveAddress() {
        return activeAddress;
    }
    //endregion

    //region Search state
    /**
     * The text typed into an address field; null when no field is edited. Typing ends a map
     * search.
     */
    public void setQuery(String query) {
        this.query = query;
        if (!TextUtils.isEmpty(query)) {
            searchEnabled = true;
            mapSearchActive = false;
        }
    }

    public void setQueryEmpty(boolean queryEmpty) {
        this.queryEmpty = queryEmpty;
    }

    /**
     * Typed text that no address has been chosen for yet.
     */
    public boolean hasPendingChanges() {
        return !queryEmpty && !TextUtils.isEmpty(query);
    }

    public void setSelectedStreet(String street) {
        selectedStreet = street;
    }

    /**
     * Results may repeat the chosen street only while no street is chosen.
     */
    public boolean isDuplicatesAllowed() {
        return selectedStreet == null;
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public boolean isSearchActive() {
        return searchEnabled;
    }

    public void setSearchSuspended(boolean suspended) {
        searchSuspended = suspended;
    }

    public boolean isSearchSuspended() {
        return searchSuspended;
    }

    /**
     * Geocoding answers are used unless searching is suspended.
     */
    public boolean isAvailable() {
        return !searchSuspended;
    }

    /**
     * The address is being picked on the map.
     */
    public void setMapSearchActive(boolean active) {
        mapSearchActive = active;
    }

    public boolean isManualAddressMode() {
        return mapSearchActive;
    }

    /**
     * During a map search the text changes come from geocoding, not from the user.
     */
    public boolean isTextUpdateSuppressed() {
        return mapSearchActive;
    }

    public void setGeocodingInProgress(boolean inProgress) {
        geocodingInProgress = inProgress;
    }

    public boolean isGeocodingInProgress() {
        return geocodingInProgress;
    }
    //endregion

    //region Positions
    /**
     * Inside the selected city's area; a city without an enabled restriction has no bounds.
     */
    public boolean isInServiceArea(LatLng position) {
        City city = GarlaVexManager.getInstance().findFirstSelectedItem();
        City.CityRestrictions area = city != null ? city.getRestrictions() : null;
        if (area == null || !area.isEnabled())
            return true;
        float[] distance = new float[1];
        Location.distanceBetween(area.getLatitude(), area.getLongitude(),
                position.latitude, position.longitude, distance);
        return distance[0] <= area.getRadiusMeters();
    }

    /**
     * True when the position differs from the one passed last time; the new one is kept.
     */
    public boolean isPositionChanged(LatLng position) {
        float[] distance = new float[1];
        if (lastPosition != null)
            Location.distanceBetween(lastPosition.latitude, lastPosition.longitude,
                    position.latitude, position.longitude, distance);
        boolean changed = lastPosition == null || distance[0] >= MIN_POSITION_CHANGE;
        lastPosition = position;
        return changed;
    }
    //endregion

    //region Routing
    /**
     * The host:port the address methods are routed to when routing is on; none is configured, so
     * they go to the taxi server.
     */
    public String getHostPort() {
        return "";
    }

    public boolean isRoutingEnabled() {
        return false;
    }
    //endregion
}
