/*
 * Singleton holding the client's special transport session: the cached transport list, a map from
 * each SybeRa to its bundle items, the loaded SybeRaState, trip addresses and several selection
 * fields. Most public loaders first check authorization and client access, then read the token and
 * group id. They return Rx sources whose deferred callables fetch data through BundleApi or
 * BundleQueries and write the results back into these fields, which the getters and filters then
 * read. Two interval streams refetch every 10 seconds and merge their results into bundleMap.
 * createOrder depends on loadOrder having set currentOrder first; on success it switches bundleId
 * to the new id and clears the selection.
 */
package app.sybera;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.subjects.PublishSubject;

import app.clientinfo.ClientInfoRepository;

import app.orderhistory.OrderDisplaySettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import bundles.BundleApi;
import bundles.BundleMapper;
import bundles.BundleQueries;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateSybeRaResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewTypeItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRaState;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;

import app.trip.TripDetails;

import paymentmethods.PaymentMethod;

import app.garlavex.GarlaVexManager;

import crewtypes.CrewTypeManager;

import app.order.OrderManager;

import auth.AuthProvider;

public class SybeRaManager {

    /**
     * This key into bundleMap is picked by bundleId after each bundle merge. getCurrentItems,
     * findCurrentBundle and the payment method accessors all read it.
     */
    private SybeRa sybeRa;
    private SpecialTransport selectedItem;
    private BundleItem activeItem;
    /**
     * Set by setBundleId or by a successful createOrder, and reset to 0 by resetState.
     * pollBundleItems reads it again on every tick.
     */
    private long bundleId;
    /**
     * Set by loadOrder and required by createOrder. addCrewType and removeItem edit its crew type
     * list in place.
     */
    private SybeRaState currentOrder;
    /**
     * Filled by loadBundles. Once the list is non-empty, loadBundles returns it without fetching
     * again.
     */
    private List<SpecialTransport> bundles;
    private BundleItem selectedOption;
    private TripDetails selectedAddress;
    private List<TripDetails> bundleList;
    private List<BundleItem> items;
    private ConcurrentHashMap<SybeRa, List<BundleItem>> bundleMap = new ConcurrentHashMap<>();
    /**
     * Set to true when addCrewType or removeItem leaves the crew type list empty. While it is
     * true, applyOrder empties the crew types of each newly loaded state. resetSelection and
     * resetOrder set it back to false.
     */
    private boolean stopsEmpty;
    private boolean active;
    /**
     * The special transport mode the main menu is in; the menu rewrites it on every pass as
     * isActive() && isModeAvailable().
     */
    private boolean modeEnabled;
    private boolean loading;
    /**
     * Starts false. resetState sets it to true, and only setLocked can clear it again.
     */
    private boolean locked = false;

    /**
     * Emits a loaded state only when canSelect accepts it. As a PublishSubject it does not replay,
     * so later subscribers miss earlier states.
     */
    private final PublishSubject<SybeRaState> events = PublishSubject.create();
    private final BundleApi api = new BundleApi();
    /**
     * Supplies the orders count that fetchAddresses passes to getTripDetails.
     */
    private final OrderDisplaySettings cache = new OrderDisplaySettings();
    private static volatile SybeRaManager instance;

    private SybeRaManager() {}

    private static List fetchBundleList(String authToken, String groupId) throws Exception {
        return BundleQueries.loadSpecialTransports(authToken, groupId);
    }

    /**
     * Caches the result as bundles. An empty result leaves the cache looking empty, so the next
     * loadBundles fetches again.
     */
    private List storeBundles(List result) throws Exception {
        bundles = result;
        return result;
    }

    /**
     * Clears the selection and the loaded state but leaves bundleId, sybeRa and activeItem in
     * place.
     */
    private void resetSelection() {
        selectedItem = null;
        stopsEmpty = false;
        currentOrder = null;
        loading = false;
    }

    /**
     * Clears the address and item caches; after this, loadAddresses fetches from the server again.
     */
    public void clearCollections() {
        bundleList = null;
        selectedOption = null;
        selectedAddress = null;
        items = null;
    }

    /**
     * The tick value is ignored. Because bundleId is read on each call, a new bundleId takes
     * effect from the next poll.
     */
    private List fetchPendingItems(String auth, String groupId, Long tick) throws Exception {
        return api.getBundleItems(bundleId, auth, groupId);
    }

    /**
     * Merges the items under the current bundleId, then recomputes activeItem from the merged map,
     * sybeRa and the previous activeItem.
     */
    private List updateBundleItems(List result) throws Exception {
        bundleMap = BundleMapper.mergeItems(result, bundleMap, bundleId);
        activeItem = BundleMapper.findActiveItem(bundleMap, sybeRa, activeItem);
        return result;
    }

    private CrewType findCrewType(int typeId) {
        return BundleMapper.findCrewType(typeId);
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully built
     * instance.
     */
    public static SybeRaManager getInstance() {
        if (instance == null) {
            synchronized (SybeRaManager.class) {
                if (instance == null) {
                    instance = new SybeRaManager();
                }
            }
        }
        return instance;
    }

    /**
     * sybeRa is re-resolved from bundleId after every merge, so it follows a changed
     * bundleId.
     */
    private Map buildBundleMap(List response) throws Exception {
        bundleMap = BundleMapper.mergeBundles(response, bundleMap);
        sybeRa = BundleMapper.findBundle(bundleId, bundleMap);
        // Returns the field itself, so subscribers get the same map object that getBundleMap
        // returns right afterwards.
        return bundleMap;
    }

    private int currentCount() {
        return cache.getOrdersCount();
    }

    /**
     * The decision is left to BundleMapper, which is given the state, the order draft and the
     * current selectedItem.
     */
    private boolean canSelect(SybeRaState state) {
        return BundleMapper.isSelectable(state, OrderManager.getInstance().getOrderDraft(), selectedItem);
    }

    private Boolean fetchAvailability(String auth, String groupId) throws Exception {
        return api.checkAvailability(auth, groupId);
    }

    private void sendSelection() throws Exception {
        api.submitItem(activeItem);
    }

    /**
     * currentOrder is read when the callable runs, at subscription time, not when createOrder was
     * called.
     */
    private CreateSybeRaResponse createSybeRa(String auth, ActiveOrder active) throws Exception {
        return api.createSybeRa(auth, active, currentOrder);
    }

    private static SingleSource<CreateSybeRaResponse> saveAddresses(ActiveOrder active, CreateSybeRaResponse response) throws Exception {
        return SavedAddressesProvider.getInstance().saveBundleAddresses(active.getAddresses(), response);
    }

    /**
     * The state changes only when the call succeeded and the id is positive; any other response
     * passes through with all fields untouched. For example, a success with id 42 sets bundleId to
     * 42 and clears the selection and loaded state.
     */
    private CreateSybeRaResponse handleCreateResponse(CreateSybeRaResponse result) throws Exception {
        if (result.isResultSuccess() && result.getSybeRaId() > 0) {
            bundleId = result.getSybeRaId();
            selectedItem = null;
            resetSelection();
        }
        return result;
    }

    /**
     * The tick is ignored; each tick fetches the full list of order bundles.
     */
    private List fetchBundleItems(String auth, String groupId, Long tick) throws Exception {
        return api.getOrderBundles(auth, groupId);
    }

    private List processOrderBundles(List result) throws Exception {
        bundleMap = BundleMapper.mergeBundles(result, bundleMap);
        sybeRa = BundleMapper.findBundle(bundleId, bundleMap);
        // Returns a new list holding the map's keys in iteration order, so the caller can change
        // it without touching the map.
        return new ArrayList<>(bundleMap.keySet());
    }

    private List fetchItemsById(long id, String auth, String groupId) throws Exception {
        return api.getBundleItems(id, auth, groupId);
    }

    /**
     * Stores the result in items, which is separate from bundleMap, so getCurrentItems does not
     * see it.
     */
    private List storeItems(List result) throws Exception {
        items = result;
        return result;
    }

    private List fetchAddresses(String auth, String groupId) throws Exception {
        return api.getTripDetails(currentCount(), auth, groupId);
    }

    private List storeAddresses(List result) throws Exception {
        bundleList = result;
        return result;
    }

    private List fetchItemsForBundleId(long id, String auth, String groupId) throws Exception {
        return api.getBundleItems(id, auth, groupId);
    }

    /**
     * Merges under the id that was passed in rather than bundleId. activeItem is still chosen
     * against sybeRa, which may belong to a different bundle.
     */
    private List updateBundleItemsById(long id, List fetched) throws Exception {
        bundleMap = BundleMapper.mergeItems(fetched, bundleMap, id);
        activeItem = BundleMapper.findActiveItem(bundleMap, sybeRa, activeItem);
        return fetched;
    }

    private static SybeRaState fetchSelectedOrder(String auth, String groupId) throws Exception {
        return BundleQueries.loadSybeRaState(auth, groupId);
    }

    /**
     * The state is emitted before it is stored, so a subscriber that calls getCurrentOrder inside
     * onNext still sees the previous state. If stopsEmpty is set, the emitted state's crew type
     * list is emptied in place afterwards.
     */
    private void applyOrder(SybeRaState state) throws Exception {
        if (canSelect(state)) {
            events.onNext(state);
        }
        currentOrder = state;
        if (stopsEmpty) {
            state.getCrewTypes().clear();
        }
    }

    private List fetchOrdersList(String auth, String groupId) throws Exception {
        return api.getOrderBundles(auth, groupId);
    }

    /**
     * Nothing is sent until subscription; activeItem is read at that moment and may be null.
     */
    public Completable clearOrderAsync() {
        return Completable.fromAction(() -> sendSelection());
    }

    /**
     * These checks run synchronously, and their failures go to Single.error instead of being thrown. Not
     * authorized gives "authorized users only"; missing client info or no access gives "access
     * restricted". createOrder, loadBundleMap, loadBundles, loadAddresses and
     * checkAccessAvailability repeat them, and loadOrderBundles repeats them through Flowable.error.
     */
    public Single<SybeRaState> loadOrder() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }

        // The token and group id are read now, so the deferred fetch uses them even if the login
        // changes before subscription.
        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        return Single.fromCallable(() -> fetchSelectedOrder(auth, groupId))
                .doOnSuccess(state -> applyOrder(state));
    }

    /**
     * Runs the same access checks as loadOrder, then needs a loaded state without attribute
     * errors. For example, with no loadOrder call yet the result is "parameter error".
     */
    public Single<CreateSybeRaResponse> createOrder() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }

        if (currentOrder == null) {
            return Single.error(new IOException("parameter error"));
        }

        if (currentOrder.hasAttributeError()) {
            // An attribute error x becomes the message "attr error ^^^x^^^".
            return Single.error(new IOException(String.format("attr error ^^^%s^^^", currentOrder.getAttributeError())));
        }

        String auth = AuthProvider.getInstance().getToken();
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();

        // Steps run in this order: create the request, save the draft's addresses along with the
        // response, then let handleCreateResponse update bundleId. A failure at any step skips the
        // ones after it.
        return Single.fromCallable(() -> createSybeRa(auth, activeOrder))
                .flatMap(result -> saveAddresses(activeOrder, result))
                .map(result -> handleCreateResponse(result));
    }

    public Single<Map<SybeRa, List<BundleItem>>> loadBundleMap() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        // Each subscription fetches once, then merges into bundleMap and picks sybeRa again.
        return Single.fromCallable(() -> fetchOrdersList(auth, groupId))
                .map(response -> buildBundleMap(response));
    }

    /**
     * Keeps only the transports whose id is in the client's list and drops null entries. With no
     * client, a null or empty input, or an empty id list, the input comes back unfiltered as the
     * same reference. Example: ids [2, 5] with transports 1, 2, 5 gives 2 and 5.
     */
    public List<SpecialTransport> filterBundles(List<SpecialTransport> spec) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return spec;
        }

        List<Integer> ids = client.getSpecialTransportIds();
        if (spec == null || spec.isEmpty() || ids.isEmpty()) {
            return spec;
        }

        List<SpecialTransport> out = new ArrayList<>();
        for (SpecialTransport item : spec) {
            if (item != null && ids.contains(item.getId())) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * The access checks run even when the cache is full. A non-empty cache is returned as is, with
     * no refetch.
     */
    public Single<List<SpecialTransport>> loadBundles() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }

        if (bundles != null && !bundles.isEmpty()) {
            return Single.just(bundles);
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        return Single.fromCallable(() -> fetchBundleList(auth, groupId))
                .map(list -> storeBundles(list));
    }

    /**
     * Returns the first cached transport whose id equals sybeRa's special transport id. It returns
     * null when sybeRa is unset or the cache is empty.
     */
    public SpecialTransport findCurrentBundle() {
        if (sybeRa == null) {
            return null;
        }
        if (bundles == null || bundles.isEmpty()) {
            return null;
        }

        for (SpecialTransport opt : bundles) {
            if (opt != null && opt.getId() == sybeRa.getSpecialTransportId()) {
                return opt;
            }
        }
        return null;
    }

    // Polls every 10 seconds
    public Flowable<List<BundleItem>> pollBundleItems() {
        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        // The first tick fires at once. There are no authorization checks here, and since an
        // exception thrown in map ends the Flowable, a single failed fetch stops the polling.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> fetchPendingItems(auth, groupId, tick))
                .map(result -> updateBundleItems(result));
    }

    /**
     * Same lookup as findCurrentBundle, but for the SybeRa that is passed in.
     */
    public SpecialTransport findBundleFor(SybeRa target) {
        if (target == null || bundles == null || bundles.isEmpty()) {
            return null;
        }
        for (SpecialTransport item : bundles) {
            if (item != null && item.getId() == target.getSpecialTransportId()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Needs activeItem to be set even though only sybeRa is used as the key; otherwise the call
     * does nothing.
     */
    public void removeCurrentFromMap() {
        if (activeItem == null || sybeRa == null) return;
        if (bundleMap != null) {
            bundleMap.remove(sybeRa);
        }
    }

    public int getMapSize() {
        return (bundleMap != null) ? bundleMap.size() : 0;
    }

    /**
     * Clears the zone and crew type of each item but keeps the items in the list, so
     * hasSecondOrder's count does not change.
     */
    public void detachFromOrder() {
        if (currentOrder == null) {
            return;
        }
        for (CrewTypeItem item : currentOrder.getCrewTypes()) {
            if (item != null) {
                item.zone = null;
                item.crewType = null;
            }
        }
    }

    public void clearSelectedItem() {
        selectedItem = null;
    }

    /**
     * A null argument removes nothing but still recomputes stopsEmpty. List.remove takes out only
     * the first equal item.
     */
    public void removeItem(CrewTypeItem toRemove) {
        if (currentOrder == null) {
            return;
        }

        List<CrewTypeItem> items = currentOrder.getCrewTypes();
        if (toRemove != null) {
            items.remove(toRemove);
        }
        stopsEmpty = items.isEmpty();
    }

    public SybeRaState getCurrentOrder() {
        return currentOrder;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setBundleId(long id) {
        bundleId = id;
    }

    public long getBundleId() {
        return bundleId;
    }

    /**
     * When an entry exists this returns the map's own list, so changes to it also change
     * bundleMap. In every other case it returns a new empty list.
     */
    public List<BundleItem> getCurrentItems() {
        if (bundleMap.isEmpty()) {
            return new ArrayList<>();
        }
        if (sybeRa == null) {
            return new ArrayList<>();
        }
        List<BundleItem> opts = bundleMap.get(sybeRa);
        return opts == null ? new ArrayList<>() : opts;
    }

    public void setSelectedAddress(TripDetails address) {
        selectedAddress = address;
    }

    public PaymentMethod getCurrentBundleData() {
        return (sybeRa != null) ? sybeRa.getPaymentMethod() : null;
    }

    public void setSelectedOption(BundleItem option) {
        selectedOption = option;
    }

    public TripDetails getSelectedAddress() {
        return selectedAddress;
    }

    public void setActiveItem(BundleItem item) {
        activeItem = item;
    }

    public BundleItem getSelectedOption() {
        return selectedOption;
    }

    public void setSybeRa(SybeRa bundle) {
        sybeRa = bundle;
    }

    public List<BundleItem> getItems() {
        return items;
    }

    /**
     * Sets the payment method on the current SybeRa; it does nothing while sybeRa is null.
     */
    public void setSybeRaState(PaymentMethod flag) {
        if (sybeRa != null) {
            sybeRa.setPaymentMethod(flag);
        }
    }

    public void setLoading(boolean flag) {
        loading = flag;
    }

    public BundleItem getActiveItem() {
        return activeItem;
    }

    public void setSelectedItem(SpecialTransport item) {
        selectedItem = item;
    }

    public SybeRa getSybeRa() {
        return sybeRa;
    }

    /**
     * Unlike resetSelection, this leaves selectedItem and loading untouched.
     */
    public void resetOrder() {
        currentOrder = null;
        stopsEmpty = false;
    }

    /**
     * Turning the mode off drops the selected transport, and turning it on resets the order draft
     * instead.
     */
    public void setActive(boolean enabled) {
        active = enabled;
        if (!enabled) {
            selectedItem = null;
        } else {
            OrderManager.getInstance().getOrderDraft().reset();
        }
    }

    /**
     * After the same access checks, this refetches all order bundles every 10 seconds, starting at
     * once. Each tick merges the bundles and emits the current keys.
     */
    public Flowable<List<SybeRa>> loadOrderBundles() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Flowable.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Flowable.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Flowable.error(new IOException("access restricted"));
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> fetchBundleItems(auth, groupId, tick))
                .map(result -> processOrderBundles(result));
    }

    public List<TripDetails> getAddresses() {
        return bundleList;
    }

    /**
     * There are no access checks; only a non-positive id is rejected. Results go to items, not
     * bundleMap, unlike loadBundleItems.
     */
    public Single<List<BundleItem>> loadItemsForBundle(long id) {
        if (id <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        return Single.fromCallable(() -> fetchItemsById(id, auth, groupId))
                .map(result -> storeItems(result));
    }

    public ConcurrentHashMap<SybeRa, List<BundleItem>> getBundleMap() {
        return bundleMap;
    }

    public Single<List<TripDetails>> loadAddresses() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        // The token and group id are read before the cache check, and a non-empty cache is
        // returned without a fetch.
        if (bundleList != null && !bundleList.isEmpty()) {
            return Single.just(bundleList);
        }

        return Single.fromCallable(() -> fetchAddresses(auth, groupId))
                .map(list -> storeAddresses(list));
    }

    public Single<List<BundleItem>> loadBundleItems(long id) {
        // Ids of 0 or below fail at once with IllegalArgumentException rather than IOException,
        // and no access checks run.
        if (id <= 0) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        // Merges the fetched items under this id rather than bundleId, then recomputes activeItem
        // against sybeRa.
        return Single.fromCallable(() -> fetchItemsForBundleId(id, auth, groupId))
                .map(fetched -> updateBundleItemsById(id, fetched));
    }

    public PublishSubject<SybeRaState> getEvents() {
        return events;
    }

    public SpecialTransport getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns null when loadBundles has not filled the cache yet, because filterBundles passes a
     * null input straight through.
     */
    public List<SpecialTransport> getFilteredBundles() {
        return filterBundles(bundles);
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isActive() {
        return active;
    }

    public void setModeEnabled(boolean enabled) {
        modeEnabled = enabled;
    }

    public boolean isSpecialTransportMode() {
        return modeEnabled;
    }

    /**
     * With a bundle active, the bundle request already holds a second crew type, so no dual
     * order may be added; false before loadOrder.
     */
    public boolean hasSecondOrder() {
        return currentOrder != null && currentOrder.getCrewTypes().size() > 1;
    }

    /**
     * With no loaded state this does nothing. An unknown type id adds nothing, so stopsEmpty stays
     * as it was computed from the unchanged list; any successful add makes it false.
     */
    public void addCrewType(int typeId) {
        if (currentOrder == null) {
            return;
        }

        List<CrewTypeItem> items = currentOrder.getCrewTypes();
        CrewType type = findCrewType(typeId);
        if (type != null) {
            items.add(new CrewTypeItem(type));
        }
        stopsEmpty = items.isEmpty();
    }

    /**
     * Unlike the loaders, this neither checks authorization nor makes a network call; it needs a
     * client with access and an available crew type list.
     */
    public boolean isModeAvailable() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        }
        return client.hasSpecialTransportAccess() && CrewTypeManager.getInstance().isAvailable();
    }

    public Single<Boolean> checkAccessAvailability() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("authorized users only"));
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return Single.error(new IOException("access restricted"));
        }

        if (!client.hasSpecialTransportAccess()) {
            return Single.error(new IOException("access restricted"));
        }

        String auth = AuthProvider.getInstance().getToken();
        String groupId = GarlaVexManager.getInstance().getGroupId();

        // The result is whatever the server's availability check returns, fetched once per
        // subscription.
        return Single.fromCallable(() -> fetchAvailability(auth, groupId));
    }

    /**
     * Clears the bundle selection and sets locked. It keeps the bundles cache, bundleMap,
     * currentOrder and the address and item caches, then passes the bundles to BundleMapper.reset.
     */
    public void resetState() {
        bundleId = 0L;
        activeItem = null;
        sybeRa = null;
        selectedItem = null;
        locked = true;
        BundleMapper.reset(bundles);
    }
}
