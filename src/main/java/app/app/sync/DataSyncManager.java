package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import g8.t_2;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import app.sybera.SybeRaManager;

import j8.a_2;
import j8.b_2;

import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import time.DateFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import taxi.TaxiCompany;

import state.AppState;

import order.OrderManager;

import auth.AuthProvider;

import requirements.RequirementsManager;

public class DataSyncManager {

    private static DataSyncManager instance;

    private final a_2 disposables = new a_2();

    private final g9.a_2<Boolean> initSubject = g9.a_2.i0();
    private final g9.a_2<Boolean> readySubject = g9.a_2.i0();
    private final g9.a_2<Boolean> crewReadySubject = g9.a_2.i0();

    private boolean dataLoaded = false;
    private final g9.a_2<Boolean> dataLoadedSubject = g9.a_2.j0(Boolean.FALSE);

    private boolean addressesLoaded = false;
    private final g9.a_2<Boolean> addressesLoadedSubject = g9.a_2.j0(Boolean.FALSE);

    private final e9.a_2<Boolean> networkStateSubject = e9.a_2.x0();

    private final device.DeviceIdHelper deviceIdHelper;
    private b_2 cacheClearTask;

    public DataSyncManager() {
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
     * Order matters: releaseResources runs last because it disposes AuthProvider and OrderManager,
     * which the earlier steps still call. This is the only reset path that also clears
     * disposables.
     */
    public void logout() {
        ClientInfoRepository.getInstance().markReset();
        branding.CustomizationManager.getInstance().clear();
        PaymentManager.getInstance().clearCache();
        OrderManager.getInstance().clearCache();
        AuthProvider.getInstance().logout();
        clearAllData();
        releaseResources();
    }

    /**
     * Unlike logout, this keeps the auth session, the released resources and the disposables. It
     * resets order, payment, feedback and preference state plus the shared data.
     */
    public void clearUserSession() {
        OrderManager.getInstance().clearOrders();
        OrderManager.getInstance().clearActiveOrder();
        OrderManager.getInstance().clearOrderDraft();
        PaymentManager.getInstance().resetAll();
        feedback.FeedbackSettings.getInstance().clear();
        preferences.AppPreferences.getInstance().clear();
        clearAllData();
    }

    /**
     * Lighter than clearUserSession: orders reset only their partial state, and payments lose only
     * tips and cards.
     */
    public void resetPartialSession() {
        OrderManager.getInstance().resetPartialState();
        PaymentManager.getInstance().resetTipsAndCards();
        preferences.AppPreferences.getInstance().clear();
        feedback.FeedbackSettings.getInstance().clear();
        clearAllData();
    }

    private void clearAllData() {
        AppState.getInstance().clear();
        crew.CrewTypeManager.getInstance().clear();
        RequirementsManager.getInstance().clear();
        PaymentManager.getInstance().reset();
        settings.AppSettings.getInstance().clear();
        OrderManager.getInstance().resetState();
        location.LocationManager.getInstance().clear();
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

    public void storeDeviceId(String deviceId) {
        // Null or empty ids are ignored, so a previously saved id survives.
        if (deviceId != null && !deviceId.isEmpty()) {
            device.DeviceIdStorage.saveId(deviceId);
        }
    }

    public void scheduleCacheClear() {
        cacheClearTask = g8.b_2.p(() -> com.bumptech.glide.b_2.d(TaxophoneApplication.instance()).b())
                .t(f9.a_2.b())
                .C(f9.a_2.b())
                .A(() -> cacheClearTask.e(), ErrorLogger.getInstance()::error);
    }

    public void clearStoredIds() {
        device.DeviceIdStorage.clearIds();
    }

    public String getStoredDeviceId() {
        return device.DeviceIdStorage.getId();
    }

    public String getDeviceId() {
        return deviceIdHelper.getDeviceId(TaxophoneApplication.instance());
    }

    public g9.a_2<Boolean> getDataLoadedSubject() {
        return dataLoadedSubject;
    }

    public e9.a_2<Boolean> getNetworkStateSubject() {
        return networkStateSubject;
    }

    public g9.a_2<Boolean> getAddressesLoadedSubject() {
        return addressesLoadedSubject;
    }

    public g9.a_2<Boolean> getCrewReadySubject() {
        return crewReadySubject;
    }

    public g9.a_2<Boolean> getReadySubject() {
        return readySubject;
    }

    public g9.a_2<Boolean> getInitSubject() {
        return initSubject;
    }

    public int getMinAndroidVersion() {
        return branding.CustomizationManager.getInstance().getInt("min_android_version");
    }

    public version.ApiVersion getApiVersion() {
        String apiVersion = TaxophoneApplication.instance().getString(R.string.api_version);
        String[] parts = apiVersion.split("\\.");
        // Only a "major.minor" value parses: "3.12" gives major 3 and minor 12. A value like "3"
        // or "3.12.1" falls back to defaultVersion. A non-numeric part is logged first and also
        // falls back.
        if (parts.length == 2) {
            try {
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                return new version.ApiVersion(major, minor);
            } catch (Throwable error) {
                ErrorLogger.getInstance().error(error);
            }
        }
        return version.ApiVersion.defaultVersion();
    }

    public void startSync(TaxiCompany company) {
        taxi.City city = app.garlavex.GarlaVexManager.getInstance().getCurrentCity();
        if (city != null) {
            // The company is tracked only when a current city is known. company must be non-null,
            // since getName is called on it whenever a city exists.
            analytics.Analytics.getInstance().trackCompany(city.getName(), company.getName());
        }
        // The init subject fires once every sync step has completed
        disposables.c(g8.b_2.s(
                syncRequirements(company),
                syncCustomization(company),
                syncTaxiCompany(company),
                syncUserData(company),
                syncDeviceSettings())
                .A(() -> initSubject.c(Boolean.TRUE), initSubject::a));

        // The server date is only a connectivity probe. Success pushes TRUE, any error pushes
        // FALSE, and the date itself is discarded.
        disposables.c(DateFormatter.getInstance().fetchServerDate().C(f9.a_2.b())
                .u(i8.a_2.a())
                .A(date -> networkStateSubject.c(Boolean.TRUE),
                        error -> networkStateSubject.c(Boolean.FALSE)));

        disposables.c(news.NewsManager.getInstance().loadNews()
                .C(f9.a_2.b())
                .A(notifications -> {},
                        ErrorLogger.getInstance()::error));
    }

    private g8.b_2 syncRequirements(TaxiCompany company) {
        g9.a_2<Boolean> subject = g9.a_2.i0();
        RequirementsManager manager = RequirementsManager.getInstance();
        if (RequirementsManager.shouldUpdate(manager.getCacheInfo(), company)) {
            ErrorLogger.getInstance().debug(DataSyncManager.class, "shouldUpdateListRequirements == true");
            disposables.c(manager.loadRequirements()
                    .C(f9.a_2.b())
                    .A(subject::onComplete,
                            error -> ErrorLogger.getInstance().error(error)));
        } else {
            manager.setCacheState(cache.CacheInfo.State.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.N();
    }

    private g8.b_2 syncUserData(TaxiCompany company) {
        g9.a_2<Boolean> subject = g9.a_2.i0();
        // When checkAuthorization yields false, the step completes here without running the
        // initial sync.
        if (AuthProvider.getInstance().isAuthorized()) {
            disposables.c(AuthProvider.getInstance().checkAuthorization()
                    .C(f9.a_2.b())
                    .k(result -> {
                        if (!result) {
                            subject.onComplete();
                        }
                        return result;
                    })
                    .f(result -> runInitialSync(subject, company, result))
                    .u(result -> {}, error -> {
                        subject.a(error);
                        ErrorLogger.getInstance().error(error);
                    }));
        } else {
            // Guests only load crew types, and that result is not awaited. Data and addresses are
            // flagged loaded at once so observers do not wait for a login.
            disposables.c(syncCrewTypes(company)
                    .A(() -> {}, ErrorLogger.getInstance()::error));
            setAddressesLoaded(true);
            setDataLoaded(true);
            subject.onComplete();
        }
        return subject.N();
    }

    private void runInitialSync(g9.a_2<Boolean> subject, TaxiCompany company, Boolean result) {
        g8.b_2 clientInfoObservable = ClientInfoRepository.getInstance()
                .loadClientInfo()
                .p();

        g8.b_2 readyObservable = OrderManager.getInstance().loadOrders();
        g8.b_2 fullSyncObservable = g8.b_2.s(clientInfoObservable, readyObservable);

        g9.a_2<Boolean> dataSetupSubject = g9.a_2.i0();
        g9.a_2<Boolean> addressSetupSubject = g9.a_2.i0();
        g9.a_2<Boolean> readySetupSubject = g9.a_2.i0();

        // The user-data step completes once client info and orders have loaded, not after the
        // longer chain below.
        disposables.c(fullSyncObservable.A(subject::onComplete,
                error -> ErrorLogger.getInstance().error(error)));

        disposables.c(clientInfoObservable
                .e(fetchClientRegistration().p())
                .j(getRetryDelayMillis(), TimeUnit.MILLISECONDS)
                .e(ClientInfoRepository.getInstance().loadClients().p())
                .C(f9.a_2.b())
                .m(() -> handleClientInfo())
                .e(syncCrewTypes(company))
                .e(PaymentManager.getInstance().loadCardsFlow(true).p())
                .e(PaymentManager.getInstance().loadAllCards(true).Q())
                .g(SavedAddressesProvider.getInstance().loadAddresses())
                .m(addresses -> syncSavedAddresses(addresses))
                .e(SybeRaManager.getInstance().loadBundleMap().p())
                .l(() -> completeInitialization(dataSetupSubject, addressSetupSubject))
                .A(() -> {}, error -> {}));

        disposables.c(readyObservable
                .C(f9.a_2.b())
                .l(readySetupSubject::onComplete)
                .m(() -> readySubject.c(Boolean.TRUE))
                .A(() -> {}, error -> {}));
    }

    private void handleClientInfo() {
        ClientInfo activeClient = findActiveClient();
        String currentDeviceId = device.DeviceIdStorage.getSavedId();

        // With no active client, neither the network-state check nor the phone reload runs.
        if (activeClient == null) {
            return;
        }

        String uuid = activeClient.getUuid();
        // A missing uuid, or one equal to the saved id ignoring case, keeps the stored id. For
        // example, "ABC" matches a saved "abc". Only a different non-empty uuid is stored and
        // triggers the reload by phone.
        if (uuid == null || uuid.isEmpty() || uuid.equalsIgnoreCase(currentDeviceId)) {
            subscribeNetworkState();
        } else {
            storeDeviceId(uuid);
            loadClientByPhone();
        }
    }

    private void loadClientByPhone() {
        String phone = AuthProvider.getInstance().getPhone();
        b_2 task = AppState.getInstance().loadForPhone(phone, true)
                .l(result -> fetchNetworkState(result))
                .u(f9.a_2.b())
                .C(f9.a_2.b())
                .A(result -> {}, error -> {});
        disposables.c(task);
    }

    private g8.v_2 fetchNetworkState(Boolean hasFavorites) throws Exception {
        return checkAvailability();
    }

    private t_2<Boolean> checkDriverStatus() {
        // Unlike checkAvailability, this also skips the sync when AppState is already synced. Both
        // return TRUE without a request for guests and for null or empty data.
        if (!AuthProvider.getInstance().isAuthorized() || AppState.getInstance().isSynced()
                || AppState.getInstance().getData() == null
                || AppState.getInstance().getData().isEmpty()) {
            return t_2.q(Boolean.TRUE);
        }
        return AppState.getInstance().sync(true);
    }

    private void subscribeNetworkState() {
        b_2 task = checkDriverStatus()
                .u(f9.a_2.b())
                .C(f9.a_2.b())
                .A(result -> {}, error -> {
                    ErrorLogger.getInstance().error(error);
                });
        disposables.c(task);
    }

    /**
     * This runs after the device id changed, so it syncs even when AppState reports isSynced.
     */
    private t_2<Boolean> checkAvailability() {
        if (!AuthProvider.getInstance().isAuthorized()
                || AppState.getInstance().getData() == null
                || AppState.getInstance().getData().isEmpty()) {
            return t_2.q(Boolean.TRUE);
        }
        return AppState.getInstance().sync(true);
    }

    private void clearDisposables() {
        disposables.f();
    }

    private g8.b_2 syncDeviceSettings() {
        g9.a_2<Boolean> subject = g9.a_2.i0();
        // Guests skip language setup and the step completes immediately.
        if (!AuthProvider.getInstance().isAuthorized()) {
            subject.onComplete();
            return subject.N();
        }
        String tag = app.language.LanguageManager.getInstance().getSystemLanguage(TaxophoneApplication.instance());
        if (app.language.LanguageManager.getInstance().shouldApply(tag)) {
            app.locale.LanguageOption option = new app.locale.LanguageOption(tag, app.locale.LanguageOption.LanguageKind.SYSTEM);
            disposables.c(app.language.LanguageManager.getInstance().applyLanguage(option)
                    .C(f9.a_2.b())
                    .A(subject::onComplete, ErrorLogger.getInstance()::error));
        }
        return subject.N();
    }

    private g8.b_2 syncTaxiCompany(TaxiCompany company) {
        g9.a_2<Boolean> subject = g9.a_2.i0();
        companies.CompanyFormatter formatter = companies.CompanyFormatter.getInstance();
        // This cache check is per company. For requirements, crew types and customization, the
        // company only feeds shouldUpdate.
        if (companies.CompanyFormatter.shouldUpdate(formatter.getCacheInfo(company), company)) {
            ErrorLogger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");
            disposables.c(formatter.loadCompany(company.getId())
                    .C(f9.a_2.b())
                    .A(result -> subject.onComplete(),
                            error -> ErrorLogger.getInstance().error(error)));
            com.bumptech.glide.b_2.d(TaxophoneApplication.instance()).b();
        } else {
            formatter.setCacheState(cache.CacheInfo.State.CACHE_CHECKED, company);
            subject.onComplete();
        }
        return subject.N();
    }

    private g8.b_2 syncCrewTypes(TaxiCompany company) {
        g9.a_2<Boolean> subject = g9.a_2.i0();
        crew.CrewTypeManager manager = crew.CrewTypeManager.getInstance();
        if (crew.CrewTypeManager.shouldUpdate(manager.getCacheInfo(), company)) {
            ErrorLogger.getInstance().debug(DataSyncManager.class, "shouldUpdateListCrewTypes == true");
            disposables.c(manager.loadCrewTypes()
                    .m()
                    .C(f9.a_2.b())
                    .A(subject::onComplete,
                            error -> ErrorLogger.getInstance().error(error)));
        } else {
            manager.setCacheState(cache.CacheInfo.State.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.N();
    }

    private g8.b_2 syncCustomization(TaxiCompany company) {
        g9.a_2<Boolean> subject = g9.a_2.i0();
        branding.CustomizationManager customization = branding.CustomizationManager.getInstance();
        if (branding.CustomizationManager.shouldUpdate(customization.getCacheInfo(), company)) {
            ErrorLogger.getInstance().debug(DataSyncManager.class, "shouldUpdateCustomization == true");
            disposables.c(customization.loadCustomization()
                    .C(f9.a_2.b())
                    .A(subject::onComplete,
                            error -> ErrorLogger.getInstance().error(error)));
            com.bumptech.glide.b_2.d(TaxophoneApplication.instance()).b();
        } else {
            customization.setCacheState(cache.CacheInfo.State.CACHE_CHECKED);
            subject.onComplete();
        }
        return subject.N();
    }

    private void disposeCacheTaskIfActive() {
        // A null task, meaning scheduleCacheClear was never called, is skipped.
        if (cacheClearTask != null && !cacheClearTask.k()) {
            cacheClearTask.e();
        }
    }

    /**
     * Order: dataLoaded is flagged before PaymentManager.resetAll, and addressesLoaded after it.
     * The crew readiness signal and the crew and client cache updates come last.
     */
    private void completeInitialization(g9.a_2<Boolean> dataSubject,
                                        g9.a_2<Boolean> addressSubject) {
        setDataLoaded(true);
        dataSubject.onComplete();

        PaymentManager.getInstance().resetAll();

        setAddressesLoaded(true);
        addressSubject.onComplete();

        crewReadySubject.c(Boolean.TRUE);
        crew.CrewTypeManager.getInstance().notifyUpdated();
        ClientInfoRepository.getInstance().updateCache();
    }

    private void setDataLoaded(boolean loaded) {
        // The field is written before dataLoadedSubject is given the value, so isDataLoaded
        // matches what observers are sent.
        dataLoaded = loaded;
        dataLoadedSubject.c(dataLoaded);
    }

    private void setAddressesLoaded(boolean loaded) {
        addressesLoaded = loaded;
        addressesLoadedSubject.c(addressesLoaded);
    }

    private t_2<Boolean> fetchClientRegistration() {
        ClientInfo activeClient = findActiveClient();
        // Registration with the stored device id is sent only for an active client whose uuid is
        // empty. No client, or an existing uuid, returns TRUE without a request.
        // getRetryDelayMillis uses the same condition, so both must change together.
        if (activeClient == null || !TextUtils.isEmpty(activeClient.getUuid())) {
            return t_2.q(Boolean.TRUE);
        }
        return ClientInfoRepository.getInstance()
                .updateClient(null, null, null, null, getStoredDeviceId());
    }

    private g8.b_2 syncSavedAddresses(List<history.HistoryAddress> remoteAddresses) {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = repository.getCurrentClient();

        if (clientInfo == null) {
            return g8.b_2.h();
        }

        // Local favourites exist but the remote list is null or empty, so the cached favourite
        // addresses are saved to the provider.
        if (clientInfo.getFavourites() != null && !clientInfo.getFavourites().isEmpty()
                && (remoteAddresses == null || remoteAddresses.isEmpty())) {
            List<history.HistoryAddress> cachedAddresses = repository.getFavouriteAddresses();
            // saveAddresses is never called with a null or empty list, so an empty cache cannot
            // overwrite saved addresses.
            if (cachedAddresses == null || cachedAddresses.isEmpty()) {
                return g8.b_2.h();
            }
            return SavedAddressesProvider.getInstance().saveAddresses(cachedAddresses);
        }

        // Remote addresses exist but the client has no favourites, so the remote list is copied
        // into the client record under the stored device id.
        if (remoteAddresses != null && !remoteAddresses.isEmpty()
                && (clientInfo.getFavourites() == null || clientInfo.getFavourites().isEmpty())) {
            List<ClientInfo.Favourite> favorites = repository.toFavourites(remoteAddresses);
            return ClientInfoRepository.getInstance()
                    .updateClientFavourites(null, null, null, null, getInstance().getStoredDeviceId(), favorites)
                    .p();
        }

        // Both sides have entries, so cached addresses are re-saved only when hasChanges reports a
        // difference. Every other case, including no current client, returns g8.b_2.h().
        if (SavedAddressesProvider.getInstance().hasChanges(remoteAddresses, clientInfo.getFavourites())) {
            List<history.HistoryAddress> cachedAddresses = repository.getFavouriteAddresses();
            if (cachedAddresses == null || cachedAddresses.isEmpty()) {
                return g8.b_2.h();
            }
            return SavedAddressesProvider.getInstance().saveAddresses(cachedAddresses);
        }

        return g8.b_2.h();
    }

    // A client without a uuid is registered first, so the next step waits longer
    private long getRetryDelayMillis() {
        ClientInfo activeClient = findActiveClient();
        if (activeClient == null || !TextUtils.isEmpty(activeClient.getUuid())) {
            // For example, 1 ms when no registration was needed, or 1000 ms (one second) after a
            // registration call.
            return 1L;
        }
        return 1000L;
    }

    private ClientInfo findActiveClient() {
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients == null || clients.isEmpty()) {
            return null;
        }

        for (ClientInfo client : clients) {
            if (client == null) {
                continue;
            }
            // The first non-null client in list order that is current, main, or confirmed and not
            // blocked wins. A later current client does not override an earlier confirmed one. A
            // null or empty list gives null.
            if (client.isCurrent() || client.isMain() || (client.isConfirmed() && !client.isBlocked())) {
                return client;
            }
        }

        return null;
    }

    public boolean isAndroidVersionSupported(Context context) {
        int requiredVersion = getMinAndroidVersion();
        int currentVersion;
        try {
            currentVersion = utils.Preferences.getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException error) {
            ErrorLogger.getInstance().error(error);
            // If the package lookup fails, the current version is set equal to the required one,
            // so the check passes.
            currentVersion = requiredVersion;
        }
        // The comparison is inclusive: a required 21 with a current 21 counts as supported.
        return currentVersion >= requiredVersion;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public boolean isAddressesLoaded() {
        return addressesLoaded;
    }
}
