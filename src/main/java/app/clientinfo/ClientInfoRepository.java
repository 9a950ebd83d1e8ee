/*
 * Keeps the signed-in rider's list of client accounts in memory and decides which one is current,
 * using the id saved in preferences. Loading fetches the list through ClientInfoApi, filters it to
 * entity clients when that mode is on, sorts it, stores it in the clients field, then selects and
 * applies the resolved client and completes the completion subject. Selecting a client saves its
 * id, clears per-client settings, and either emits on clientSubject or refreshes crew types. The
 * remaining methods build JSON requests for profile, family account and employee changes and wrap
 * the network calls in Singles that run only when subscribed.
 */
package app.clientinfo;

import auth.AuthProvider;
import crewtypes.CrewTypeManager;
import logging.ErrorLogger;
import app.payments.PaymentManager;
import app.preferences.Preferences;
import preferences.AppPreferences;
import app.garlavex.GarlaVexManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.processors.PublishProcessor;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;

import helpers.ClientInfoHelper;

import history.HistoryAddress;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class ClientInfoRepository {

    /**
     * Lazily created by double-checked locking; the field is not volatile.
     */
    private static ClientInfoRepository instance;

    public static ClientInfoRepository getInstance() {
        if (instance == null) {
            synchronized (ClientInfoRepository.class) {
                if (instance == null) {
                    instance = new ClientInfoRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Completed after a load has stored and applied the client list; once completed, a
     * PublishSubject emits nothing more.
     */
    private final PublishSubject completion = PublishSubject.create();
    /**
     * Emits the applied client only when AuthProvider reports a pending client selection (see
     * applyClient).
     */
    private final PublishProcessor<ClientInfo> clientSubject = PublishProcessor.create();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until the first load, which is what isClientInfoLoaded tests; after a load it holds the
     * filtered and sorted list.
     */
    private List<ClientInfo> clients;
    /**
     * Set by markReset and consumed by the next applyClient, which clears it and resets payment
     * options once.
     */
    private boolean resetPending;

    public ClientInfo getPrimaryClient() {
        return ClientInfoHelper.getPrimaryClient(getClients());
    }

    public ClientInfo getSecondaryClient() {
        return ClientInfoHelper.getSecondaryClient(getClients());
    }

    public List<ClientInfo.Favourite> getFavourites() {
        ClientInfo currentClient = this.getCurrentClient();
        return currentClient != null ? currentClient.getFavourites() : null;
    }

    public List<HistoryAddress> getAddresses() {
        return ClientInfoHelper.getAddresses(getCurrentClient());
    }

    public List<ClientInfo> getClientList() {
        return ClientInfoHelper.getClientList(getClients());
    }

    public String getCurrentName() {
        ClientInfo currentClient = this.getCurrentClient();
        if (currentClient != null) {
            return currentClient.getName();
        }

        return null;
    }

    public ClientInfo getCurrentClient() {
        return this.resolveCurrentClient();
    }

    public String getEmail() {
        ClientInfo currentClient = this.getCurrentClient();
        return currentClient != null ? currentClient.getEmail() : null;
    }

    /**
     * The rider pays for orders from more than one account.
     */
    public boolean isMultiClientMode() {
        // Counts clients after entity filtering, so one entity among several individuals in
        // entity-only mode gives a single client and false here.
        return clients != null && clients.size() > 1;
    }

    public boolean isClientInfoLoaded() {
        return clients != null;
    }

    public boolean hasCurrentClient() {
        // Needs authorization, a loaded non-empty list and a resolvable current client;
        // resolveCurrentClient returns null for an empty list.
        return AuthProvider.getInstance().isAuthorized() && clients != null && clients.size() > 0 && getCurrentClient() != null;
    }

    public int getSavedClientId() {
        // -1 means no id has been saved; resolveCurrentClient gives 0 a special meaning as well.
        return Preferences.getInt("client_id", -1);
    }

    public Comparator<ClientInfo> getClientComparator() {
        return ClientInfoHelper.getComparator();
    }

    // Individual clients are placed after all other client types.
    private static int compareByType(ClientInfo first, ClientInfo second) {
        // For example, comparing an INDIVIDUAL with an ENTITY gives 1 and the reverse gives -1;
        // two individuals, two non-individuals or any null give 0.
        ClientInfo.ClientType clientType = ClientInfo.ClientType.INDIVIDUAL;
        if (first != null && second != null) {
            ClientInfo.ClientType firstType = first.getType();
            if (firstType == clientType && second.getType() != clientType)
                return 1;

            if (second.getType() == clientType && first.getType() != clientType)
                return -1;
        }

        return 0;
    }

    /**
     * Picks the current client from the helper's client list, using the saved id in this order.
     */
    ClientInfo resolveCurrentClient() {
        List<ClientInfo> clientList = getClientList();

        int savedClientId = getSavedClientId();
        // A saved id other than -1: the matching client wins if it is also in the client list.
        if (savedClientId != -1) {
            ClientInfo findClient = this.findClientById(savedClientId);
            if (findClient != null && clientList.contains(findClient)) {
                return findClient;
            } else if (clientList != null && clientList.size() > 0) {
                // Saved id 0 means take the first INDIVIDUAL client, or the first client when none
                // is individual.
                if (savedClientId == 0) {
                    Iterator<ClientInfo> iterator = clientList.iterator();

                    ClientInfo clientInfo;
                    do {
                        if (!iterator.hasNext()) {
                            return clientList.get(0);
                        }

                        clientInfo = iterator.next();
                    } while(!clientInfo.getType().equals(ClientInfo.ClientType.INDIVIDUAL));

                    return clientInfo;
                }
            } else {
                return null;
            }
        } else if (clientList != null && clientList.size() > 0) {
            for (ClientInfo client : clientList) {
                if (client.getType().equals(ClientInfo.ClientType.ENTITY)) {
                    return client;
                }
            }
        } else {
            return null;
        }

        // Reached only when the list is non-empty and no earlier branch returned.
        return clientList.get(0);
    }

    public PublishProcessor<ClientInfo> getClientSubject() {
        return clientSubject;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }

    public PublishSubject getCompletion() {
        return completion;
    }

    /**
     * Called only from selectClient, after the client id has been saved.
     */
    private void applyClient(ClientInfo clientInfo) {
        if (clientInfo != null) {
            // Per-client settings and state are cleared before anything is notified, so listeners
            // never see the previous client's values.
            AppPreferences.getInstance().clearClientSettings();
            AppPreferences.getInstance().clearClientState();
        }

        if (this.resetPending) {
            this.resetPending = false;
            PaymentManager.getInstance().resetOptions();
        }

        AuthProvider authProvider = AuthProvider.getInstance();
        if (clientInfo != null) {
            // A pending selection is cleared and announced with a full crew type reload; otherwise
            // crew types are only refreshed.
            if (authProvider.isClientSelectionPending()) {
                authProvider.setClientSelectionPending(false);
                clientSubject.onNext(clientInfo);
                CrewTypeManager.getInstance().reload();
            } else {
                CrewTypeManager.getInstance().refresh();
            }
        }

    }

    /**
     * Orders by type only, so it is applied after sortClients; with a stable sort, individuals
     * move to the end and each group keeps the helper's order.
     */
    private Comparator<ClientInfo> getComparator() {
        return (clientInfo1, clientInfo2) -> {
            return compareByType(clientInfo1, clientInfo2);
        };
    }

    // Empty strings are treated as absent values and are not sent.
    private JsonObject buildProfileJson(String name, String email, String birthday,
                                        Boolean clientWantsGetEmailInforming, String paymentGateOwnerId,
                                        List<ClientInfo.Favourite> favourite, boolean includeFavorite) {
        // Empty strings become null so the checks below leave those keys out of the JSON.
        name = name != null && !name.isEmpty() ? name : null;
        email = email != null && !email.isEmpty() ? email : null;
        birthday = birthday != null && !birthday.isEmpty() ? birthday : null;
        JsonObject data = new JsonObject();
        if (name != null) {
            data.addProperty("name", name);
        }

        if (email != null) {
            data.addProperty("email", email);
        }

        // Null leaves the flag out; false is sent as an explicit false.
        if (clientWantsGetEmailInforming != null) {
            data.addProperty("use_email_informing", clientWantsGetEmailInforming);
        }

        if (birthday != null) {
            data.addProperty("birthday", birthday);
        }

        // With favourites included, the key is always written: the given list, else the current
        // client's favourites, else an empty array, so an empty list can clear them on the server.
        if (includeFavorite) {
            List<ClientInfo.Favourite> favourites = favourite != null ? favourite : this.getFavourites();
            // Gson serialises with fields of the listed modifier flags excluded, and the string is
            // parsed back into a JSON tree to add to the object.
            data.add("favourite_addresses", favourites != null && !favourites.isEmpty()
                    ? JsonParser.parseString((new GsonBuilder()).excludeFieldsWithModifiers(16, 128, 8).create().toJson(favourites))
                    : new JsonArray());
        }

        if (paymentGateOwnerId != null) {
            data.addProperty("payment_gate_owner_id", paymentGateOwnerId);
        }

        return data;
    }

    /**
     * Null entries are skipped; an unloaded list gives false.
     */
    public boolean hasClientId(int clientId) {
        if (clients != null) {
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null) {
                    if (clientInfo.getId() == clientId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Fails at once with an IOException when not authorized; the token is read now, while the
     * request runs only on subscription.
     */
    public Single<List<ClientInfo>> loadClients() {
        ErrorLogger.getInstance().log(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException());
        }
        String token = AuthProvider.getInstance().getToken();
        return Single.fromCallable(() -> fetchClients(token))
                .doOnSuccess(this::onClientsLoaded);
    }

    public void subscribeLoad() {
        // Both fetch and the success handlers run on the io scheduler; errors go to ErrorLogger,
        // and the subscription is kept for dispose.
        Disposable disposable = this.loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSuccess(this::onLoadComplete)
                .subscribe(ClientInfoRepository::onLoadError, ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    public ClientInfo findClientById(int clientId) {
        if (clients != null) {
            // Iterates a copy so the loop does not run over the live list object held in the
            // field.
            List<ClientInfo> clientsCopy = new ArrayList<>(clients);

            if (!clientsCopy.isEmpty()) {
                for (ClientInfo client : clientsCopy) {
                    if (client.getId() == clientId) {
                        return client;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasEntities() {
        return ClientInfoHelper.hasEntities(getClients());
    }

    public void updateCache() {
        ClientInfoHelper.updateCache(this.clients, getPrimaryClient());
    }

    /**
     * Blocking call that must not run on the main thread; a network failure throws before the
     * field is changed.
     */
    public void reloadClients() throws IOException {
        List<ClientInfo> loadedClients = ClientInfoApi.getClients(AuthProvider.getInstance().getToken());
        // Unlike the Single-based loads, this stores the filtered list without sorting.
        clients = filterEntities(loadedClients);
        int clientId = getSavedClientId();
        // The current client is selected only when nothing was saved or the saved id still exists;
        // otherwise the saved id and applied state are left as they are.
        if (clientId == -1 || hasClientId(clientId)) {
            ClientInfo client = this.resolveCurrentClient();
            selectClient(client);
        }
    }

    public Single<Boolean> updateProfile(String name, String email, String clientBirthday,
                                         Boolean clientWantsGetEmailInforming,
                                         String paymentGateOwnerId) {
        // The token and selected group name are captured when the Single is built, not when it is
        // subscribed.
        String authToken = AuthProvider.getInstance().getToken();
        String garlaVexName = GarlaVexManager.getInstance().getSelectedGroupName();
        // Favourites are left out here, so this update does not touch them.
        JsonObject data = this.buildProfileJson(name, email, clientBirthday, clientWantsGetEmailInforming, paymentGateOwnerId, null, false);
        return Single.fromCallable(() -> sendProfileUpdate(authToken, garlaVexName, data));
    }

    public Single<Boolean> updateProfileWithFavourites(String name, String email, String clientBirthday,
                                                       Boolean clientWantsGetEmailInforming,
                                                       String paymentGateOwnerId,
                                                       List<ClientInfo.Favourite> favourite) {
        String authToken = AuthProvider.getInstance().getToken();
        String garlaVexName = GarlaVexManager.getInstance().getSelectedGroupName();
        // Favourites are always sent; a null list falls back to the current client's favourites.
        JsonObject data = this.buildProfileJson(name, email, clientBirthday, clientWantsGetEmailInforming, paymentGateOwnerId, favourite, true);
        return Single.fromCallable(() -> sendProfileUpdateWithFavourites(authToken, garlaVexName, data));
    }

    public Single<Boolean> changeFamilyAccount(ChangeFamilyAccountRequest clientId) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("unauthorized access"));
        }
        String authToken = AuthProvider.getInstance().getToken();
        // The authorization is checked again after reading the token; failing that, the error
        // names an empty token.
        if (AuthProvider.getInstance().isAuthorized()) {
            // A null request fails before any JSON is built.
            if (clientId == null) {
                return Single.error(new IOException("request param cannot be empty"));
            }

            JsonObject data = ClientInfoHelper.familyAccountRequestToJson(clientId);
            return Single.fromCallable(() -> sendFamilyAccountChange(authToken, data));
        }
        return Single.error(new IOException("auth token cannot be empty"));
    }

    public void markReset() {
        resetPending = true;
    }

    /**
     * A null client is ignored and leaves the saved id unchanged.
     */
    public void selectClient(ClientInfo clientInfo) {
        if (clientInfo != null) {
            Preferences.putInt("client_id", clientInfo.getId());
            applyClient(clientInfo);
        }
    }

    public void dispose() {
        // Clears cancels the tracked subscriptions but leaves the container usable for later
        // loads.
        disposables.clear();
    }

    public List<ClientInfo.Favourite> toFavourites(List<HistoryAddress> addresses) {
        return ClientInfoHelper.toFavourites(addresses);
    }

    public Single<List<ClientInfo>> loadFromServer() {
        ErrorLogger.getInstance().log(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException());
        }
        String token = AuthProvider.getInstance().getToken();
        return Single.fromCallable(() -> fetchClientsRemote(token))
                .doOnSuccess(this::onClientsReceived);
    }

    public Single<List<AccountHistoryItem>> loadHistory(AccountHistoryItem.AccountKind kind, int accountId, int limit, int offset) {
        return Single.fromCallable(() -> fetchHistory(kind, accountId, limit, offset));
    }

    /**
     * Makes isClientInfoLoaded false again until the next load.
     */
    public void clearClients() {
        clients = null;
    }

    public Single<Integer> changeEmployee(ChangeEmployeeRequest employee) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Single.error(new IOException("unauthorized access"));
        }
        String token = AuthProvider.getInstance().getToken();
        if (AuthProvider.getInstance().isAuthorized()) {
            if (employee == null) {
                return Single.error(new IOException("request param cannot be empty"));
            }
            // Invalid requests fail with the request's text in the message and never reach the
            // network.
            if (!employee.isCorrect()) {
                return Single.error(new IOException(String.format("request param is invalid %s", employee.toString())));
            }
            JsonObject data = ClientInfoHelper.employeeRequestToJson(employee);
            // The Single yields the integer returned by ClientInfoApi.changeEmployee.
            return Single.fromCallable(() -> parseClientId(token, data));
        }
        return Single.error(new IOException("auth token cannot be empty"));
    }

    private static Integer parseClientId(String authToken, JsonObject data) throws Exception {
        return ClientInfoApi.changeEmployee(authToken, data);
    }

    private static Boolean sendFamilyAccountChange(String authToken, JsonObject data) throws Exception {
        return ClientInfoApi.changeFamilyAccount(authToken, data);
    }

    private static Boolean sendProfileUpdate(String authToken, String garlaVexName, JsonObject data) throws Exception {
        return ClientInfoApi.updateProfile(authToken, garlaVexName, data);
    }

    private static Boolean sendProfileUpdateWithFavourites(String authToken, String garlaVexName, JsonObject data) throws Exception {
        return ClientInfoApi.updateProfile(authToken, garlaVexName, data);
    }

    private static List<AccountHistoryItem> fetchHistory(AccountHistoryItem.AccountKind kind, int accountId, int limit, int offset) throws Exception {
        return ClientInfoApi.getAccountHistory(kind, accountId, limit, offset);
    }

    private static List<ClientInfo> fetchClients(String authToken) throws Exception {
        return ClientInfoApi.getClients(authToken);
    }

    private static List<ClientInfo> fetchClientsRemote(String authToken) throws Exception {
        return ClientInfoApi.getClients(authToken);
    }

    // Keeps only entity clients when that mode is enabled and such clients exist.
    private List<ClientInfo> filterEntities(List<ClientInfo> clientsList) {
        // For example, [ENTITY e, INDIVIDUAL i] in entity-only mode gives [e], while [INDIVIDUAL
        // i] gives a copy of the whole list because no entity exists.
        if (PaymentManager.getInstance().isEntityOnly() && !clientsList.isEmpty()) {
            List<ClientInfo> filteredClients = new ArrayList<>();

            for (ClientInfo client : clientsList) {
                if (client != null && client.getType().equals(ClientInfo.ClientType.ENTITY)) {
                    filteredClients.add(client);
                }
            }

            // Every branch returns a new list, so the later in-place sort never changes the
            // caller's list.
            return filteredClients.isEmpty() ? new ArrayList<>(clientsList) : filteredClients;
        } else {
            return new ArrayList<>(clientsList);
        }
    }

    void onClientsReceived(List<ClientInfo> clients) {
        // The parameter shadows the field; the field is assigned only after filtering and both
        // sorts, so readers never see a half-sorted list.
        clients = this.filterEntities(clients);
        clients = this.sortClients(clients);

        clients.sort(getComparator());
        this.clients = clients;

        // Resolved against the new list, which also resets the applied client even when its id is
        // unchanged.
        ClientInfo currentClient = resolveCurrentClient();
        if (currentClient != null) {
            selectClient(currentClient);
        }

        // Signals waiting subscribers that the client list is ready.
        ClientInfoRepository.this.completion.onComplete();
    }

    void onClientsLoaded(List<ClientInfo> loaded) throws Exception {
        // Like onClientsReceived, the list is sorted locally and assigned to the field only once
        // it is complete.
        List<ClientInfo> sorted = this.filterEntities(loaded);
        sorted = this.sortClients(sorted);

        sorted.sort(getComparator());
        clients = sorted;

        ClientInfo currentClient = resolveCurrentClient();
        if (currentClient != null) {
            selectClient(currentClient);
        }

        ClientInfoRepository.this.completion.onComplete();
    }

    /**
     * Completes the subject from the subscribeLoad path as well, after onClientsLoaded has already
     * run.
     */
    private void onLoadComplete(List<ClientInfo> clients) throws Exception {
        ClientInfoRepository.this.completion.onComplete();
    }

    /**
     * The success consumer for subscribeLoad; the work is done in the earlier doOnSuccess steps,
     * so nothing is left to do here.
     */
    private static void onLoadError(List<ClientInfo> clients) throws Exception {
    }

    private List<ClientInfo> sortClients(List<ClientInfo> clientsList) {
        return ClientInfoHelper.sortClients(clientsList);
    }
}
