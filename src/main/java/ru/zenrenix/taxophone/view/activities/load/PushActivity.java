/*
 * Routes the user to a screen after a push notification opens this activity. storeLaunchIntent
 * copies the push extras and their "type" entry into AppState. startLoad then runs a chain that
 * loads group info, then the client list, then the order state, and onOrderStateLoaded passes the
 * result to routeByAppState. routeByAppState branches on the push type held in AppState and either
 * opens another activity or falls back to handleOrderFlow, handleOrderState or loadCurrentOrder.
 * The order state is kept in mOrderForStateResponse between loading and routing, and each
 * subscription is added to compositeDisposable.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.text.TextUtils;

import dialogs.ConfirmDialogs;


import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.clientinfo.ClientInfoRepository;

import app.order.OrderManager;

import app.sybera.SybeRaManager;

import app.payments.PaymentManager;

import app.sync.DataSyncManager;

import app.garlavex.GarlaVexManager;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import app.formatting.CompanyFormatter;

import common.DialerUtils;

import helpers.NumberUtils;

import cities.City;

import companies.TaxiCompany;

import state.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public class PushActivity extends BaseActivity implements ConfirmDialogs.ConfirmListener {
    /**
     * Set on each successful load, and reset to null after a tolerated load error or once an
     * aborted order has been handled; handleOrderState reads it only to detect the "aborted"
     * state.
     */
    private OrderForStateResponse mOrderForStateResponse;

    @Override
    public void onRetryClicked() {
        super.restartLoading();
    }

    @Override
    public void onShareClicked() {
        // The selected company is formatted to a string and passed to DialerUtils.dial;
        // TextUtils.isEmpty is true for null as well as empty, so neither result dials anything.
        TaxiCompany taxiCompany = GarlaVexManager.getInstance().findSelectedGroup();
        String companyInfo = CompanyFormatter.getInstance().format(taxiCompany);
        if (!TextUtils.isEmpty(companyInfo)) {
            DialerUtils.dial(this, companyInfo);
        }
    }

    public void reloadPushData() {
        startLoad();
    }

    /**
     * With a single order the state is handled only when isCurrentOrder accepts the order id in
     * AppState, and otherwise nothing is started. Several orders open the order list, and no
     * orders clears order state before the main screen opens.
     */
    public void handleOrderFlow() {
        if (OrderManager.getInstance().hasSingleOrder()) {
            if (isCurrentOrder(AppState.getInstance().getOrderId())) {
                handleOrderState();
            }
        } else if (OrderManager.getInstance().hasOrders()) {
            OrdersActivity.launch(this);
        } else {
            resetOrderState();
            openMainScreen();
        }
    }

    /**
     * Checks run top to bottom and only the first matching push type acts, so a push matching two
     * types is handled by the earlier branch.
     */
    public void routeByAppState() {
        AppState appState = AppState.getInstance();

        if (appState.isBundlePush()) {
            loadCurrentOrder();
        } else if (appState.isOrderPush()) {
            handleOrderState();
        } else if (appState.isCompanyChangePush() || appState.isCrewHistoryPush()) {
            // A company-change push does nothing when no push data is stored; the handled flag is
            // set before the confirmation, and handleConfirmedPush runs only through
            // runWithConfirmation.
            if (appState.isCompanyChangePush()) {
                if (appState.getPushData() != null) {
                    appState.setCompanyChangeHandled(true);
                    runWithConfirmation(() -> handleConfirmedPush(appState));
                }
            } else {
                handleOrderState();
            }
        } else if (appState.isAuthPush()) {
            AuthActivity.start(this);
        } else if (appState.isSharingPush()) {
            SharingActivity.start(this, SharingActivity.Source.PUSH, null);
        } else if (appState.isNewsPush()) {
            // Of all the branches, only this one finishes the activity right after starting the
            // next screen.
            NewsActivity.start(this, true, -1, getActionFlag(), false);
            finish();
        } else if ((appState.isBalanceNotAccessiblePush() && isClientAccessible())
                || (appState.isCardNotVerifiedPush() && isClientVerified())) {
            BalanceDetailActivity.start(this, getBalanceDetailType());
        } else if (appState.isOrdersHistoryPush()) {
            OrdersHistoryActivity.start(this, false, this::openMainScreen);
        } else {
            handleOrderFlow();
        }
    }

    @Override
    public void onHelpRequested() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // storeLaunchIntent must run before startLoad because routing at the end of the load reads
        // the push type it stores in AppState.
        storeLaunchIntent();
        startLoad();
    }

    @Override
    public void startLoad() {
        // Each step starts only after the previous one emits, and an error anywhere in the chain
        // goes to onLoadError instead of routing. Only the order state from the last flatMap
        // reaches onOrderStateLoaded, and every emission of the init subject runs the whole chain
        // again.
        Disposable disposable = DataSyncManager.getInstance().getInitSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(shouldLoad -> loadSettings(shouldLoad))
                .flatMap(PushActivity::loadClientInfo)
                .flatMap(this::loadOrderFromBundles)
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStateLoaded,
                        this::onLoadError);

        compositeDisposable.add(disposable);
    }

    @Override
    public void storeLaunchIntent() {
        // The extra is cast unchecked to a string map; its "type" entry later decides the branch
        // taken in routeByAppState.
        final HashMap<String, String> pushExtra = (HashMap<String, String>) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        final String pushType = pushExtra.get("type");

        AppState.getInstance().setPushData(pushExtra);
        AppState.getInstance().setPushType(pushType);

        // When no group info exists, the app restarts from InitialActivity and this activity
        // finishes.
        if (GarlaVexManager.getInstance().isGroupInfoNull()) {
            InitialActivity.startInitialActivity(this);
            finish();
        }
    }

    private ObservableSource<Boolean> loadSettings(Boolean shouldLoad) throws Exception {
        // The group-info Completable must finish first; andThen turns its completion into a single
        // TRUE for the next flatMap.
        return GarlaVexManager.getInstance().loadGroupInfo(false).andThen(Observable.just(Boolean.TRUE));
    }

    private static ObservableSource<List<ClientInfo>> loadClientInfo(Boolean loadEvent) throws Exception {
        // The client list is loaded on the io scheduler; findCurrentClient later queries the same
        // repository through getClients.
        return ClientInfoRepository.getInstance().loadClients().toObservable()
                .subscribeOn(Schedulers.io());
    }

    private ObservableSource<OrderForStateResponse> loadOrderFromBundles(List items) throws Exception {
        return loadOrderState()
                .subscribeOn(Schedulers.io());
    }

    private void onOrderStateLoaded(OrderForStateResponse orderState) throws Exception {
        mOrderForStateResponse = orderState;
        routeByAppState();
    }

    private void onLoadError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);

        // Error "104" (or no message) still continues routing without an order state
        if (throwable.getMessage() != null && !throwable.getMessage().equals("104")) {
            // For example, a message of "timeout" shows the dialog and routing stops here.
            super.showConnectionErrorDialog(this);
        } else {
            mOrderForStateResponse = null;
            routeByAppState();
        }
    }

    private void handleConfirmedPush(AppState appState) {
        // Steps run in this order: choose the company's city, select the group by the same id, log
        // out, restart InitialActivity with the stored push data, then finish.
        selectBundleById(appState.getCompanyId());
        GarlaVexManager.getInstance().selectGroupByName(appState.getCompanyId());
        DataSyncManager.getInstance().logout();
        InitialActivity.startFromPush(this, appState.getPushData());
        finish();
    }

    private void openMainScreen() {
        MainActivity.start(this);
    }

    /**
     * False when the push names no matching client, so the balance branch is skipped.
     */
    private boolean isClientAccessible() {
        ClientInfo clientInfo = findCurrentClient();

        if (clientInfo != null) {
            return clientInfo.isBalanceVisible();
        } else {
            return false;
        }
    }

    /**
     * Same lookup as isClientAccessible, but checks whether card payment is allowed.
     */
    private boolean isClientVerified() {
        ClientInfo clientInfo = findCurrentClient();

        if (clientInfo != null) {
            return clientInfo.isCardPaymentAllowed();
        } else {
            return false;
        }
    }

    /**
     * Returns 1 for a balance push, 2 for a card push and 0 otherwise; the balance check wins if
     * both are set.
     */
    private int getBalanceDetailType() {
        AppState appState = AppState.getInstance();
        int launchType = 0;

        if (appState.isBalanceNotAccessiblePush()) {
            launchType = 1;
        } else if (appState.isCardNotVerifiedPush()) {
            launchType = 2;
        }

        return launchType;
    }

    /**
     * Reads "client_id" from the push data and returns the first non-null client whose getId
     * equals it. Returns null when the data, the client list or the id is missing or empty. For
     * example "42" matches a client with id 42, while an id that parses to 0 or less returns null
     * at once.
     */
    private ClientInfo findCurrentClient() {
        final Map<String, String> pushExtra = AppState.getInstance().getPushData();
        ClientInfo result = null;

        if (pushExtra != null && !pushExtra.isEmpty()) {
            final List<ClientInfo> clientInfoList = ClientInfoRepository.getInstance().getClients();

            if (clientInfoList != null && !clientInfoList.isEmpty()) {
                final String sClientId = pushExtra.get("client_id");

                if (sClientId != null && !sClientId.isEmpty()) {
                    final int clientId = NumberUtils.toInt(sClientId);

                    if (clientId <= 0) {
                        return null;
                    }

                    for (ClientInfo item : clientInfoList) {
                        if (item == null) {
                            continue;
                        }

                        if (item.getId() == clientId) {
                            result = item;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns 1 when "is_action" is "true" in any letter case, and -1 otherwise, including when
     * there is no push data.
     */
    private int getActionFlag() {
        final Map<String, String> actionData = AppState.getInstance().getPushData();

        if (actionData != null && !actionData.isEmpty()) {
            if ("true".equalsIgnoreCase(actionData.get("is_action"))) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * The bundle id from AppState must parse as a long; a parse failure is logged and nothing
     * opens. The bundle map load must complete first, with its value dropped by ignoreElement,
     * before loadBundleItems runs. routeToBundle then runs on the main thread, and load errors are
     * only logged.
     */
    private void loadCurrentOrder() {
        final String bundleHash = AppState.getInstance().getBundleId();

        if (bundleHash != null && !bundleHash.isEmpty()) {
            try {
                long orderId = Long.parseLong(bundleHash);
                Disposable disposable = SybeRaManager.getInstance().loadBundleMap().ignoreElement()
                        .subscribeOn(Schedulers.io())
                        .andThen(SybeRaManager.getInstance().loadBundleItems(orderId))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> routeToBundle(list, orderId), throwable -> logError(throwable));
                compositeDisposable.add(disposable);
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Uses the order id from AppState as the token for loadOrderStateByToken; with no id it emits
     * a newly constructed OrderForStateResponse, so the chain still reaches routing.
     */
    private Observable<OrderForStateResponse> loadOrderState() {
        String cityUid = AppState.getInstance().getOrderId();

        if (cityUid != null && !cityUid.isEmpty()) {
            final OrderManager orderManager = OrderManager.getInstance();
            return orderManager.loadOrderStateByToken(cityUid).toObservable();
        } else {
            return Observable.just(new OrderForStateResponse());
        }
    }

    /**
     * With exactly one bundle, the status screen opens only if that bundle's id equals bundleId.
     * Before it opens, the id, the bundle and the first item are stored as active, so items must
     * be non-empty at that point; with no match nothing opens. Several bundles open the order
     * list, and a null or empty map opens the main screen.
     */
    private void routeToBundle(List<BundleItem> items, long bundleId) {
        final Map<SybeRa, List<BundleItem>> bundleMap = SybeRaManager.getInstance().getBundleMap();

        if (bundleMap != null && bundleMap.size() == 1) {
            final SybeRaManager sybeRaManager = SybeRaManager.getInstance();
            final Set<SybeRa> keySet = sybeRaManager.getBundleMap().keySet();

            if (!keySet.isEmpty()) {
                for (final SybeRa sybeRa : keySet) {
                    if (sybeRa != null && sybeRa.getId() == bundleId) {
                        sybeRaManager.setBundleId(bundleId);
                        sybeRaManager.setSybeRa(sybeRa);
                        sybeRaManager.setActiveItem(items.get(0));
                        BundlesStatusActivity.start(this);
                        break;
                    }
                }
            }

        } else if (bundleMap != null && bundleMap.size() > 1) {
            OrdersActivity.launch(this);
        } else {
            MainActivity.start(this);
        }
    }

    private void openCrewSelection() {
        final String cityUid = AppState.getInstance().getOrderId();

        if (TextUtils.isEmpty(cityUid)) {
            return;
        }

        // orderId stays 0 when parsing fails, so the check below returns without opening anything.
        long orderId = 0;

        try {
            orderId = Long.parseLong(cityUid);
        } catch (NumberFormatException e) {
            ErrorLogger.getInstance().logError(e);
        }

        if (orderId <= 0) {
            return;
        }

        // Switching to a different order resets the route cache, payment options, crew type
        // selection and the active flag, and marks the order as loading, so the crew screen starts
        // from the new order.
        if (OrderManager.getInstance().getCurrentOrderIdOrZero() != orderId) {
            OrderManager.getInstance().selectOrder(orderId);
            OrderManager.getInstance().resetRouteCache();
            PaymentManager.getInstance().resetOptions();
            CrewTypeManager.getInstance().setUpdateRequired(true);
            SybeRaManager.getInstance().setActive(false);
            CrewTypeManager.getInstance().resetSelection();
            OrderManager.getInstance().setLoading(true);
        }

        // Shortcut pushes are checked first; order and crew-history pushes open crew selection
        // with history, and any other type goes to the main screen.
        if (AppState.getInstance().isShortcutPush()) {
            SelectCrewActivity.startFromShortcut(this);
        } else if (AppState.getInstance().isOrderPush() || AppState.getInstance().isCrewHistoryPush()) {
            SelectCrewActivity.startWithHistory(this, null);
        } else {
            openMainScreen();
        }
    }

    /**
     * An active order has setCityOrder(false) applied and continues to crew selection; a finished
     * order clears payment and opens the finish screen. An "aborted" state from the last load is
     * consumed by clearing the field, sets the aborted flag and opens the main screen. Any other
     * case goes to crew selection.
     */
    private void handleOrderState() {
        if (OrderManager.getInstance().isOrderActive()) {
            OrderManager.getInstance().setCityOrder(false);
        } else if (OrderManager.getInstance().isOrderFinished()) {
            PaymentManager.getInstance().clearPayment();
            FinishOrderActivity.startWithoutState(this);
            return;
        } else if (mOrderForStateResponse != null && mOrderForStateResponse.getState().equals("aborted")) {
            mOrderForStateResponse = null;
            AppState.getInstance().setOrderAborted(true);
            openMainScreen();
            return;
        }
        openCrewSelection();
    }

    /**
     * Looks for a company whose id equals bundleUid and takes its first city only if the currently
     * selected city is not among that company's cities. That city is then marked, set,
     * auto-selected and selected. When no company matches, or the selected city already belongs to
     * the company, nothing changes.
     */
    private void selectBundleById(String bundleUid) {
        if (bundleUid == null || bundleUid.isEmpty()) {
            return;
        }

        final GarlaVexManager garlaVexManager = GarlaVexManager.getInstance();

        City selectedCity = garlaVexManager.findFirstSelectedItem();
        List<TaxiCompany> taxiCompanyList = GarlaVexManager.getInstance().getGroups();
        City cityByPush = null;

        // Only the first company with a matching id is considered
        for (TaxiCompany taxiCompany : taxiCompanyList) {
            if (taxiCompany == null) {
                continue;
            }

            if (taxiCompany.getId().equals(bundleUid)) {
                final List<City> cityList = taxiCompany.getCities();

                if (cityList != null && !cityList.isEmpty() && !cityList.contains(selectedCity)) {
                    cityByPush = cityList.get(0);
                }
                break;
            }
        }

        if (cityByPush != null) {
            garlaVexManager.markSelectedItem(cityByPush);
            garlaVexManager.setSelectedItem(cityByPush);
            garlaVexManager.setAutoSelect(true);
            garlaVexManager.selectItem(cityByPush);
        }
    }
}
