/*
 * Runs app startup behind the splash screen: it collects push extras, deep links and a first
 * location fix, loads group and client data, then picks the next screen and closes itself. The
 * first chain starts in startLoad. It reads settings, loads group info and, for authorized users,
 * client info, and then navigateNext either opens a city, VTM, news, balance or history screen or
 * starts startLoadPipeline. That pipeline waits for the sync manager's init subject, loadedSubject
 * and readySubject, then for the crew and data subjects, before routeAfterLoad chooses the screen.
 * Several branches change the selected city or group and call startLoad again, so the same chain
 * reruns with the new selection.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;

import address.Address;
import address.Address2;

import analytics.Analytics;

import auth.AuthProvider;

import app.clientinfo.ClientInfoRepository;

import common.DialerUtils;
import helpers.NumberUtils;

import app.formatting.CompanyFormatter;

import dialogs.BlacklistDialog;
import dialogs.ConfirmDialogs;
import dialogs.ErrorDialogs;

import dates.DateFormatter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import images.ImageRepository;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import launch.LaunchCounter;

import location.LocationManager;

import logging.ErrorLogger;

import app.order.OrderManager;

import app.sybera.SybeRaManager;

import app.payments.PaymentManager;

import preferences.AppPreferences;

import state.AppState;

import app.sync.DataSyncManager;

import cities.City;
import companies.TaxiCompany;

import app.garlavex.GarlaVexManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Hosts the startup flow and also answers the confirm, error and blacklist dialogs it shows. Each
 * dialog callback reruns startLoad, dials a phone, opens the store or closes the screen.
 */
public class InitialActivity extends BaseActivity implements ConfirmDialogs.ConfirmListener, ErrorDialogs.Listener, BlacklistDialog.Listener
{
    /**
     * Emits true once the intent's links are handled. As a BehaviorSubject it replays that value
     * to a pipeline that subscribes later.
     */
    private final BehaviorSubject<Boolean> readySubject = BehaviorSubject.create();
    /**
     * Emits true once the first location fix or the splash timer ends the location wait. It is fed
     * only through finishInitialLoad.
     */
    private final BehaviorSubject<Boolean> loadedSubject = BehaviorSubject.create();
    /**
     * Guards finishInitialLoad so loadedSubject emits at most once, even when the fix and the
     * timer both arrive.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Address parsed from the DEPARTURE_STRING extra. It is parsed only while this is still null.
     */
    private Address2 departure;
    private Disposable timerSubscription;
    private Disposable locationSubscription;
    private Disposable connectionSubscription;
    /**
     * Becomes true once the city is resolved or applyDeparture has switched city, and then skips
     * the city setup branch. No code here sets it back to false.
     */
    private boolean pendingStartup;
    /**
     * Limits openCrewSelection to one navigation per instance.
     */
    private boolean navigationStarted;

    public static void startInitialActivity(Context mContext)
    {
        // Starts a fresh instance without extras; restartWithPushOrder uses it after logout.
        mContext.startActivity(new Intent(mContext, InitialActivity.class));
    }

    public static void startFromPush(Context context, Map<String, String> pushExtra)
    {
        // The push map is copied into a HashMap because an intent extra needs a Serializable
        // value; readPushExtras casts it back. A null or empty map adds no extra.
        Intent intent = new Intent(context, InitialActivity.class);
        if (pushExtra != null && !pushExtra.isEmpty())
        {
            intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(pushExtra));
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);
        // Push extras go into AppState first because navigateNext, handlePendingActions and the
        // client lookups read them from there.
        readPushExtras();
        // A false network state or an error shows the connection dialog and hides progress, at any
        // point during startup.
        subscribeConnection();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        startServices();
        // In every outcome this ends by emitting on readySubject, which is one of the three gates
        // in buildStartupChain.
        handleIntentLinks();
        // Either requests a location and starts the 2 s timer, or releases loadedSubject at once
        // when location is unavailable.
        checkGpsAndLoad();
        setProgressColor();
        openFavoriteAddress();
        sendAppStartEvent();
        // Sets the navigation bar to the splash image's bottom edge color.
        getWindow().setNavigationBarColor(
                BitmapUtils.getBottomEdgeColor(R.drawable.splash));
    }

    @Override
    protected void onDestroy()
    {
        // Disposes the three subscriptions held in fields. The chains from startLoad and
        // startLoadPipeline are added to compositeDisposable instead.
        disposeTimerSubscription();
        releaseLocationSubscription();
        disposeConnectionSubscription();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        stopAccessMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startAccessMonitoring();
    }

    // --- Startup chain ---

    @Override
    public void startLoad()
    {
        // Without access nothing loads; onAccessGranted calls startLoad again later. With access,
        // the settings are read on the io scheduler, group info is loaded, then client info for
        // authorized users, and continueToRoute runs on the main thread.
        if (!hasAccess())
        {
            hideProgress();
            showNoAccessView();
            return;
        }

        // The Boolean from the first two steps only decides whether observeRouterEnabled is
        // queried; fetchSession ignores it. Example: with hasServiceAddresses false the first step
        // gives TRUE, so selectSettingsSource skips the router query and goes straight to
        // loadGroupInfo.
        Disposable sub = checkServiceAddressesSettings()
                .subscribeOn(Schedulers.io())
                .flatMap(this::selectSettingsSource)
                .flatMapCompletable(InitialActivity::fetchSession)
                .andThen(getTariffProvider())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::continueToRoute, this::handleStartError);
        compositeDisposable.add(sub);
    }

    @Override
    public void storeLaunchIntent()
    {
        // Saved before startLoad is rerun from routeAfterLoad and applyDeparture.
        AppPreferences.getInstance().saveLaunchIntent(getIntent());
    }

    @Override
    protected void onAccessDenied()
    {
        // Access may have changed again before this callback runs, so it is checked once more.
        if (hasAccess()) return;
        showNoAccessView();
    }

    @Override
    protected void onAccessGranted()
    {
        if (!hasAccess()) return;
        // startLoad runs before showProgress. startLoad hides progress only when access is
        // missing, and the guard above rules that out.
        hideNoAccessView();
        startLoad();
        showProgress();
    }

    private Single<Boolean> checkServiceAddressesSettings()
    {
        if (hasServiceAddresses())
        {
            // When all service addresses are configured, the stored value decides the next step.
            return GarlaVexManager.getInstance().observeStored();
        }
        return Single.just(Boolean.TRUE);
    }

    private Single<Boolean> selectSettingsSource(boolean useRouter)
    {
        // TRUE passes straight on; FALSE asks GarlaVexManager whether the router is enabled.
        if (useRouter) return Single.just(Boolean.TRUE);
        return GarlaVexManager.getInstance().observeRouterEnabled();
    }

    private static CompletableSource fetchSession(Boolean success) throws Exception
    {
        // The incoming value is not used; the group info load always runs with false.
        return GarlaVexManager.getInstance().loadGroupInfo(false);
    }

    private Completable getTariffProvider()
    {
        // Only authorized users load client info from the server. Its value is dropped, and only
        // completion or failure affects the chain.
        if (AuthProvider.getInstance().isAuthorized())
        {
            return ClientInfoRepository.getInstance().loadFromServer().ignoreElement();
        }
        return Completable.complete();
    }

    private void finishInitialLoad()
    {
        // The class lock and the flag together mean that, of the location callback and the timer,
        // only the first to arrive marks the location load done and emits on loadedSubject.
        synchronized (InitialActivity.class)
        {
            if (!finished.get())
            {
                LocationManager.getInstance().setInitialLoadDone(true);
                finished.set(true);
                loadedSubject.onNext(true);
            }
        }
    }

    private void handleStartError(Throwable throwable)
    {
        // A group load failure is logged and shows the service dialog. A
        // DateFormatter.FormatException shows nothing and is not logged. Any other error is logged
        // and shows the connection dialog.
        if (throwable instanceof GarlaVexManager.GroupException)
        {
            ErrorLogger.getInstance().logError(throwable);
            showServiceErrorDialog(this);
        }
        else if (!(throwable instanceof DateFormatter.FormatException))
        {
            ErrorLogger.getInstance().logError(throwable);
            super.showConnectionErrorDialog(this);
        }
    }

    // --- Connection checking ---

    private void subscribeConnection()
    {
        // The field is kept so onDestroy can dispose this subscription, because it is not added to
        // compositeDisposable.
        connectionSubscription = DataSyncManager.getInstance().getNetworkStateSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectionChecked, this::onConnectionError);
    }

    private void onConnectionChecked(boolean hasConnection)
    {
        if (!hasConnection)
        {
            showConnectionErrorDialog(this);
            hideProgress();
        }
    }

    private void onConnectionError(Throwable error)
    {
        showConnectionErrorDialog(this);
        hideProgress();
        ErrorLogger.getInstance().logError(error);
    }

    private void disposeConnectionSubscription()
    {
        // The field is cleared after disposing, so a second call does nothing.
        if (connectionSubscription != null && !connectionSubscription.isDisposed())
        {
            connectionSubscription.dispose();
            connectionSubscription = null;
        }
    }

    private void disposeTimerSubscription()
    {
        if (timerSubscription != null && !timerSubscription.isDisposed())
        {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    private void releaseLocationSubscription()
    {
        if (locationSubscription != null && !locationSubscription.isDisposed())
        {
            locationSubscription.dispose();
            locationSubscription = null;
        }
    }

    // --- Navigation after load ---

    private void routeAfterLoad(AuthProvider authProvider, SybeRaManager bundleManager,
                                OrderManager orderManager, ImageRepository imageRepository, Boolean flag) throws Exception
    {
        // Progress is hidden first, so every exit leaves the spinner off, including the early
        // returns. The flag comes from awaitDataReady; a false value stops here without finishing
        // the activity.
        hideProgress();
        if (!flag) return;

        // An unsupported Android version shows the service dialog and leaves the activity open.
        if (!DataSyncManager.getInstance().isAndroidVersionSupported(getApplicationContext()))
        {
            showServiceErrorDialog(this);
            return;
        }

        // Because && binds tighter than ||, any one of four cases opens AuthActivity: auth
        // required with no account; auth required with an expired session; an auth link in the
        // intent while a login is stored; or needsClientReAuth with no login stored.
        if (authProvider.isAuthRequired() && !authProvider.hasAccount() ||
                authProvider.isAuthRequired() && authProvider.isSessionExpired() ||
                authProvider.hasAuthLink(getIntent()) && authProvider.getLogin() != null && !authProvider.getLogin().isEmpty() ||
                needsClientReAuth() && TextUtils.isEmpty(authProvider.getLogin()))
        {
            AuthActivity.start(this);
        }
        else
        {
            authProvider.restoreSession();
            authProvider.refreshState();
            // Read before handlePendingActions runs, and used as the order id if the single-order
            // branch opens crew selection.
            String currentCrew = AppState.getInstance().getPushOrderId();

            // Only a forced order push returns true. Its crew navigation replaces the rest of this
            // method, so finishStartup and the finish below are skipped.
            if (handlePendingActions()) return;

            int ordersCount = OrderManager.getInstance().getOrderCount();
            // Bundles count only when bundles are enabled. Examples: 1 bundle, 0 orders, unlocked
            // opens bundle status; 1 order, 0 bundles opens crew selection; 1 bundle, 0 orders,
            // locked falls into the news, guides and main branch; 2 orders open the orders list.
            int bundlesCount = isBundlesEnabled() ? bundleManager.getMapSize() : 0;

            if (bundlesCount == 1 && ordersCount == 0 && !bundleManager.isLocked())
            {
                openBundleStatus();
            }
            else if (ordersCount == 1 && bundlesCount == 0)
            {
                // With exactly one order, the first entry of getOrders is selected before
                // navigating.
                orderManager.selectOrder(orderManager.getOrders().get(0).getId());
                openCrewSelection(AppState.getInstance().isShortcutLaunch(), currentCrew);
            }
            else if (ordersCount < 1 && bundlesCount < 1 || bundleManager.isLocked())
            {
                hideProgress();
                // News comes before guides and privacy. It shows only to authorized users on first
                // launch or after an update, and is marked shown right away.
                if ((authProvider.isFirstLaunch() || authProvider.isUpdated()) && authProvider.isAuthorized())
                {
                    NewsActivity.start(this, true, -1, getNewsMode(), false);
                    authProvider.markNewsShown();
                }
                else if (imageRepository.hasGuides() && imageRepository.isGuidesEnabled())
                {
                    GuidesActivity.start(this, true);
                    Analytics.getInstance().logGuidesShown();
                }
                else if (authProvider.isAuthorized() && authProvider.isPrivacyUpdated())
                {
                    PrivacyVersionUpdatedActivity.start(this);
                }
                else
                {
                    // The departure extra is parsed only while departure is still null, so a
                    // second pass through here does not apply it again. When applyDeparture starts
                    // loading again for another city, this path returns before finishStartup and
                    // finish and the activity stays open; in the current city the routing goes on.
                    if (departure == null && (departure = parseDepartureFromIntent()) != null)
                    {
                        OrderManager.getInstance().setDepartureAddress(departure);
                        OrderManager.getInstance().setFinished(true);
                        if (applyDeparture(departure)) return;
                    }

                    // Once true, the flag stays true. A resolved city or a completed departure
                    // switch skips the city setup below.
                    if (!pendingStartup) pendingStartup = LocationManager.getInstance().isCityResolved();

                    if (isCitySelectionEnabled() && !pendingStartup)
                    {
                        if (hasPresetCity())
                        {
                            City selectedCity = getDefaultCity();
                            if (selectedCity != null)
                            {
                                TaxiCompany group = getDefaultGroup();
                                if (group != null)
                                {
                                    // A preset city with a default group: the group and city are
                                    // stored and selected, then the whole load restarts with that
                                    // selection. This pass ends without finishing the activity.
                                    GarlaVexManager.getInstance().setSelectedGroup(group);
                                    GarlaVexManager.getInstance().markSelectedItem(selectedCity);
                                    GarlaVexManager.getInstance().setSelectedItem(selectedCity);
                                    GarlaVexManager.getInstance().setAutoSelect(true);
                                    GarlaVexManager.getInstance().selectItem(selectedCity);
                                    GarlaVexManager.getInstance().selectGroup(group);
                                    GarlaVexManager.getInstance().selectSingleGroup();
                                    storeLaunchIntent();
                                    startLoad();
                                    return;
                                }
                                // A preset city without a default group goes to SelectVtmActivity
                                // when shouldSelectVtm is true; otherwise the city is
                                // auto-selected and main opens.
                                if (shouldSelectVtm())
                                {
                                    GarlaVexManager.getInstance().selectItem(selectedCity);
                                    GarlaVexManager.getInstance().selectSingleGroup();
                                    if (departure != null) LocationManager.getInstance().resetDetectedCity();
                                    SelectVtmActivity.startWithDefaultCity(this);
                                }
                                else
                                {
                                    GarlaVexManager.getInstance().setSelectedItem(selectedCity);
                                    GarlaVexManager.getInstance().setAutoSelect(true);
                                    GarlaVexManager.getInstance().selectItem(selectedCity);
                                    MainActivity.start(this);
                                }
                            }
                            else if (isCitySelectionRequired() && !LocationManager.getInstance().isCityChosen())
                            {
                                if (departure != null) LocationManager.getInstance().resetDetectedCity();
                                SelectCityActivity.startForSetup(this);
                            }
                            else
                            {
                                MainActivity.start(this);
                            }
                        }
                        else
                        {
                            MainActivity.start(this);
                        }
                    }
                    else
                    {
                        // When selection is disabled or pendingStartup is set, the city choice is
                        // cleared before main opens.
                        clearCityChoice();
                        MainActivity.start(this);
                    }
                }
            }
            else
            {
                // Any other count mix, such as several orders or orders alongside bundles, opens
                // the orders list.
                OrdersActivity.launch(this);
            }
        }
        // Reached by every branch that does not return early, including the AuthActivity one.
        finishStartup();
        finish();
    }

    private void handleLoadError(Throwable throwable) throws Exception
    {
        // Maps the auth code errors to their dialogs, and any other error to the connection
        // dialog. That includes exceptions thrown inside routeAfterLoad, which RxJava passes to
        // this error handler. Every error is logged.
        hideProgress();

        if (throwable instanceof AuthCodeTimer.AuthLimitExceededException)
        {
            showAuthLimitDialog();
        }
        else if (throwable instanceof AuthCodeTimer.AuthCodeWrongException)
        {
            showWrongCodeDialog();
        }
        else if (throwable instanceof AuthCodeTimer.AuthTokenInvalidException)
        {
            showBlacklistDialog();
        }
        else
        {
            showConnectionErrorDialog(this);
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    private void finishStartup()
    {
        // Resets the launch counter when it reports the limit reached, then logs that startup
        // finished.
        if (LaunchCounter.getInstance().isLimitReached(this))
        {
            LaunchCounter.getInstance().reset();
        }
        Analytics.getInstance().logStartupFinished();
    }

    private boolean needsClientReAuth()
    {
        // True only for a known client with no phone while client auth is required. Combined with
        // an empty login, it forces AuthActivity.
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && TextUtils.isEmpty(clientInfo.getPhone()) &&
                AuthProvider.getInstance().isClientAuthRequired();
    }

    private boolean handlePendingActions()
    {
        AppState appState = AppState.getInstance();
        // Once the push is marked processed, nothing here runs.
        if (appState.isPushProcessed()) return false;

        if (appState.isGroupChangeRequired() && !appState.isRestartDone())
        {
            // restartDone is set before posting, so a later pass does not restart again. The
            // method still returns false, so routeAfterLoad goes on routing in the same pass.
            appState.setRestartDone(true);
            postAction(() -> restartWithPushOrder(appState));
        }
        else if (appState.isOrderPush() && appState.isForceOpen())
        {
            String orderId = appState.getPushOrderId();
            // A non-numeric id makes Long.parseLong throw, and the error reaches handleLoadError.
            if (orderId != null && !orderId.isEmpty())
            {
                OrderManager.getInstance().selectOrder(Long.parseLong(orderId));
                boolean newRouter = appState.isShortcutLaunch();
                // Push extras and the pending action are cleared before navigating, so later
                // checks that read them no longer see this push.
                appState.setPushExtras(null);
                appState.setPendingAction(null);
                openCrewSelection(newRouter, orderId);
                return true;
            }
        }
        return false;
    }

    private void openBundleStatus()
    {
        if (!isBundlesEnabled()) return;

        SybeRaManager bundleManager = SybeRaManager.getInstance();
        Map<SybeRa, ?> bundles = bundleManager.getBundleMap();
        if (bundles.isEmpty()) return;

        // Only the first non-null key in the map's iteration order is used; the loop returns after
        // it.
        for (SybeRa bundle : bundles.keySet())
        {
            if (bundle == null) continue;

            bundleManager.setBundleId(bundle.getId());
            bundleManager.setSybeRa(bundle);
            List<Address> addresses = bundle.getAddresses();
            // When present, the bundle's first address becomes the arrival address.
            if (addresses != null && !addresses.isEmpty())
            {
                Address address = addresses.get(0);
                if (address != null)
                {
                    OrderManager.getInstance().setArrivalAddress(new Address2(address));
                }
            }
            bundleManager.setActive(true);
            BundlesStatusActivity.start(this);
            finish();
            return;
        }
    }

    private void openCrewSelection(boolean newRouter, String orderId)
    {
        // The flag is set before any other check, so even a call that opens nothing blocks later
        // calls.
        if (navigationStarted) return;
        navigationStarted = true;

        // With an active order, a shortcut launch opens the shortcut entry. Otherwise crew
        // selection with history opens for the current order, a null id or a forced open. In every
        // active-order case the activity then finishes, even when no screen was started.
        if (OrderManager.getInstance().isOrderActive())
        {
            OrderManager.getInstance().setCityOrder(false);
            if (newRouter)
            {
                SelectCrewActivity.startFromShortcut(this);
            }
            else if (isCurrentOrder(orderId) || orderId == null || AppState.getInstance().isForceOpen())
            {
                SelectCrewActivity.startWithHistory(this, null);
            }
        }
        else if (OrderManager.getInstance().isOrderFinished())
        {
            // A finished order clears the pending payment before the finish screen opens.
            PaymentManager.getInstance().clearPayment();
            FinishOrderActivity.startWithoutState(this);
        }
        else
        {
            // If the order is neither active nor finished, the activity stays open.
            return;
        }
        finish();
    }

    private void openMain()
    {
        // Used as the callback given to OrdersHistoryActivity.start. It opens main and starts sync
        // and analytics.
        MainActivity.start(this);
        applyCurrentRoute();
        initSyncTasks();
    }

    private void continueToRoute()
    {
        // Runs on the main thread once startLoad's chain completes.
        navigateNext();
    }

    public void navigateNext()
    {
        AppState appState = AppState.getInstance();
        // Checks run in order: trySelectSingleItem, VTM groups needing a choice, news push,
        // balance or bonus push, history push, cross-group order push, and finally the normal
        // pipeline.
        if (GarlaVexManager.getInstance().trySelectSingleItem())
        {
            SelectCityActivity.startForChange(this);
        }
        else if (hasVtmGroups() && (GarlaVexManager.getInstance().updateSelection()
                || GarlaVexManager.getInstance().isAutoSelect()))
        {
            // Auto select is cleared before SelectVtmActivity opens, so isAutoSelect alone does
            // not send a later pass here again.
            GarlaVexManager.getInstance().setAutoSelect(false);
            SelectVtmActivity.startClearingCompany(this);
        }
        else
        {
            if (appState.isNewsPush())
            {
                NewsActivity.start(this, true, -1, getPushActionFlag(), false);
            }
            else
            {
                // This block runs unless a balance push arrives for an active client or a bonus
                // push for a verified one. Example: a balance push whose client_id matches an
                // active client skips to BalanceDetailActivity with action type 1.
                if ((!appState.isBalancePush() || !isClientActive()) && (!appState.isBonusPush() || !isClientVerified()))
                {
                    if (appState.isOrdersHistoryPush())
                    {
                        // The history screen opens without this activity finishing, and openMain
                        // is passed as its callback.
                        OrdersHistoryActivity.start(this, false, this::openMain);
                        return;
                    }
                    if (appState.isOrderPush() && appState.isGroupChangeRequired())
                    {
                        // A cross-group order push relaunches through runPushOrderAndFinish only
                        // when push extras exist. Either way, this pass stops without starting the
                        // pipeline.
                        if (appState.getPushExtras() != null)
                        {
                            appState.setRestartDone(true);
                            postAction(() -> runPushOrderAndFinish(appState));
                        }
                        return;
                    }
                    // On the normal path, sync starts for the selected group, analytics are set up
                    // and the pipeline waits on its gates. The activity stays open until
                    // routeAfterLoad decides.
                    applyCurrentRoute();
                    initSyncTasks();
                    startLoadPipeline();
                    return;
                }
                BalanceDetailActivity.start(this, getActionType());
            }
            // After the news or balance screen opens, sync and analytics still start before the
            // activity finishes.
            applyCurrentRoute();
            initSyncTasks();
        }
        finish();
    }

    // --- Location ---

    private void requestLocation()
    {
        // Skipped when location is disabled in preferences; the splash timer then ends the wait.
        if (!AppPreferences.getInstance().isLocationDisabled())
        {
            requestCurrentLocation(this::onLocationReceived, false);
        }
    }

    private void onCoordsObtained()
    {
        // Logs only when this callback is the one that ends the wait.
        if (!finished.get())
        {
            ErrorLogger.getInstance().log(getClass(), "Initial_load", "exit by coords obtained");
        }
        // The timer is disposed so it cannot fire later.
        disposeTimerSubscription();
        finishInitialLoad();
    }

    private void onTimerExpired()
    {
        if (!finished.get())
        {
            ErrorLogger.getInstance().log(getClass(), "Initial_load", "exit by timer");
        }
        finishInitialLoad();
    }

    // --- Chain builder ---

    // Emits once the sync manager, the initial location load and the intent links are all ready
    private Observable<Boolean> buildStartupChain()
    {
        // loadedSubject and readySubject emit only true, so the combined value follows the init
        // subject. chainPrimary ignores it, so it goes no further.
        return Observable.zip(
                DataSyncManager.getInstance().getInitSubject(),
                loadedSubject,
                readySubject,
                InitialActivity::allTrue);
    }

    private void startSplashTimer()
    {
        // Caps the wait for a first fix at 2000 ms, after which onTimerExpired ends the wait.
        timerSubscription = Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimerExpired, ErrorLogger.getInstance()::logError);
    }

    private void startLoadPipeline()
    {
        OrderManager orderManager = OrderManager.getInstance();
        SybeRaManager bundleManager = SybeRaManager.getInstance();
        AuthProvider authProvider = AuthProvider.getInstance();
        ImageRepository imageRepository = ImageRepository.getInstance();

        // With flatMap, each value the crew subject emits subscribes to the data subject again,
        // and each value from that subscription calls routeAfterLoad.
        Disposable sub = buildStartupChain()
                .flatMap(this::chainPrimary)
                .flatMap(this::chainSecondary)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flag -> routeAfterLoad(authProvider, bundleManager, orderManager, imageRepository, flag),
                        this::handleLoadError);
        compositeDisposable.add(sub);
    }

    private static Boolean allTrue(Boolean a, Boolean b, Boolean c) throws Exception {
        // Example: init false, loaded true and ready true gives false.
        return a && b && c;
    }

    private ObservableSource<Boolean> chainPrimary(Boolean flag) throws Exception {
        return awaitCrewReady();
    }

    private ObservableSource<Boolean> chainSecondary(Boolean flag) throws Exception {
        return awaitDataReady();
    }

    private void onLocationReceived(Location location) {
        onCoordsObtained();
    }

    private Observable<Boolean> awaitCrewReady() {
        // Unauthorized users skip the wait with a single TRUE.
        if (AuthProvider.getInstance().isAuthorized()) {
            return DataSyncManager.getInstance().getCrewReadySubject();
        }
        return Observable.just(Boolean.TRUE);
    }

    private Observable<Boolean> awaitDataReady() {
        if (AuthProvider.getInstance().isAuthorized()) {
            return DataSyncManager.getInstance().getReadySubject();
        }
        return Observable.just(Boolean.TRUE);
    }

    private Address2 parseDepartureFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return null;
        String json = intent.getStringExtra("DEPARTURE_STRING");
        if (!TextUtils.isEmpty(json)) {
            // A malformed JSON value makes Gson's fromJson throw.
            return new Gson().fromJson(json, Address2.class);
        }
        return null;
    }

    // --- Intent handling ---

    private void handleIntentLinks()
    {
        Intent intent = getIntent();
        if (intent == null)
        {
            // Without an intent, the links gate opens at once.
            readySubject.onNext(true);
            return;
        }
        // Success and failure both end in onLinksResolved, so readySubject emits in either case.
        // The listeners are registered with this activity as their scope.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, linkData -> onLinksResolved(intent, linkData))
                .addOnFailureListener(this, e -> {
                    ErrorLogger.getInstance().logError(e);
                    onLinksResolved(intent, null);
                });
    }

    private void onLinksResolved(Intent intent, PendingDynamicLinkData linkData)
    {
        Uri deepLink;
        // A resolved dynamic link takes precedence. The intent's own data URI is used only when no
        // link data came back, and link data with a null link is not handled.
        if (linkData != null)
        {
            deepLink = linkData.getLink();
            if (deepLink != null) handleDeepLink(deepLink);
        }
        else
        {
            deepLink = intent.getData();
            if (deepLink != null) handleDeepLink(deepLink);
        }
        // Any pending logout is applied before readySubject lets the pipeline continue.
        resetCredentials();
        readySubject.onNext(true);
    }

    private void handleDeepLink(Uri uri)
    {
        AuthProvider.getInstance().handleDeepLink(uri);
    }

    private void resetCredentials()
    {
        AuthProvider authProvider = AuthProvider.getInstance();
        if (authProvider.hasPendingLogout())
        {
            authProvider.clearCredentials();
            authProvider.resetLogoutFlag();
        }
    }

    // --- Local helpers ---

    private void readPushExtras()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // Unchecked cast back to the HashMap written by startFromPush.
            HashMap<String, String> extra = (HashMap<String, String>) intent.getSerializableExtra("ru.zenrenix.taxophone.push_extra");
            if (extra != null)
            {
                AppState.getInstance().setPushExtras(extra);
            }
        }
    }

    private void initSyncTasks()
    {
        // The user type is set before the property reports that follow.
        if (AuthProvider.getInstance().isAuthorized())
        {
            Analytics.getInstance().setAuthorizedUser();
        }
        else
        {
            Analytics.getInstance().setAnonymousUser();
        }
        Analytics.getInstance().reportAccountProperties();
        Analytics.getInstance().reportOrderProperties();
        Analytics.getInstance().reportLocationProperties();
        Analytics.getInstance().reportAppearanceProperties();
        Analytics.getInstance().reportPaymentProperties();
        Analytics.getInstance().reportDeviceProperties();
    }

    private void startServices()
    {
        Analytics.getInstance().initSessionTracking();
        Analytics.getInstance().initScreenTracking();
        Analytics.getInstance().initPushTracking();
        Analytics.getInstance().initInstallTracking();
        Analytics.getInstance().initUserTracking();
    }

    private int getActionType()
    {
        AppState appState = AppState.getInstance();
        // Balance is checked first, so a push flagged as both gives 1.
        if (appState.isBalancePush()) return 1;
        if (appState.isBonusPush()) return 2;
        return 0;
    }

    private ClientInfo findCurrentClient()
    {
        // Example: a client_id of "42" parses to 42 and returns the client whose id is 42. A
        // missing key, a value parsing to 0 or less, or no match gives null.
        Map<String, String> pushExtra = AppState.getInstance().getPushExtras();
        if (pushExtra == null || pushExtra.isEmpty()) return null;

        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients == null || clients.isEmpty()) return null;

        String clientIdStr = pushExtra.get("client_id");
        if (clientIdStr == null || clientIdStr.isEmpty()) return null;

        int clientId = NumberUtils.parseInt(clientIdStr);
        if (clientId <= 0) return null;

        for (ClientInfo ci : clients)
        {
            if (ci != null && ci.getId() == clientId)
            {
                return ci;
            }
        }
        return null;
    }

    private boolean isClientActive()
    {
        ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isActive();
    }

    private boolean isClientVerified()
    {
        ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isVerified();
    }

    private int getNewsMode()
    {
        // First launch gives -1 even when isUpdated is also true; only an update alone gives 1.
        if (AuthProvider.getInstance().isFirstLaunch()) return -1;
        if (AuthProvider.getInstance().isUpdated()) return 1;
        return -1;
    }

    private int getPushActionFlag()
    {
        Map<String, String> pushExtra = AppState.getInstance().getPushExtras();
        if (pushExtra == null || pushExtra.isEmpty()) return -1;

        String isAction = pushExtra.get("is_action");
        // The comparison ignores case, so "TRUE" also gives 1; a missing key gives -1.
        if (isAction != null && isAction.equalsIgnoreCase("true"))
        {
            return 1;
        }
        return -1;
    }

    private boolean hasServiceAddresses()
    {
        String serviceAddress = getString(R.string.service_address);
        String clientServiceAddress = getString(R.string.client_service_address);
        String demoAddress = getString(R.string.demo_server_address);
        // An empty demo address falls back to the service address. Example: service A, client B
        // and an empty demo make demo A; A differs from B and B from A, so the result is true. A
        // client address equal to the demo address gives false.
        if (TextUtils.isEmpty(demoAddress)) demoAddress = getString(R.string.service_address);

        return !TextUtils.isEmpty(serviceAddress) &&
                !TextUtils.isEmpty(clientServiceAddress) &&
                !TextUtils.isEmpty(demoAddress) &&
                !serviceAddress.equals(clientServiceAddress) &&
                !clientServiceAddress.equals(demoAddress);
    }

    private void openFavoriteAddress()
    {
        long favoriteId = readFavoriteId();
        // Bundle.getLong returns 0 when the extra is absent, so nothing is selected.
        if (favoriteId > 0)
        {
            SavedAddressesProvider.getInstance().selectFavorite(favoriteId);
        }
    }

    private long readFavoriteId()
    {
        Intent intent = getIntent();
        if (intent == null) return -1;
        Bundle extras = intent.getExtras();
        if (extras == null) return -1;
        return extras.getLong("FAVORITE_ID");
    }

    private void checkGpsAndLoad()
    {
        // From Android M the runtime permission must also be granted; on earlier versions only the
        // location setting counts.
        boolean gpsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? hasLocationPermission() && isLocationEnabled()
                : isLocationEnabled();

        if (gpsEnabled)
        {
            requestLocation();
            startSplashTimer();
        }
        else
        {
            ErrorLogger.getInstance().log(getClass(), "Initial_load", "gps disabled");
            // With no location to wait for, loadedSubject is released at once so the pipeline is
            // not held up.
            disposeTimerSubscription();
            finishInitialLoad();
        }
    }

    private int getSplashBackgroundColor()
    {
        int splashColor = BitmapUtils.getAverageColor(R.drawable.splash);
        int luminance = BitmapUtils.getBrightness(splashColor);
        // Example: a brightness of 60 is below 127, so the color goes to lighten with 0.45; a
        // brightness of 200 goes to darken with 0.65.
        return luminance < 127
                ? BitmapUtils.lighten(splashColor, 0.45f)
                : BitmapUtils.darken(splashColor, 0.65f);
    }

    private void setProgressColor()
    {
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setBackgroundColor(getSplashBackgroundColor());
    }

    private void hideProgress()
    {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void showProgress()
    {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void applyCurrentRoute()
    {
        // Sync starts for whichever group is selected at this moment.
        TaxiCompany currentGroup = GarlaVexManager.getInstance().findSelectedGroup();
        DataSyncManager.getInstance().startSync(currentGroup);
    }

    private void selectBundleByCode(String bundleCode)
    {
        if (bundleCode == null || bundleCode.isEmpty()) return;

        City currentCity = GarlaVexManager.getInstance().findFirstSelectedItem();
        List<TaxiCompany> allGroups = GarlaVexManager.getInstance().getGroups();
        for (TaxiCompany group : allGroups)
        {
            // Only the first group whose code matches is considered; the method returns after it.
            if (group == null || !group.getCode().equals(bundleCode)) continue;

            List<City> cities = group.getCities();
            // Nothing changes when that group already lists the current city. Otherwise its first
            // city becomes the selected one.
            if (cities == null || cities.isEmpty() || cities.contains(currentCity)) return;

            City target = cities.get(0);
            if (target != null)
            {
                GarlaVexManager.getInstance().markSelectedItem(target);
                GarlaVexManager.getInstance().setSelectedItem(target);
                GarlaVexManager.getInstance().setAutoSelect(true);
                GarlaVexManager.getInstance().selectItem(target);
            }
            return;
        }
    }

    public void sendAppStartEvent()
    {
        Analytics.getInstance().logEvent("on_app_start", new Bundle());
    }

    // --- Departure ---

    private boolean applyDeparture(Address2 dep)
    {
        // Returns false and leaves the selection as it was when the current group, current city or
        // departure city is unknown, when the departure is in the current city, or when there are
        // no cities or groups.
        if (dep == null) return false;

        City currentCity = GarlaVexManager.getInstance().findFirstSelectedItem();
        TaxiCompany currentGroup = GarlaVexManager.getInstance().findSelectedGroup();
        City targetCity = LocationManager.getInstance().findCity(dep, false);

        if (currentGroup == null || currentCity == null || targetCity == null) return false;
        if (currentCity.equals(targetCity)) return false;

        List<City> currentCities = currentGroup.getCities();
        if (currentCities == null || currentCities.isEmpty()) return false;

        List<TaxiCompany> allGroups = GarlaVexManager.getInstance().getGroups();
        if (allGroups == null || allGroups.isEmpty()) return false;

        TaxiCompany newGroup = null;
        // Takes the first group that lists the departure city. When no group does, only the city
        // is switched.
        for (TaxiCompany group : allGroups)
        {
            List<City> cities = group.getCities();
            if (cities == null || cities.isEmpty()) continue;
            for (City city : cities)
            {
                if (city.equals(targetCity))
                {
                    newGroup = group;
                    break;
                }
            }
            if (newGroup != null) break;
        }

        GarlaVexManager mgm = GarlaVexManager.getInstance();
        if (newGroup != null)
        {
            mgm.setSelectedGroup(newGroup);
            GarlaVexManager.getInstance().markSelectedItem(targetCity);
            GarlaVexManager.getInstance().setSelectedItem(targetCity);
            GarlaVexManager.getInstance().setAutoSelect(true);
            GarlaVexManager.getInstance().selectItem(targetCity);
            GarlaVexManager.getInstance().selectGroup(newGroup);
        }
        else
        {
            mgm.markSelectedItem(targetCity);
            GarlaVexManager.getInstance().setSelectedItem(targetCity);
            GarlaVexManager.getInstance().setAutoSelect(true);
            GarlaVexManager.getInstance().selectItem(targetCity);
        }
        GarlaVexManager.getInstance().selectSingleGroup();
        // pendingStartup makes the rerun skip city setup, and the true result tells routeAfterLoad
        // to stop this pass.
        pendingStartup = true;
        storeLaunchIntent();
        startLoad();
        return true;
    }

    private void restartWithPushOrder(AppState appState)
    {
        // Selects the push's group, logs out and starts a fresh instance without push extras.
        GarlaVexManager.getInstance().selectGroupByName(appState.getPushGroupCode());
        DataSyncManager.getInstance().logout();
        startInitialActivity(this);
        finish();
    }

    private void runPushOrderAndFinish(AppState appState)
    {
        // Unlike restartWithPushOrder, this first moves to a city of the push group and relaunches
        // with the push extras, which the new instance stores through readPushExtras.
        selectBundleByCode(appState.getPushGroupCode());
        GarlaVexManager.getInstance().selectGroupByName(appState.getPushGroupCode());
        DataSyncManager.getInstance().logout();
        startFromPush(this, appState.getPushExtras());
        finish();
    }

    // --- Dialog callbacks ---

    @Override
    public void onRetryClicked()
    {
        // Reruns the whole startup chain from the first step.
        startLoad();
    }

    @Override
    public void onHelpRequested()
    {
        finish();
    }

    @Override
    public void onShareClicked()
    {
        // Dials the selected group's phone when one is returned, and leaves the screen open.
        TaxiCompany group = GarlaVexManager.getInstance().findSelectedGroup();
        String phone = CompanyFormatter.getInstance().getPhone(group);
        if (phone != null)
        {
            DialerUtils.call(this, phone);
        }
    }

    @Override
    public void onPhoneClicked()
    {
        String phone = CompanyFormatter.getInstance().getDefaultPhone();
        // Dials the default phone and closes the screen. An empty number does nothing.
        if (!TextUtils.isEmpty(phone))
        {
            DialerUtils.call(this, phone);
            finish();
        }
    }

    @Override
    public void onDismiss()
    {
        finish();
    }

    @Override
    public void onBlacklistClosed()
    {
        super.closeApplication();
    }

    @Override
    public void onMarketClicked()
    {
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // The market URI uses this app's package name, and resolveActivity checks that some app
        // can open it.
        Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        if (marketIntent.resolveActivity(pm) != null)
        {
            startActivity(marketIntent);
            // The exit steps are posted to the main looper, so they run after startActivity
            // returns.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                prepareExit();
                setResult(1);
                finish();
            });
        }
        else
        {
            Toast.makeText(this, R.string.play_market_not_exists_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showBlacklistDialog()
    {
        // The listener is set before showing, so onBlacklistClosed can close the application.
        BlacklistDialog dialog = new BlacklistDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }
}
