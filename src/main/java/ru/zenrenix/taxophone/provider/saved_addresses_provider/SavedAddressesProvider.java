package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import address.Address2;
import app.order.OrderManager;

import addresslist.AddressKind;

import branding.CustomizationManager;

import cities.City;

import history.HistoryAddress;

import io.reactivex.Completable;
import io.reactivex.Single;

import menustate.ScreenState;

import route.RoutePoint;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateSybeRaResponse;

/**
 * The rider's saved addresses on this device, as JSON in the app preferences: the favourites (a
 * copy of the client profile's, which DataSyncManager and the favourites screen keep in step) and
 * the recent addresses of created orders, newest first. Also the address being picked or edited.
 */
public class SavedAddressesProvider {

    private static final String FAVORITES = "addresses_favorites";
    private static final String RECENT = "addresses_recent";
    /** How many recent addresses are kept. */
    private static final int RECENT_COUNT = 20;
    private static final int DEFAULT_FAVORITES_LIMIT = 10;

    private static SavedAddressesProvider instance;

    private AddressKind addressKind = AddressKind.DEPARTURE;
    private ScreenState screenState;
    private Address2 selectedAddress;
    private RoutePoint newFavorite;

    public static SavedAddressesProvider getInstance() {
        if (instance == null) {
            instance = new SavedAddressesProvider();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    private static List<HistoryAddress> read(String key) {
        String json = prefs().getString(key, null);
        List<HistoryAddress> list = json != null ? new Gson().fromJson(json, new TypeToken<ArrayList<HistoryAddress>>() {
        }.getType()) : null;
        return list != null ? list : new ArrayList<>();
    }

    private static void write(String key, List<HistoryAddress> addresses) {
        prefs().edit().putString(key, new Gson().toJson(addresses)).apply();
    }

    // ---- favourites ----

    public Single<List<HistoryAddress>> loadAddresses() {
        return getFavorites();
    }

    public Single<List<HistoryAddress>> getFavorites() {
        return Single.fromCallable(() -> read(FAVORITES));
    }

    /** Replaces the favourites. */
    public Completable saveAddresses(List<HistoryAddress> addresses) {
        return Completable.fromAction(() -> write(FAVORITES, numbered(addresses)));
    }

    public Completable addFavorite(HistoryAddress favorite) {
        return Completable.fromAction(() -> {
            List<HistoryAddress> favorites = read(FAVORITES);
            favorites.add(favorite);
            write(FAVORITES, numbered(favorites));
        });
    }

    /** Gives each favourite without one the next free remote id, by which edits and shortcuts find it. */
    private static List<HistoryAddress> numbered(List<HistoryAddress> favorites) {
        int next = 1;
        for (HistoryAddress favorite : favorites) {
            if (favorite.getRemoteId() != null) {
                next = Math.max(next, favorite.getRemoteId() + 1);
            }
        }
        for (HistoryAddress favorite : favorites) {
            if (favorite.getRemoteId() == null) {
                favorite.setRemoteId(next++);
            }
        }
        return favorites;
    }

    /** Replaces the favourite with its own remote id, else with this one; one not found is added. */
    public Completable updateFavorite(HistoryAddress favorite, Integer addressId) {
        return Completable.fromAction(() -> {
            List<HistoryAddress> favorites = read(FAVORITES);
            int index = indexOf(favorites, favorite.getRemoteId() != null ? favorite.getRemoteId() : addressId);
            if (index >= 0) {
                favorites.set(index, favorite);
            } else {
                favorites.add(favorite);
            }
            write(FAVORITES, numbered(favorites));
        });
    }

    public Completable removeFavorite(HistoryAddress favorite) {
        return Completable.fromAction(() -> {
            List<HistoryAddress> favorites = read(FAVORITES);
            favorites.remove(favorite);
            write(FAVORITES, favorites);
        });
    }

    private static int indexOf(List<HistoryAddress> addresses, Integer remoteId) {
        for (int i = 0; remoteId != null && i < addresses.size(); i++) {
            if (remoteId.equals(addresses.get(i).getRemoteId())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the favourites here differ from the client profile's. */
    public boolean hasChanges(List<HistoryAddress> addresses, List<ClientInfo.Favourite> favourites) {
        List<HistoryAddress> local = addresses != null ? addresses : new ArrayList<>();
        List<HistoryAddress> remote = new ArrayList<>();
        if (favourites != null) {
            for (ClientInfo.Favourite favourite : favourites) {
                remote.add(new HistoryAddress(favourite));
            }
        }
        return local.size() != remote.size() || !local.containsAll(remote) || !remote.containsAll(local);
    }

    /** The favourites a rider may keep; more is refused. */
    public int getFavoritesMaxCount() {
        int count = CustomizationManager.getInstance().getInt("favorites_max_count");
        return count > 0 ? count : getFavoritesLimit();
    }

    /** From this many favourites on, no new one is offered. */
    public int getFavoritesLimit() {
        int limit = CustomizationManager.getInstance().getInt("favorites_limit");
        return limit > 0 ? limit : DEFAULT_FAVORITES_LIMIT;
    }

    /** Makes the favourite with this remote id (from a launcher shortcut) the selected address and the order's destination. */
    public void selectFavorite(long id) {
        for (HistoryAddress favorite : read(FAVORITES)) {
            if (favorite.getRemoteId() != null && favorite.getRemoteId() == id) {
                selectedAddress = new Address2(favorite);
                if (OrderManager.getInstance().getOrderDraft() != null) {
                    OrderManager.getInstance().getOrderDraft().setArrivalAddress(selectedAddress);
                }
                return;
            }
        }
    }

    // ---- recent ----

    /** Newest first. */
    public Single<List<HistoryAddress>> getRecent() {
        return Single.fromCallable(() -> read(RECENT));
    }

    /** Once the order is created, its addresses go to the recent ones; the answer passes through. */
    public Single<OrderForCreatingResponse> saveAddresses(List<Address2> addresses, OrderForCreatingResponse response) {
        return Single.fromCallable(() -> {
            if (response.isSuccess()) {
                addRecent(addresses);
            }
            return response;
        });
    }

    public Single<CreateSybeRaResponse> saveBundleAddresses(List<Address2> addresses, CreateSybeRaResponse response) {
        return Single.fromCallable(() -> {
            addRecent(addresses);
            return response;
        });
    }

    /** A known address moves to the front and counts one use more. */
    private static void addRecent(List<Address2> addresses) {
        if (addresses == null) {
            return;
        }
        List<HistoryAddress> recent = read(RECENT);
        for (Address2 address : addresses) {
            if (address == null || !address.isValid()) {
                continue;
            }
            HistoryAddress used = new HistoryAddress(address);
            for (int i = 0; i < recent.size(); i++) {
                if (used.getHash() != null && used.getHash().equals(recent.get(i).getHash())) {
                    used.setUseCount(recent.remove(i).getUseCount() + 1);
                    break;
                }
            }
            used.setLastUsed(new Date());
            recent.add(0, used);
        }
        write(RECENT, recent.size() > RECENT_COUNT ? new ArrayList<>(recent.subList(0, RECENT_COUNT)) : recent);
    }

    // ---- filters ----

    /** The addresses inside the city's service area; all of them without a city or area. */
    public List<HistoryAddress> filterByCity(List<HistoryAddress> addresses, City city) {
        City.CityRestrictions area = city != null ? city.getRestrictions() : null;
        if (addresses == null || area == null || !area.isEnabled()) {
            return addresses != null ? addresses : Collections.emptyList();
        }
        List<HistoryAddress> result = new ArrayList<>();
        float[] distance = new float[1];
        for (HistoryAddress address : addresses) {
            Location.distanceBetween(address.getLatitude(), address.getLongitude(),
                    area.getLatitude(), area.getLongitude(), distance);
            if (distance[0] <= area.getRadiusMeters()) {
                result.add(address);
            }
        }
        return result;
    }

    public List<HistoryAddress> filterAddresses(List<HistoryAddress> addresses, City region) {
        return filterByCity(addresses, region);
    }

    /** The addresses of the company's city. */
    public List<HistoryAddress> filterByGroup(List<HistoryAddress> addresses, City city) {
        return filterByCity(addresses, city);
    }

    // ---- what is being picked ----

    public void setAddressKind(AddressKind addressKind) {
        this.addressKind = addressKind;
    }

    public AddressKind getSelectedAddressKind() {
        return addressKind;
    }

    /** The address of this kind was just set, so it is the kind being worked on. */
    public void notifyAddressChanged(AddressKind addressKind) {
        this.addressKind = addressKind;
    }

    public void setScreenState(ScreenState screenState) {
        this.screenState = screenState;
    }

    /** The favourite address being edited; null when none. */
    public Address2 getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(Address2 selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    /** The order address about to become a new favourite. */
    public RoutePoint getNewFavorite() {
        return newFavorite;
    }

    public void setNewFavorite(RoutePoint newFavorite) {
        this.newFavorite = newFavorite;
    }
}
