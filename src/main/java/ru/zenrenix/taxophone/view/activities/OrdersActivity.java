/*
 * Shows either a list of orders or a list of SybeRa bundles in one RecyclerView, with two tabs to
 * switch between them when crew types are available. onCreate reads the caller's simple class
 * name, picks the starting ListMode and builds the tabs, top bar and footer. loadCurrentList then
 * starts an RxJava chain that does its work on the io scheduler and delivers results on the main
 * thread, where they fill an adapter or show the empty view. The listMode field, the clickEnabled
 * flag and three Disposables are shared by all handlers: a tab switch changes listMode and
 * disposes the other list's pending load, and each click handler clears clickEnabled so that only
 * one navigation starts. Clicks write selection state into singleton managers, start another
 * screen and then finish this one.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.payments.PaymentManager;

import app.sybera.SybeRaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import address.Address;
import address.Address2;
import analytics.AnalyticsSystem;
import app.clientinfo.ClientInfoRepository;
import crewtypes.CrewTypeManager;
import dates.DateFormatter;
import logging.ErrorLogger;
import screens.Screens;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderListItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleComparator;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.adapters.PaddingItemDecoration;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import topbar.BarBackgroundType;

import requirements.RequirementsManager;

import app.sync.DataSyncManager;

import app.order.OrderManager;

/**
 * Implements OnTabSelectedListener, but registers itself only in setupTabs and only when both tabs
 * are built, so onTabSelected can rely on two tab views existing.
 */
public class OrdersActivity extends BaseFragmentActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Decides which adapter, loader, empty text and footer text are used: BUNDLES_ORDERS goes with
     * BundlesAdapter and loadBundles, ORDERS with OrdersAdapter and loadOrders.
     */
    private enum ListMode {
        BUNDLES_ORDERS,
        ORDERS
    }

    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private BundlesAdapter bundlesAdapter;
    private OrdersAdapter ordersAdapter;
    /**
     * Built once in initItemDecoration; the same instance is removed and re-added on every adapter
     * swap, so the spacing is applied only once.
     */
    private PaddingItemDecoration.ItemSpacingDecoration itemDecoration;
    private TextView emptyView;
    private CustomChips filterChips;
    private FooterButtonView footerButton;

    private ListMode listMode;
    /**
     * Set to false when a click starts navigation or a request. resetClickState sets it back on
     * the paths that stay on this screen, and later clicks are ignored until then.
     */
    private boolean clickEnabled = true;

    /**
     * Unfiltered result of the last successful orders load, plus the stored draft in some cases.
     * filterOrders builds the adapter's list from it, so changing a chip needs no reload.
     */
    private final List<OrderListItem> orders = new ArrayList<>();
    /**
     * Sorted copy of the last loaded bundles. onBundleClick maps adapter positions to bundles
     * through this list.
     */
    private final List<SybeRa> bundles = new ArrayList<>();
    /**
     * Custom tab views in the order they were added: index 0 is the bundles tab and index 1 the
     * orders tab. The list stays empty when the tabs are hidden.
     */
    private final List<View> tabViews = new ArrayList<>();

    private Disposable ordersSubscription;
    private Disposable bundlesSubscription;
    /**
     * Holds the request for the items of a clicked bundle, separate from the list loads so
     * onDestroy can dispose it on its own.
     */
    private Disposable bundleSubscription;

    /**
     * Simple class name of the Context that called launch. onBackPressed uses it to choose where
     * to return, and onOrdersLoaded uses it to decide whether the draft is added.
     */
    private String className;

    /**
     * Calls ignoreSetting(false) on OrderManager before starting, and passes the caller's simple
     * class name under "class_name" for readClassName.
     */
    public static void launch(Context context) {
        OrderManager.getInstance().ignoreSetting(false);
        Intent intent = new Intent(context, OrdersActivity.class);
        intent.putExtra("class_name", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        // bindViews must run before any step that touches views. initItemDecoration must run
        // before loadCurrentList, because updateEmptyState swaps adapters and removes and re-adds
        // the decoration.
        readClassName();
        bindViews();
        resolveListMode();
        setupTabs();
        setupTopBar();
        updateFooterButton();
        initItemDecoration();

        loadCurrentList();

        logOrdersListOpen();
    }

    /**
     * Leaves className null when there is no intent or no extras; onBackPressed then takes its
     * plain MainActivity path.
     */
    private void readClassName() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                className = extras.getString("class_name");
            }
        }
    }

    private void bindViews() {
        filterChips = findViewById(R.id.filter_chips);
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.orders_list_empty);
        recyclerView = findViewById(R.id.orders_recycler);
        tabLayout = findViewById(R.id.header_tab);
        footerButton = findViewById(R.id.new_order_button);
    }

    /**
     * Bundles mode is chosen only when SybeRaManager's map is non-empty and the crew list is
     * available. For example, a map size of 3 with crew types gives BUNDLES_ORDERS, and a map size
     * of 0 gives ORDERS.
     */
    private void resolveListMode() {
        listMode = (SybeRaManager.getInstance().getMapSize() > 0 && isCrewListAvailable())
                ? ListMode.BUNDLES_ORDERS
                : ListMode.ORDERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access monitoring runs only while the screen is resumed; stopAccessMonitoring in onPause
        // ends it.
        startAccessMonitoring();
        logScreenOpen();
    }

    @Override
    protected void onPause() {
        stopAccessMonitoring();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three subscriptions are disposed so that no result or error callback touches views
        // after destruction. progressBar is nulled, and every later use of it checks for null.
        if (bundlesSubscription != null) {
            bundlesSubscription.dispose();
        }
        if (ordersSubscription != null) {
            ordersSubscription.dispose();
        }
        if (bundleSubscription != null) {
            bundleSubscription.dispose();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean isCrewListAvailable() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(true);
        return super.isCrewListAvailable() && crewTypes != null && !crewTypes.isEmpty();
    }

    private void loadCurrentList() {
        if (listMode == ListMode.ORDERS) {
            loadOrders();
        } else if (listMode == ListMode.BUNDLES_ORDERS) {
            loadBundles();
        }
    }

    /**
     * Both counts are read once, here. The bundles tab is added before the orders tab so that
     * their indices match tabViews. The listener is registered after both tabs are added, so the
     * select() calls made while building them do not reach onTabSelected; onCreate loads the first
     * list itself.
     */
    private void setupTabs() {
        int bundlesCount = SybeRaManager.getInstance().getMapSize();
        int ordersCount = OrderManager.getInstance().getOrderCount();
        boolean bothTypesAvailable = isCrewListAvailable() && hasCrewTypes();

        if (bothTypesAvailable) {
            addBundlesTab(bundlesCount);
            addOrdersTab(ordersCount, bundlesCount == 0);
            tabLayout.addOnTabSelectedListener(this);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    private void addBundlesTab(int bundlesCount) {
        // The tab layout is inflated without a parent. The bundles title is highlighted only when
        // at least one bundle exists, and this tab is selected so it is the default.
        View tabView = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView tabTitle = tabView.findViewById(R.id.tab_title);
        tabTitle.setText(R.string.orders_list_bundles_title);
        if (bundlesCount > 0) {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        }
        TextView bundlesCounter = tabView.findViewById(R.id.order_counter);
        bundlesCounter.setText(String.valueOf(bundlesCount));

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(tabView);
        tabLayout.addTab(tab);
        tab.select();
        tabViews.add(tabView);
    }

    /**
     * When gesturesEnabled is true, which setupTabs passes when there are no bundles, the orders
     * tab is highlighted and selected, and a touch listener that consumes every touch is placed on
     * the TabLayout.
     */
    private void addOrdersTab(int ordersCount, boolean gesturesEnabled) {
        View tabView = LayoutInflater.from(this).inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView tabTitle = tabView.findViewById(R.id.tab_title);
        tabTitle.setText(R.string.orders_list_orders_title);
        TextView counter = tabView.findViewById(R.id.order_counter);
        counter.setText(String.valueOf(ordersCount));

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(tabView);
        tabLayout.addTab(tab);
        tabViews.add(tabView);

        if (gesturesEnabled) {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
            tabLayout.setOnTouchListener((v, event) -> consumeTouch(v, event));
            tab.select();
        }
    }

    /**
     * Returns true whenever the crew list is unavailable; otherwise it is true only when
     * getAllCrewTypes is non-empty. Combined with isCrewListAvailable in setupTabs, it requires
     * both conditions.
     */
    private boolean hasCrewTypes() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getAllCrewTypes();
        return !isCrewListAvailable() || (crewTypes != null && !crewTypes.isEmpty());
    }

    // Swallows all touches so the tabs cannot be switched by the user
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * The title depends only on isCrewListAvailable, not on the current list mode.
     */
    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.setTitleLargeStyle();
        String title = isCrewListAvailable()
                ? getString(R.string.bundles_title)
                : getString(R.string.orders_activity_title);
        topBarView.setTitle(title);
        topBarView.bind();
    }

    /**
     * Text and visibility are worked out again after every tab switch. In orders mode with crew
     * types and a trip started, the button hides once totalStops reaches getMaxTime: 3 stops with
     * a max of 3 hides it, 2 stops shows it. Before the trip starts it shows only when totalStops
     * is 0. In every other case it stays visible.
     */
    private void updateFooterButton() {
        int textRes = (listMode == ListMode.ORDERS && hasCrewTypes())
                ? R.string.orders_list_new_order
                : R.string.orders_list_new_bundle;
        footerButton.setText(textRes);
        footerButton.setClickListener(this::onNewOrderClick);

        if (listMode == ListMode.ORDERS && hasCrewTypes()) {
            int totalStops = OrderManager.getInstance().getTotalStops();
            int calculateTime = OrderManager.getInstance().getMaxTime();
            if (OrderManager.getInstance().isTripStarted()) {
                footerButton.setVisibility(totalStops >= calculateTime ? View.GONE : View.VISIBLE);
            } else {
                footerButton.setVisibility(totalStops == 0 ? View.VISIBLE : View.GONE);
            }
        } else {
            footerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The vertical gap is 75% of normal_margin, cut to an int; for example, 16px gives 12. It is
     * built only once, so later calls keep the same instance.
     */
    private void initItemDecoration() {
        if (itemDecoration == null) {
            int paddingDimen = (int) getResources().getDimension(R.dimen.normal_margin);
            int verticalPadding = (int) (paddingDimen * 0.75);
            itemDecoration = new PaddingItemDecoration.ItemSpacingDecoration(verticalPadding, paddingDimen);
        }
    }

    private void onTopBarBackClick(View v) {
        onBackPressed();
    }

    /**
     * Both title views are fetched by fixed indices 0 and 1. The list is then reloaded and the
     * footer updated for the new listMode.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        if (position <= tabViews.size()) {
            TextView bundlesTitle = tabViews.get(0).findViewById(R.id.tab_title);
            TextView ordersTitle = tabViews.get(1).findViewById(R.id.tab_title);

            if (position == 0) {
                selectBundlesTab(bundlesTitle, ordersTitle);
            } else if (position == 1) {
                selectOrdersTab(bundlesTitle, ordersTitle);
            }

            loadCurrentList();
            updateFooterButton();
        }
    }

    /**
     * An orders load still in flight is disposed so its result cannot overwrite the bundles list.
     * It is nulled so that loadOrders starts a new request next time. The empty view stays hidden
     * until the new load reports.
     */
    private void selectBundlesTab(TextView bundlesTitle, TextView ordersTitle) {
        bundlesTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        ordersTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        footerButton.setText(R.string.orders_list_new_bundle);
        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }
        listMode = ListMode.BUNDLES_ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Mirrors selectBundlesTab: the pending bundles load is disposed and nulled before the mode
     * switches to ORDERS.
     */
    private void selectOrdersTab(TextView bundlesTitle, TextView ordersTitle) {
        ordersTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        bundlesTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        footerButton.setText(R.string.orders_list_new_order);
        if (bundlesSubscription != null && !bundlesSubscription.isDisposed()) {
            bundlesSubscription.dispose();
            bundlesSubscription = null;
        }
        listMode = ListMode.ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    protected void onAccessDenied() {
        // The no-access view is shown only when hasAccess() also reports no access.
        if (!hasAccess()) {
            showNoAccessView();
        }
    }

    @Override
    protected void onAccessGranted() {
        // Acts only if hasAccess() also agrees. Only the orders list is reloaded here.
        if (hasAccess()) {
            hideNoAccessView();
            if (listMode == ListMode.ORDERS) {
                loadOrders();
            }
        }
    }

    /**
     * Chooses the next screen from className. From SelectCrewActivity, it returns there unless the
     * current order is missing, has no status or is "finished", in which case it goes to
     * MainActivity. From BundlesStatusActivity, it returns there only while SybeRaManager still
     * holds a SybeRa, and otherwise goes to MainActivity. Any other or missing name goes to
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(className)) {
            // Returns to the screen this list was opened from
            int source;
            switch (className) {
                case "SelectCrewActivity":
                    source = 0;
                    break;
                case "BundlesStatusActivity":
                    source = 1;
                    break;
                case "MainActivity":
                    source = 2;
                    break;
                case "InitialActivity":
                    source = 3;
                    break;
                default:
                    source = -1;
            }

            if (source == 0) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order == null || order.getStatus() == null || order.getStatus().equals("finished")) {
                    MainActivity.startAsOnlyScreen(this);
                } else {
                    SybeRaManager.getInstance().setActive(false);
                    // Before SelectCrewActivity reopens, the SybeRa mode is turned off and the
                    // order is marked as a city order.
                    OrderManager.getInstance().setCityOrder(true);
                    SelectCrewActivity.startWithHistory(this, null);
                }
                finish();
                // This path returns before super.onBackPressed; every other path reaches it after
                // its own navigation.
                return;
            } else if (source == 1) {
                if (SybeRaManager.getInstance().getSybeRa() == null) {
                    MainActivity.startAsOnlyScreen(this);
                } else {
                    // The bundle mode is marked active again before the status screen reopens.
                    SybeRaManager.getInstance().setActive(true);
                    BundlesStatusActivity.start(this);
                }
                finish();
            } else {
                MainActivity.startAsOnlyScreen(this);
                finish();
            }
        } else {
            // With no className, MainActivity starts without an explicit finish;
            // super.onBackPressed below ends this screen.
            MainActivity.startAsOnlyScreen(this);
        }
        super.onBackPressed();
    }

    /**
     * Modes outside 0..2 are ignored. applyFilter is posted 100 ms later on a Handler tied to the
     * calling thread's looper.
     */
    private void onFilterSelected(int filterMode) {
        if (filterMode < 0 || filterMode > 2) return;
        Handler handler = new Handler();
        handler.postDelayed(() -> applyFilter(filterMode), 100);
    }

    /**
     * Rebuilds the chips so the new mode shows as selected, then filters the cached orders field
     * without any network call.
     */
    private void applyFilter(int filterMode) {
        filterChips.setList(createFilterChips(filterMode));
        filterChips.setListener(this::onFilterSelected);
        filterChips.bind();

        List<OrderListItem> filteredOrders = filterOrders(filterMode, orders);
        ordersAdapter.setOrders(filteredOrders);
        ordersAdapter.notifyDataSetChanged();
    }

    /**
     * Returns without changing the UI when the crew list is unavailable. updateEmptyState swaps in
     * the bundles adapter and text before the request starts. A new chain starts only when none is
     * live, so repeated tab switches do not stack requests. Errors are logged by handleError as
     * they pass through, then handled by onBundlesError.
     */
    private void loadBundles() {
        if (!isCrewListAvailable()) {
            return;
        }

        updateEmptyState();

        if (bundlesSubscription == null || bundlesSubscription.isDisposed()) {
            SybeRaManager bundleManager = SybeRaManager.getInstance();
            bundlesSubscription = bundleManager.loadBundles()
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .flatMap(raw -> fetchBundleOrders(bundleManager, raw))
                    .subscribeOn(Schedulers.io())
                    .doOnError(this::handleError)
                    .flatMap(this::loadBundleOrdersSingle)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBundlesLoaded, this::onBundlesError);
        }
    }

    /**
     * Ignores the list from the first load; its emission only makes loadOrderBundles start after
     * that load has finished.
     */
    private static ObservableSource<List<SybeRa>> fetchBundleOrders(SybeRaManager bundleManager, List list) throws Exception {
        return bundleManager.loadOrderBundles().toObservable();
    }

    /**
     * Fills each bundle's details on the io scheduler, then toList gathers them into one list, so
     * downstream receives the whole list at once. An empty input gives an empty list.
     */
    private ObservableSource<List<SybeRa>> loadBundleOrdersSingle(List<SybeRa> bundles) throws Exception {
        return Observable.fromIterable(bundles)
                .subscribeOn(Schedulers.io())
                .map(this::ensureBundleDetails)
                .toList()
                .toObservable();
    }

    /**
     * The counter is set from SybeRaManager's map size, not from the size of newBundles. A null or
     * empty result shows the empty view and leaves the bundles field unchanged. Otherwise the list
     * is sorted with BundleComparator and copied into the bundles field so click positions match.
     * The filter chips are hidden in every case.
     */
    @SuppressWarnings("unchecked")
    private void onBundlesLoaded(List newBundles) throws Exception {
        updateBundlesTabCounter();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (newBundles == null || newBundles.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(newBundles, new BundleComparator());
            bundles.clear();
            bundles.addAll(newBundles);
            bundlesAdapter.setBundles(newBundles);
            bundlesAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        setFilterVisible(false);
    }

    /**
     * Sets the bundles-specific empty text, because the empty view is shared with the orders list.
     */
    private void onBundlesError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        setFilterVisible(false);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike loadBundles, this does not check the crew list. A new request starts only when no
     * orders subscription is live.
     */
    private void loadOrders() {
        updateEmptyState();

        if (ordersSubscription == null || ordersSubscription.isDisposed()) {
            ordersSubscription = OrderManager.getInstance().loadOrderListAsync()
                    .subscribeOn(Schedulers.io())
                    .doOnError(this::handleError)
                    .flatMap(this::loadOrdersDetails)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrdersLoaded, this::onOrdersError);
        }
    }

    /**
     * Fills missing order details on the io scheduler and emits the filled orders as one list.
     */
    private ObservableSource<List<Order>> loadOrdersDetails(List<Order> ordersList) throws Exception {
        return Observable.fromIterable(ordersList)
                .subscribeOn(Schedulers.io())
                .map(this::ensureOrderDetails)
                .toList()
                .toObservable();
    }

    /**
     * The tab counter is updated only when tabs can exist. An empty result shows the empty view
     * and keeps the previous orders and chips. Otherwise the orders are sorted by Order's natural
     * order, and the stored draft is added after sorting, so it always comes last, but only when
     * the screen was opened from MainActivity. The chip that is currently selected is applied
     * again, so a reload keeps the user's filter.
     */
    private void onOrdersLoaded(List<Order> loadedOrders) throws Exception {
        if (isCrewListAvailable()) {
            updateOrdersTabCounter();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (loadedOrders.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(loadedOrders);
            orders.clear();
            orders.addAll(loadedOrders);
            ActiveOrder draft = OrderManager.getInstance().getStoredDraft();
            if (draft != null && "MainActivity".equals(className)) {
                orders.add(draft);
            }
            if (ordersAdapter != null) {
                List<OrderListItem> filtered = filterOrders(filterChips.getSelectedChip(), orders);
                ordersAdapter.setOrders(filtered);
                ordersAdapter.notifyDataSetChanged();
            }
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            boolean hasClients = ClientInfoRepository.getInstance().hasEntities();
            // Filter chips are shown and rebuilt only when ClientInfoRepository has entities.
            setFilterVisible(hasClients);
            setupFilterChips(hasClients);
        }
    }

    /**
     * Rebuilds the chips around the selection already held by filterChips, so the selected chip
     * survives a reload.
     */
    private void setupFilterChips(boolean show) {
        if (show) {
            filterChips.setList(createFilterChips(filterChips.getSelectedChip()));
            filterChips.setListener(this::onFilterSelected);
            filterChips.bind();
        }
    }

    private void setFilterVisible(boolean visible) {
        filterChips.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A failed load is logged as it happens, before the request chain ends in its error handler.
     */
    private void handleError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Uses the orders-specific empty text, because the empty view is shared with the bundles list.
     */
    private void onOrdersError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        setFilterVisible(false);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Mode 0 copies every item. Mode 1 keeps Orders whose isPreOrder is true and any other item
     * only if it is an ActiveOrder, so a draft is kept. Mode 2 keeps only Orders that are active
     * or crew-confirmed. Any other mode gives an empty list. For example, a pre-order A, an active
     * order B and a draft D give [A, D] in mode 1 and [B] in mode 2.
     */
    private List<OrderListItem> filterOrders(int filterMode, List<OrderListItem> source) {
        List<OrderListItem> filtered = new ArrayList<>();
        switch (filterMode) {
            case 0:
                filtered.addAll(source);
                break;
            case 1:
                for (OrderListItem order : source) {
                    if (order instanceof Order ? ((Order) order).isPreOrder() : order instanceof ActiveOrder) {
                        filtered.add(order);
                    }
                }
                break;
            case 2:
                for (OrderListItem order : source) {
                    if (order instanceof Order && (((Order) order).isActive() || ((Order) order).isCrewConfirmed())) {
                        filtered.add(order);
                    }
                }
                break;
        }
        return filtered;
    }

    /**
     * The chip ids 0, 1 and 2 match the filterOrders modes, and the chip whose id equals selected
     * is marked. A value outside 0..2 marks no chip. The list returned is unmodifiable.
     */
    private List<CustomChips.Chip> createFilterChips(int selected) {
        return Collections.unmodifiableList(new ArrayList<CustomChips.Chip>() {{
            add(new CustomChips.Chip(getResources().getString(R.string.family_filter_all), 0, selected == 0));
            add(new CustomChips.Chip(getResources().getString(R.string.family_filter_owners), 1, selected == 1));
            add(new CustomChips.Chip(getResources().getString(R.string.family_filter_members), 2, selected == 2));
        }});
    }

    /**
     * The position is looked up in the adapter's filtered list, so it matches what the user sees.
     * For a created order, the order is selected and the draft, route cache, payment and
     * requirements are cleared. Then an active order opens SelectCrewActivity, a finished order
     * stores the card and opens FinishOrderActivity, and any other state resets the click guard
     * and stays here. For an uncreated draft, the draft is restored; a draft with status "new"
     * opens MainActivity and any other opens SelectCrewActivity. Each break leads to finish(),
     * while default and the stay branch return without finishing.
     */
    private void onOrderClick(int position) {
        List<OrderListItem> clickedOrders = ordersAdapter.getOrders();
        if (position >= clickedOrders.size()) return;
        if (!clickEnabled) {
            return;
        }
        OrderListItem item = clickedOrders.get(position);
        switch (item.getType()) {
            case CREATED:
                clickEnabled = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                OrderManager.getInstance().selectOrder(item.getId());
                OrderManager.getInstance().clearDraftOrder();
                OrderManager.getInstance().resetRouteCache();
                PaymentManager.getInstance().clearPayment();
                CrewTypeManager.getInstance().setSelectionEnabled(true);
                RequirementsManager.getInstance().clearRequirements();
                logOrderOpenFromList();
                if (OrderManager.getInstance().isOrderActive()) {
                    SybeRaManager.getInstance().setActive(false);
                    CrewTypeManager.getInstance().clearSelection();
                    OrderManager.getInstance().setCityOrder(true);
                    SelectCrewActivity.startWithHistory(this, null);
                    break;
                } else if (OrderManager.getInstance().isOrderFinished()) {
                    SybeRaManager.getInstance().setActive(false);
                    CrewTypeManager.getInstance().clearSelection();
                    PaymentManager.getInstance().storeCardAll(String.valueOf(item.getId()));
                    FinishOrderActivity.startWithoutState(this);
                    break;
                } else {
                    resetClickState();
                    return;
                }
            case UNCREATED:
                clickEnabled = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                OrderManager.getInstance().restoreDraftOrder();
                OrderManager.getInstance().clearOrders();
                CrewTypeManager.getInstance().setSelectionEnabled(true);
                RequirementsManager.getInstance().clearRequirements();
                OrderManager.getInstance().resetRouteCache();
                logUncreatedOrderOpen();
                if ("new".equals(OrderManager.getInstance().getOrderDraft().getStatus())) {
                    SybeRaManager.getInstance().setActive(false);
                    CrewTypeManager.getInstance().clearSelection();
                    MainActivity.startAsOnlyScreen(this);
                    break;
                } else {
                    SybeRaManager.getInstance().setActive(false);
                    CrewTypeManager.getInstance().clearSelection();
                    OrderManager.getInstance().setCityOrder(true);
                    SelectCrewActivity.startWithHistory(this, null);
                    break;
                }
            default:
                return;
        }
        finish();
    }

    /**
     * Marks the bundle mode active and unlocked, makes the first item active when there is one,
     * and then leaves. clickEnabled is not reset because this screen finishes.
     */
    private void onBundleOrdersLoaded(SybeRaManager bundleManager, List<BundleItem> items) throws Exception {
        bundleManager.setActive(true);
        bundleManager.setLocked(false);
        if (items != null && !items.isEmpty()) {
            bundleManager.setActiveItem(items.get(0));
        }
        BundlesStatusActivity.start(this);
        finish();
    }

    /**
     * Bounds are checked against the bundles field, which has the same sorted order as the
     * adapter. The bundle's id and object are stored in SybeRaManager before the request. The
     * items are loaded only when the first address exists and is not null; otherwise the click
     * guard is reset and the screen stays.
     */
    private void onBundleClick(int position) {
        if (bundles.isEmpty() || position < 0 || position >= bundles.size()) {
            return;
        }
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        SybeRaManager bundleManager = SybeRaManager.getInstance();
        SybeRa bundle = bundles.get(position);
        bundleManager.setBundleId(bundle.getId());
        bundleManager.setSybeRa(bundle);
        List<Address> addresses = bundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            if (address != null) {
                OrderManager.getInstance().setArrivalAddress(new Address2(address));
                bundleSubscription = bundleManager.loadBundleItems(bundle.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(items -> onBundleOrdersLoaded(bundleManager, items),
                                this::onCancelOrderError);
                return;
            }
        }
        resetClickState();
    }

    /**
     * Serves as the error handler for loading a clicked bundle's items. The toast appears only
     * while the activity is active. The click guard is reset so the user can try again.
     */
    private void onCancelOrderError(Throwable throwable) throws Exception {
        if (isActivityActive()) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
        ErrorLogger.getInstance().logError(throwable);
        resetClickState();
    }

    /**
     * Undoes the guard and spinner set by the click handlers, for paths that stay on this screen.
     */
    private void resetClickState() {
        clickEnabled = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches lock SybeRaManager and clear the requirements. In orders mode with crew types,
     * the SybeRa mode is turned off and the selected crew type is cleared only when it requires
     * confirmation. Otherwise the selected type is reset and the SybeRa mode turned on. Selection
     * is enabled after MainActivity has been started, just before this screen finishes.
     */
    private void onNewOrderClick(View view) {
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (selectedType != null && selectedType.isSingleOption()) {
            CrewTypeManager.getInstance().setSelectionLocked(true);
        }
        DataSyncManager.getInstance().resetPartialSession();
        SybeRaManager.getInstance().setLocked(true);
        if (listMode == ListMode.ORDERS && hasCrewTypes()) {
            SybeRaManager.getInstance().setActive(false);
            if (selectedType != null && selectedType.requiresConfirm()) {
                CrewTypeManager.getInstance().clearSelection();
            }
            logNewOrderFromList();
        } else {
            CrewTypeManager.getInstance().resetSelectedType();
            SybeRaManager.getInstance().setActive(true);
        }
        RequirementsManager.getInstance().clearRequirements();
        MainActivity.startAsOnlyScreen(this);
        CrewTypeManager.getInstance().setSelectionEnabled(true);
        finish();
    }

    /**
     * The adapter is created lazily, once, with its click listener. Each call sets a new
     * LinearLayoutManager, and the decoration is removed before it is added so it appears once.
     */
    private void setupBundlesTabContent() {
        if (bundlesAdapter == null) {
            bundlesAdapter = new BundlesAdapter();
            bundlesAdapter.setOnItemClickListener(this::onBundleClick);
        }

        recyclerView.setAdapter(bundlesAdapter);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Same steps as setupBundlesTabContent, but for OrdersAdapter and onOrderClick.
     */
    private void setupOrdersTabContent() {
        if (ordersAdapter == null) {
            ordersAdapter = new OrdersAdapter();
            ordersAdapter.setOnItemClickListener(this::onOrderClick);
        }

        recyclerView.setAdapter(ordersAdapter);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Runs on the io scheduler. Details are filled only when missing, and the same object is
     * changed and returned.
     */
    private SybeRa ensureBundleDetails(SybeRa bundle) {
        if (bundle.getDetails() == null) {
            bundle.setDetails(DateFormatter.getInstance().loadBundleDetails(bundle));
        }
        return bundle;
    }

    /**
     * Runs on the io scheduler. Only orders reporting hasNoDetails are filled, and the same object
     * is changed and returned.
     */
    private Order ensureOrderDetails(Order order) {
        if (order.hasNoDetails()) {
            order.setDetails(DateFormatter.getInstance().getOrderDetails(order));
        }
        return order;
    }

    /**
     * Picks the adapter and empty text before a load. In orders mode with crew types it uses the
     * orders adapter. In orders mode without crew types but with the crew list available, it uses
     * the bundles adapter and bundles text. In bundles mode it acts only when the crew list is
     * available.
     */
    private void updateEmptyState() {
        if (listMode == ListMode.ORDERS) {
            if (hasCrewTypes()) {
                emptyView.setText(R.string.orders_activity_empty_list);
                setupOrdersTabContent();
            } else if (isCrewListAvailable()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                setupBundlesTabContent();
            }
        } else {
            if (listMode == ListMode.BUNDLES_ORDERS && isCrewListAvailable()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                setupBundlesTabContent();
            }
        }
    }

    /**
     * Picks the counter view from the mode and the number of tabs: in orders mode with the crew
     * list, index 1 with two tabs and index 0 with one; in orders mode without it, index 0; in
     * bundles mode, index 1. The value comes from OrderManager.getOrderCount, not from the loaded
     * list.
     */
    private void updateOrdersTabCounter() {
        TextView counter = null;
        if (listMode == ListMode.ORDERS) {
            if (isCrewListAvailable()) {
                if (tabViews.size() > 1) {
                    counter = tabViews.get(1).findViewById(R.id.order_counter);
                } else if (tabViews.size() == 1) {
                    counter = tabViews.get(0).findViewById(R.id.order_counter);
                }
            } else {
                counter = tabViews.get(0).findViewById(R.id.order_counter);
            }
        } else {
            counter = tabViews.get(1).findViewById(R.id.order_counter);
        }

        int ordersCount = OrderManager.getInstance().getOrderCount();
        if (counter != null) {
            counter.setText(String.valueOf(ordersCount));
        }
    }

    /**
     * Returns when no tabs were built. Index 0 is the bundles tab because addBundlesTab runs
     * first.
     */
    private void updateBundlesTabCounter() {
        if (tabViews == null || tabViews.isEmpty()) return;
        TextView bundlesCounter = tabViews.get(0).findViewById(R.id.order_counter);
        int bundlesCount = SybeRaManager.getInstance().getMapSize();
        bundlesCounter.setText(String.valueOf(bundlesCount));
    }

    /**
     * Called from onResume, so the screen is logged each time it becomes visible again.
     */
    private void logScreenOpen() {
        AnalyticsSystem.getInstance().openScreen(this, Screens.ORDERS, this.getClass(), new Bundle());
    }

    private void logUncreatedOrderOpen() {
        AnalyticsSystem.getInstance().logEvent("on_uncreated_order_open_from_list", new Bundle());
    }

    private void logNewOrderFromList() {
        AnalyticsSystem.getInstance().logEvent("on_new_order_from_list", new Bundle());
    }

    private void logOrderOpenFromList() {
        AnalyticsSystem.getInstance().logEvent("on_order_open_from_list", new Bundle());
    }

    /**
     * Called only from onCreate, so it is logged once per creation of the activity.
     */
    private void logOrdersListOpen() {
        AnalyticsSystem.getInstance().logEvent("on_orders_list_open", new Bundle());
    }
}
