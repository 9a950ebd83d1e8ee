/*
 * Loads, refreshes and clears app-wide data held by many singleton managers for a chosen taxi
 * company. startSync starts five sync steps at once and emits on initSubject when all of them
 * complete. Each step returns a Completable backed by a BehaviorSubject, which completes once its
 * load finishes or its cache is judged current. For an authorized user, runInitialSync runs a
 * longer chain: clients, registration, crew types, cards, saved addresses, then bundles, and ends
 * in completeInitialization, which sets the loaded flags and subjects. logout, clearUserSession
 * and resetPartialSession all reset state through clearAllData. Every subscription goes into one
 * CompositeDisposable, which logout clears.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bumptech.glide.Glide;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import app.sybera.SybeRaManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import dates.DateFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import companies.TaxiCompany;

import state.AppState;

import app.order.OrderManager;

import auth.AuthProvider;

import requirements.RequirementsManager;

public class DataSyncManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DataSyncManager instance;

    /**
     * Holds the subscriptions started here, so that releaseResources can cancel in-flight sync
     * work in one call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Emits TRUE when all five startSync steps complete, or the first error. It starts empty, so
     * subscribers wait for the first result.
     */
    private final BehaviorSubject<Boolean> initSubject = BehaviorSubject.create();
    /**
     * Emits TRUE once the order list loaded by runInitialSync completes.
     */
    private final BehaviorSubject<Boolean> readySubject = BehaviorSubject.create();
    /**
     * Emits TRUE from completeInitialization, after the crew types and the rest of the initial
     * chain have finished.
     */
    private final BehaviorSubject<Boolean> crewReadySubject = BehaviorSubject.create();

    /**
     * Changed only through setDataLoaded, which keeps it in step with dataLoadedSubject.
     */
    private boolean dataLoaded = false;
    private final BehaviorSubject<Boolean> dataLoadedSubject = BehaviorSubject.createDefault(Boolean.FALSE);

    private boolean addressesLoaded = false;
    private final BehaviorSubject<Boolean> addressesLoadedSubject = BehaviorSubject.createDefault(Boolean.FALSE);

    /**
     * Gets TRUE when the server-date request in startSync succeeds and FALSE when it fails.
     */
    private final BehaviorProcessor<Boolean> networkStateSubject = BehaviorProcessor.create();

    private final device.DeviceIdHelper deviceIdHelper;
    /**
     * Holds the latest Glide disk-cache clear. Each scheduleCacheClear replaces it, and
     * clearAllData disposes it if it is still running.
     */
    private Disposable cacheClearTask;

    public DataSyncManager() {
        // AuthProvider is initialised before anything here reads its authorization state.
        AuthProvider.getInstance().init();
        deviceIdHelper = new device.DeviceIdHelper();
    }

    public static DataSyncManager getInstance() {
        if (instance == null) {
            instance = new DataSyncManager();
        }
        return instance;
    }

    /**
     * Caches and auth are cleared before clearAllData. releaseResources comes last, so its
     * disposal of the shared disposables cancels any sync still running for the old session.
     */
    public void logout() {
        ClientInfoRepository.getInstance().markReset();
        branding.CustomizationManager.getInstance().clear();
        PaymentManager.getInstance().clearCache();
        OrderManager.getInstance().clearCache();
        AuthProvider.getInstance().logout();
        clearAllData();
        // resetState locks the bundles as finished; a rider who logs in anew starts unlocked, as at a fresh start.
        SybeRaManager.getInstance().setLocked(false);
        releaseResources();
    }

    /**
     * Clears orders, drafts, payments and preferences but keeps the login and the running
     * subscriptions, unlike logout.
     */
    public void clearUserSession() {
        OrderManager.getInstance().clearOrders();
        OrderManager.getInstance().clearCurrentOrder();
        OrderManager.getInstance().clearOrderDraft();
        PaymentManager.getInstance().resetAll();
        feedback.FeedbackSettings.getInstance().clear();
        preferences.AppPreferences.getInstance().clear();
        clearAllData();
    }

    /**
     * A narrower reset than clearUserSession: orders and payments are only partly reset (tips and
     * cards), then the shared clearAllData runs.
     */
    public void resetPartialSession() {
        OrderManager.getInstance().resetPartialState();
        PaymentManager.getInstance().resetTipsAndCards();
        preferences.AppPreferences.getInstance().clear();
        feedback.FeedbackSettings.getInstance().clear();
        clearAllData();
    }

    /**
     * After an order is closed the client info (balance, bonuses) and the order list are loaded
     * again in the background; failures are only logged.
     */
    public void sync() {
        // mergeArray subscribes to both loads at once and completes when both have completed. The
        // first error ends the merge and is only logged.
        disposables.add(Completable.mergeArray(
                ClientInfoRepository.getInstance().loadClients().ignoreElement(),
                OrderManager.getInstance().loadOrders())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {}, ErrorLogger.getInstance()::logError));
    }

    /**
     * Shared reset used by all three session-ending methods. It clears the cached company data and
     * ends by stopping any pending image-cache clear.
     */
    private void clearAllData() {
        AppState.getInstance().clear();
        crewtypes.CrewTypeManager.getInstance().clear();
        RequirementsManager.getInstance().clear();
        PaymentManager.getInstance().reset();
        settings.AppSettings.getInstance().clear();
        OrderManager.getInstance().resetState();
        location.LocationManager.getInstance().clear();
        // After its clear, the location manager's current location is also set to null explicitly.
        location.LocationManager.getInstance().setCurrentLocation(null);
        cancel.CancelReasonRepository.getInstance().clear();
        data.DataManager.getInstance().clear();
        preferences.AppPreferences.getInstance().setActive(false);
        SybeRaManager.getInstance().resetState();
        disposeCacheTaskIfActive();
    }

    private void releaseResources() {
        app.language.LanguageManager.getInstance().dispose();
        news.NewsManager.getInstance().dispose();
        ClientInfoRepository.getInstance().dispose();
        AuthProvider.getInstance().dispose();
        OrderManager.getInstance().dispose();
        clearDisposables();
    }

    /**
     * Null or empty ids are ignored, so a blank value never replaces the stored one.
     */
    public void storeDeviceId(String deviceId) {
        if (deviceId != null && !deviceId.isEmpty()) {
            device.DeviceIdStorage.saveId(deviceId);
        }
    }

    /**
     * Glide's clearDiskCache must not run on the main thread, so subscribeOn moves the action to
     * the io scheduler. The task disposes its own reference when it completes. syncTaxiCompany and
     * syncCustomization call this whenever they reload.
     */
    public void scheduleCacheClear() {
        cacheClearTask = Completable.fromAction(() -> Glide.get(TaxophoneApplication.instance()).clearDiskCache())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> cacheClearTask.dispose(), ErrorLogger.getInstance()::logError);
    }

    public void clearStoredIds() {
        device.DeviceIdStorage.clearIds();
    }

    public String getStoredDeviceId() {
        return device.DeviceIdStorage.getId();
    }

    /**
     * Computed by the helper from the application context, unlike getStoredDeviceId, which only
     * reads storage.
     */
    public String getDeviceId() {
        return deviceIdHelper.getDeviceId(TaxophoneApplication.instance());
    }

    public BehaviorSubject<Boolean> getDataLoadedSubject() {
        return dataLoadedSubject;
    }

    public BehaviorProcessor<Boolean> getNetworkStateSubject() {
        return networkStateSubject;
    }

    public BehaviorSubject<Boolean> getAddressesLoadedSubject() {
        return addressesLoadedSubject;
    }

    public BehaviorSubject<Boolean> getCrewReadySubject() {
        return crewReadySubject;
    }

    public BehaviorSubject<Boolean> getReadySubject() {
        return readySubject;
    }

    public BehaviorSubject<Boolean> getInitSubject() {
        return initSubject;
    }

    public int getMinAndroidVersion() {
        // Read from the customization data that syncCustomization loads.
        return branding.CustomizationManager.getInstance().getInt("min_android_version");
    }

    public app.version.ApiVersion getApiVersion() {
        // Expects "major.minor". For example, "3.14" splits on the escaped dot into ["3","14"] and
        // gives ApiVersion(3,14). "3" or "3.1.2" does not have two parts and gets the default. A
        // non-numeric part throws, is logged, and also gets the default.
        String apiVersion = TaxophoneApplication.instance().getString(R.string.api_version);
        String[] parts = apiVersion.split("\\.");
        if (parts.length == 2) {
            try {
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                return new app.version.ApiVersion(major, minor);
            } catch (Throwable error) {
                ErrorLogger.getInstance().logError(error);
            }
        }
        return app.version.ApiVersion.defaultVersion();
    }

    public void startSync(TaxiCompany company) {
        // Analytics is sent only when a city is selected. The sync itself runs either way.
        cities.City city = app.garlavex.GarlaVexManager.getInstance().getSelectedItem();
        if (city != null) {
            analytics.Analytics.getInstance().trackCompany(city.getName(), company.getName());
        }
        // The init subject fires once every sync step has completed
        disposables.add(Completable.mergeArray(
                syncRequirements(company),
                syncCustomization(company),
                syncTaxiCompany(company),
                syncUserData(company),
                syncDeviceSettings())
                .subscribe(() -> initSubject.onNext(Boolean.TRUE), initSubject::onError));

        // The server-date fetch acts as a connectivity probe. Its result is delivered on the main
        // thread.
        disposables.add(DateFormatter.getInstance().fetchServerDate().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(date -> networkStateSubject.onNext(Boolean.TRUE),
                        error -> networkStateSubject.onNext(Boolean.FALSE)));

        // The loaded notifications are ignored here; only errors are logged.
        disposables.add(news.NewsManager.getInstance().loadNews()
                .subscribeOn(Schedulers.io())
                .subscribe(notifications -> {},
                        ErrorLogger.getInstance()::logError));
    }

    /**
     * The pattern shared by the cache-backed sync steps. If shouldUpdate reports stale data, the
     * load runs on io and completes or fails the subject. Otherwise the cache is marked
     * CACHE_CHECKED and the subject completes at once. Errors reach both the subject and the log.
     */
    private Completable syncRequirements(TaxiCompany company) {
        BehaviorSubject<Boolean> subject = BehaviorSubject.create();
        RequirementsManager manager = RequirementsManager.getInstance();
        if (RequirementsManager.shouldUpdate(manager.getCacheInfo(), company)) {
            ErrorLogger.getInstance().debug(DataSyncManager.class, "shouldUpdateListRequirements == true");
            disposables.add(manager.loadRequirements()
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, error -> {
                        subject.onError(error);
                        ErrorLogger.getInstance().logError(error);
                    }));
        } else {
            manager.setCacheState(cache.CacheInfo.State.CACHE_CHECKED);
            subject.onComplete();
        }
        // ignoreElements turns the subject into a Completable that replays its terminal event to
        // late subscribers.
        return subject.ignoreElements();
    }

    /**
     * An unauthorized user gets crew types loaded in the background and both loaded flags set at
     * once. An authorized user is first checked with the server.
     */
    private Completable syncUserData(TaxiCompany company) {
        BehaviorSubject<Boolean> subject = BehaviorSubject.create();
        if (AuthProvider.getInstance().isAuthorized()) {
            disposables.add(AuthProvider.getInstance().checkAuthorization()
                    .subscribeOn(Schedulers.io())
                    .filter(result -> {
                        if (!result) {
                            subject.onComplete();
                        }
                        return result;
                    })
                    .doOnSuccess(result -> runInitialSync(subject, company, result))
                    .subscribe(result -> {}, error -> {
                        subject.onError(error);
                        ErrorLogger.getInstance().logError(error);
                    }));
        } else {
            // Not tied to the subject: the crew-type load continues after the step completes, and
            // its errors are only logged.
            disposables.add(syncCrewTypes(company)
                    .subscribe(() -> {}, ErrorLogger.getInstance()::logError));
            setAddressesLoaded(true);
            setDataLoaded(true);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * Starts three subscriptions. The subject passed in completes as soon as clients and orders
     * load. A longer chain fills in the rest of the data, and a third stream reports order
     * readiness.
     */
    private void runInitialSync(BehaviorSubject<Boolean> subject, TaxiCompany company, Boolean result) {
        Completable clientInfoObservable = ClientInfoRepository.getInstance()
                .loadClients()
                .ignoreElement();

        Completable readyObservable = OrderManager.getInstance().loadOrders();
        Completable fullSyncObservable = Completable.mergeArray(clientInfoObservable, readyObservable);

        BehaviorSubject<Boolean> dataSetupSubject = BehaviorSubject.create();
        BehaviorSubject<Boolean> addressSetupSubject = BehaviorSubject.create();
        BehaviorSubject<Boolean> readySetupSubject = BehaviorSubject.create();

        // Completing here lets initSubject fire without waiting for cards, addresses and bundles.
        disposables.add(fullSyncObservable.subscribe(subject::onComplete, error -> {
            subject.onError(error);
            ErrorLogger.getInstance().logError(error);
        }));

        // Runs in strict order: clients, optional registration, client reload, device-id check,
        // crew types, cards, saved-address reconciliation, then bundles.
        disposables.add(clientInfoObservable
                .andThen(Completable.defer(() -> {
                    long delay = getRetryDelayMillis();
                    return fetchClientRegistration().ignoreElement().delay(delay, TimeUnit.MILLISECONDS);
                }))
                .andThen(ClientInfoRepository.getInstance().loadClients().ignoreElement())
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> handleClientInfo())
                .andThen(syncCrewTypes(company))
                .andThen(PaymentManager.getInstance().loadCardsFlow(true).ignoreElement())
                .andThen(PaymentManager.getInstance().loadAllCards(true).ignoreElements())
                .andThen(SavedAddressesProvider.getInstance().loadAddresses())
                .flatMapCompletable(addresses -> syncSavedAddresses(addresses))
                // Deferred: the bundles' access check needs the clients loaded above.
                .andThen(Single.defer(() -> SybeRaManager.getInstance().loadBundleMap()).ignoreElement())
                .doFinally(() -> completeInitialization(dataSetupSubject, addressSetupSubject))
                .subscribe(() -> {}, ErrorLogger.getInstance()::logError));

        // Errors are ignored here because the merged subscription above already reports them.
        // readySubject only gets TRUE on success.
        disposables.add(readyObservable
                .subscribeOn(Schedulers.io())
                .doFinally(readySetupSubject::onComplete)
                .doOnComplete(() -> readySubject.onNext(Boolean.TRUE))
                .subscribe(() -> {}, error -> {}));
    }

    /**
     * Compares the active client's uuid with the stored device id, ignoring case. A missing or
     * matching uuid leads to checkDriverStatus. A different uuid is stored as the new device id,
     * and the state is reloaded by phone. Without an active client nothing happens.
     */
    private void handleClientInfo() {
        ClientInfo activeClient = findActiveClient();
        String currentDeviceId = device.DeviceIdStorage.getId();

        if (activeClient == null) {
            return;
        }

        String uuid = activeClient.getUuid();
        if (uuid == null || uuid.isEmpty() || uuid.equalsIgnoreCase(currentDeviceId)) {
            subscribeNetworkState();
        } else {
            storeDeviceId(uuid);
            loadClientByPhone();
        }
    }

    private void loadClientByPhone() {
        String phone = AuthProvider.getInstance().getPhone();
        // fetchNetworkState returns a raw SingleSource, so the chain loses its type arguments. The
        // error lambda then receives an Object, hence the cast.
        Disposable task = AppState.getInstance().loadForPhone(phone, true)
                .flatMap(result -> fetchNetworkState(result))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {}, error -> ErrorLogger.getInstance().logError((Throwable) error));
        disposables.add(task);
    }

    /**
     * The flag from loadForPhone is not used; the result always comes from checkAvailability.
     */
    private SingleSource fetchNetworkState(Boolean hasFavorites) throws Exception {
        return checkAvailability();
    }

    private Single<Boolean> checkDriverStatus() {
        // Skips the request and returns TRUE when the user is not authorized, the state is already
        // synced, or there is no data. Otherwise it forces sync(true).
        if (!AuthProvider.getInstance().isAuthorized() || AppState.getInstance().isSynced()
                || AppState.getInstance().getData() == null
                || AppState.getInstance().getData().isEmpty()) {
            return Single.just(Boolean.TRUE);
        }
        return AppState.getInstance().sync(true);
    }

    private void subscribeNetworkState() {
        Disposable task = checkDriverStatus()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {}, error -> {
                    ErrorLogger.getInstance().logError(error);
                });
        disposables.add(task);
    }

    private Single<Boolean> checkAvailability() {
        // Same as checkDriverStatus but without the isSynced shortcut, so the phone path syncs
        // even when the state is already synced.
        if (!AuthProvider.getInstance().isAuthorized()
                || AppState.getInstance().getData() == null
                || AppState.getInstance().getData().isEmpty()) {
            return Single.just(Boolean.TRUE);
        }
        return AppState.getInstance().sync(true);
    }

    private void clearDisposables() {
        // clear disposes every held subscription but keeps the container usable for a later
        // startSync.
        disposables.clear();
    }

    /**
     * Unauthorized users skip this step. For authorized users, the system language is prepared
     * only if LanguageManager supports it; otherwise the step completes at once.
     */
    private Completable syncDeviceSettings() {
        BehaviorSubject<Boolean> subject = BehaviorSubject.create();
        if (!AuthProvider.getInstance().isAuthorized()) {
            subject.onComplete();
            return subject.ignoreElements();
        }
        // The tag comes from the application context and is wrapped as a SYSTEM-kind option.
        String tag = app.language.LanguageManager.getInstance().getLanguageCode(TaxophoneApplication.instance());
        if (app.language.LanguageManager.getInstance().isLanguageSupported(tag)) {
            app.locale.LanguageOption option = new app.locale.LanguageOption(tag, app.locale.LanguageOption.LanguageKind.SYSTEM);
            disposables.add(app.language.LanguageManager.getInstance().prepareLanguage(option)
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, ErrorLogger.getInstance()::logError));
        } else {
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    private Completable syncTaxiCompany(TaxiCompany company) {
        BehaviorSubject<Boolean> subject = BehaviorSubject.create();
        app.formatting.CompanyFormatter formatter = app.formatting.CompanyFormatter.getInstance();
        // Unlike the other steps, the cache info here is read per company. On reload the
        // disk-cache clear is scheduled right away, without waiting for the load.
        if (app.formatting.CompanyFormatter.shouldUpdate(formatter.getCacheInfo(company), company)) {
            ErrorLogger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");
            disposables.add(formatter.loadCompany(company.getId())
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> subject.onComplete(), error -> {
                        subject.onError(error);
                        ErrorLogger.getInstance().logError(error);
                    }));
            scheduleCacheClear();
        } else {
            // The checked state is recorded for this company only.
            formatter.setCacheState(cache.CacheInfo.State.CACHE_CHECKED, company);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * The same cache-or-load pattern as syncRequirements. In runInitialSync it is called while the
     * chain is being built, so the load can start before earlier steps finish; andThen only waits
     * on the subject.
     */
    private Completable syncCrewTypes(TaxiCompany company) {
        BehaviorSubject<Boolean> subject = BehaviorSubject.create();
        crewtypes.CrewTypeManager manager = crewtypes.CrewTypeManager.getInstance();
        if (crewtypes.CrewTypeManager.shouldUpdate(manager.getCacheInfo(), company)) {
            ErrorLogger.getInstance().debug(DataSyncManager.class, "shouldUpdateListCrewTypes == true");
            disposables.add(manager.loadCrewTypes()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, error -> {
                        subject.onError(error);
                        ErrorLogger.getInstance().logError(error);
                    }));
        } else {
            manager.setCacheState(cache.CacheInfo.State.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    /**
     * The same pattern, and like syncTaxiCompany it also schedules an image disk-cache clear
     * whenever it reloads.
     */
    private Completable syncCustomization(TaxiCompany company) {
        BehaviorSubject<Boolean> subject = BehaviorSubject.create();
        branding.CustomizationManager customization = branding.CustomizationManager.getInstance();
        if (branding.CustomizationManager.shouldUpdate(customization.getCacheInfo(), company)) {
            ErrorLogger.getInstance().debug(DataSyncManager.class, "shouldUpdateCustomization == true");
            disposables.add(customization.loadCustomization()
                    .subscribeOn(Schedulers.io())
                    .subscribe(subject::onComplete, error -> {
                        subject.onError(error);
                        ErrorLogger.getInstance().logError(error);
                    }));
            scheduleCacheClear();
        } else {
            customization.setCacheState(cache.CacheInfo.State.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.ignoreElements();
    }

    private void disposeCacheTaskIfActive() {
        // Skips a null task or one that has already disposed itself after finishing.
        if (cacheClearTask != null && !cacheClearTask.isDisposed()) {
            cacheClearTask.dispose();
        }
    }

    private void completeInitialization(BehaviorSubject<Boolean> dataSubject,
                                        BehaviorSubject<Boolean> addressSubject) {
        // Order matters to subscribers: the data flag comes first, then payments are reset, then
        // the address flag, the crew-ready signal, the crew-type update notice and the client
        // cache refresh.
        setDataLoaded(true);
        dataSubject.onComplete();

        PaymentManager.getInstance().resetAll();

        setAddressesLoaded(true);
        addressSubject.onComplete();

        crewReadySubject.onNext(Boolean.TRUE);
        crewtypes.CrewTypeManager.getInstance().notifyUpdated();
        ClientInfoRepository.getInstance().updateCache();
    }

    private void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
        // dataLoadedSubject replays this latest value to each new subscriber.
        dataLoadedSubject.onNext(dataLoaded);
    }

    private void setAddressesLoaded(boolean loaded) {
        addressesLoaded = loaded;
        // Kept in step with the field the same way as setDataLoaded.
        addressesLoadedSubject.onNext(addressesLoaded);
    }

    private Single<Boolean> fetchClientRegistration() {
        ClientInfo activeClient = findActiveClient();
        // Registers only when an active client exists and has no uuid. It sends the stored device
        // id and leaves the other profile fields null. This is the same condition that gives the
        // 1000 ms delay in getRetryDelayMillis.
        if (activeClient == null || !TextUtils.isEmpty(activeClient.getUuid())) {
            return Single.just(Boolean.TRUE);
        }
        return ClientInfoRepository.getInstance()
                .updateProfile(null, null, null, null, getStoredDeviceId());
    }

    /**
     * Reconciles the client's favourites with the provider's saved addresses. For example,
     * favourites [A] with no provider addresses pushes the repository's cached addresses to the
     * provider. Provider addresses [B] with no favourites writes B into the profile as favourites.
     */
    private Completable syncSavedAddresses(List<history.HistoryAddress> remoteAddresses) {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = repository.getCurrentClient();

        if (clientInfo == null) {
            return Completable.complete();
        }

        if (clientInfo.getFavourites() != null && !clientInfo.getFavourites().isEmpty()
                && (remoteAddresses == null || remoteAddresses.isEmpty())) {
            // With nothing cached there is nothing to push, so the step completes without saving.
            List<history.HistoryAddress> cachedAddresses = repository.getAddresses();
            if (cachedAddresses == null || cachedAddresses.isEmpty()) {
                return Completable.complete();
            }
            return SavedAddressesProvider.getInstance().saveAddresses(cachedAddresses);
        }

        if (remoteAddresses != null && !remoteAddresses.isEmpty()
                && (clientInfo.getFavourites() == null || clientInfo.getFavourites().isEmpty())) {
            List<ClientInfo.Favourite> favorites = repository.toFavourites(remoteAddresses);
            // getInstance() returns this same singleton, so the stored device id is the one
            // written by storeDeviceId.
            return ClientInfoRepository.getInstance()
                    .updateProfileWithFavourites(null, null, null, null, getInstance().getStoredDeviceId(), favorites)
                    .ignoreElement();
        }

        // Both sides have entries, so cached addresses are re-saved only when hasChanges reports a
        // difference. Every other case, including no current client, returns Completable.complete().
        if (SavedAddressesProvider.getInstance().hasChanges(remoteAddresses, clientInfo.getFavourites())) {
            List<history.HistoryAddress> cachedAddresses = repository.getAddresses();
            if (cachedAddresses == null || cachedAddresses.isEmpty()) {
                return Completable.complete();
            }
            return SavedAddressesProvider.getInstance().saveAddresses(cachedAddresses);
        }

        return Completable.complete();
    }

    // A client without a uuid is registered first, so the next step waits longer
    private long getRetryDelayMillis() {
        ClientInfo activeClient = findActiveClient();
        if (activeClient == null || !TextUtils.isEmpty(activeClient.getUuid())) {
            // This is the case where fetchClientRegistration returns TRUE without a request.
            return 1L;
        }
        return 1000L;
    }

    private ClientInfo findActiveClient() {
        // Returns the first non-null client, in list order, that is current, main, or confirmed
        // and not blocked. For example, [blocked confirmed, main] gives the main one. An empty or
        // null list, or no match, gives null.
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return null;
        }

        for (ClientInfo client : clients) {
            if (client == null) {
                continue;
            }
            if (client.isCurrent() || client.isMain() || (client.isConfirmed() && !client.isBlocked())) {
                return client;
            }
        }

        return null;
    }

    public boolean isAndroidVersionSupported(Context context) {
        // Compares the version code from Preferences.getAppVersionCode with the customized
        // minimum. If the package lookup fails, the current value is set to the required one, so
        // the check returns true.
        int requiredVersion = getMinAndroidVersion();
        int currentVersion;
        try {
            currentVersion = app.preferences.Preferences.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException error) {
            ErrorLogger.getInstance().logError(error);
            currentVersion = requiredVersion;
        }
        return currentVersion >= requiredVersion;
    }

    public boolean isDataLoaded() {
        // Reflects the last value set through setDataLoaded.
        return dataLoaded;
    }

    public boolean isAddressesLoaded() {
        // Reflects the last value set through setAddressesLoaded.
        return addressesLoaded;
    }
}
