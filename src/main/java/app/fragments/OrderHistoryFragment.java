/*
 * Shows the user's order history as a list filtered by two selections: the tab (0 finished, 1
 * aborted) and a chip filter (0 all, 1 normal orders, 2 family owner or member orders). Each
 * refresh reads the full order list from DataManager, filters it in filterOrders, pushes the
 * result into the adapter and tells the listener whether to show the list or the empty state. The
 * adapter is created in setListener or setupRecycler and outlives the view, while the tab and chip
 * widgets hold the current selection. Tapping an item disables interaction behind an overlay until
 * setInteractive(true), which onResume calls.
 */
package app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clientinfo.ClientInfoRepository;

import data.DataManager;

import app.base.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.adapters.PaddingItemDecoration;
import ru.zenrenix.taxophone.view.view.CustomTabLayout;

import app.order.OrderManager;

public class OrderHistoryFragment extends BaseFragment implements CustomTabLayout.OnTabSelectedListener {

    private CustomTabLayout tablayout;
    private CustomChips filterChips;
    private RecyclerView recyclerView;
    private OrderHistoryListener listener;
    private OrdersHistoryAdapter adapter;
    private View transparentBackground;
    /**
     * False while an item tap is being handled; the overlay is then visible and further taps are
     * ignored.
     */
    private boolean interactive = true;

    public OrdersHistoryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Host callbacks: the fragment reports tab and filter changes and list or empty state here,
     * and reads back the saved tab and filter to restore them.
     */
    public interface OrderHistoryListener extends OrderHistoryDetailFragment.OrderActionListener {
        void onHistoryTabChanged(int selectedTabIndex);
        void onScreenResumed();
        void showOrders();
        void showEmptyState();

        int getSavedFilter();
        int getSavedTab();

        void onFilterApplied(int filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_list,
                container,
                false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the recycler reference is dropped; the adapter is kept and set on the recycler
        // again when a new view is created.
        recyclerView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is restored or refreshed until a listener has been set.
        if (listener != null) {
            listener.onScreenResumed();

            // Clears the overlay left by a previous item tap, then restores the saved tab before
            // refreshing so the filter uses that tab.
            setInteractive(true);
            tablayout.setSelectedTabIndex(listener.getSavedTab());
            tablayout.updateTabs();

            refreshOrders();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound first, since every following step dereferences them.
        bindViews(view);

        boolean hasEntities = ClientInfoRepository.getInstance().hasEntities();
        // Chips are shown and filled only when the client repository reports entities.
        setChipsVisible(hasEntities);
        setupTabs();
        setupRecycler();

        setupChips(hasEntities);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        transparentBackground.setVisibility(interactive ? View.GONE : View.VISIBLE);
    }

    public void setListener(OrderHistoryListener listener) {
        this.listener = listener;
        // If this runs before the views are bound, the first refresh falls back to chip 0 and the
        // finished tab.
        ensureAdapter();
    }

    private void setupTabs() {
        tablayout.setListener(this);

        String[] tabsTitles = new String[] {
                getString(R.string.layout_custom_rounded_tab_finished),
                getString(R.string.layout_custom_rounded_tab_canceled)
        };

        tablayout.setTabTitles(tabsTitles);
        tablayout.updateTabs();
    }

    private void setupChips(boolean hasEntities) {
        if (hasEntities) {
            // The listener must be set by now, as the saved filter is read from it; values other
            // than 1 and 2 become 0.
            int savedFilter = listener.getSavedFilter();
            int chipFilter = toFilterType(savedFilter);
            filterChips.setList(buildFilterChips(chipFilter));
            // Chip taps go through the delayed path, never straight to applyFilter.
            filterChips.setListener(this::applyFilterDelayed);
            filterChips.bind();
        }
    }

    private void ensureAdapter() {
        if (adapter == null) {
            adapter = new OrdersHistoryAdapter();
            // Only the first call fills the new adapter; later calls leave the existing one and
            // its data alone.
            refreshOrders();
        }
    }

    private void bindViews(View rootView) {
        tablayout = rootView.findViewById(R.id.history_filter_tab);
        filterChips = rootView.findViewById(R.id.history_filter_chips);
        recyclerView = rootView.findViewById(R.id.history_recycler);
        // API 31 and above always allow overscroll, even when the list fits on screen.
        if (Build.VERSION.SDK_INT > 30 && recyclerView != null) {
            recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        transparentBackground = rootView.findViewById(R.id.transparent_white_background);
        transparentBackground.setVisibility(View.GONE);
    }

    private void applyFilterDelayed(int filter) {
        // Only filters 0 to 2 are acted on; anything else is dropped.
        if (filter >= 0 && filter <= 2) {
            // The handler uses the calling thread's looper; after 100 ms the filter is applied
            // only if the view still exists.
            new Handler().postDelayed(
                    () -> { if (getView() != null) applyFilter(filter); },
                    100
            );
        }
    }

    private void applyFilter(int filter) {
        // The chip list is rebuilt so the tapped chip is the selected one, and the listener is set
        // again on the new list.
        filterChips.setList(buildFilterChips(filter));
        filterChips.setListener(this::applyFilterDelayed);
        filterChips.bind();

        List<OrdersHistoryItem> filtered = filterOrders(filter, isFinishedTabSelected());
        adapter.setOrders(filtered);
        adapter.notifyDataSetChanged();
        if (filtered.isEmpty()) {
            if (listener != null) listener.showEmptyState();
        } else if (listener != null) {
            listener.showOrders();
        }

        // Runs after the list and empty state are updated, with the applied filter value.
        if (listener != null) listener.onFilterApplied(filter);
    }

    private void onItemClicked(int position) {
        // Ignored while a previous tap is still being handled or when the position is outside the
        // adapter.
        if (!interactive) return;
        if (position < 0 || position >= adapter.getItemCount()) { return; }
        // Interaction stays off from here until setInteractive(true) is called, for example from
        // onResume.
        setInteractive(false);
        OrderManager.getInstance().resetRouteCache();
        List<OrdersHistoryItem> currentOrders = adapter.getOrders();
        if (currentOrders == null || currentOrders.isEmpty()) { return; }
        OrdersHistoryItem item = currentOrders.get(position);
        if (item == null) { return; }
        // The tapped order is handed to the host as a rate request.
        if (listener != null) { listener.onRateRequested(item); }
    }

    private boolean isFinishedTabSelected() {
        // Tab 0 means finished orders; with no tab layout bound, the finished tab is assumed.
        return tablayout == null || tablayout.getSelectedTabIndex() == 0;
    }

    private List<OrdersHistoryItem> filterOrders(int selectedFilter, boolean isFinished) {
        List<OrdersHistoryItem> allOrders = DataManager.getInstance().getOrders();
        List<OrdersHistoryItem> filtered = new ArrayList<>();
        // Each filter case also applies the tab test, finished orders for the first tab and
        // aborted ones otherwise; a filter outside 0 to 2 matches nothing and yields an empty
        // list.
        switch (selectedFilter) {
            // Все поездки
            case 0:
                for (OrdersHistoryItem order : allOrders) {
                    if (isFinished ? order.isFinished() : order.isAborted()) {
                        filtered.add(order);
                    }
                }
                break;
            // Только свои
            case 1:
                for (OrdersHistoryItem order : allOrders) {
                    if (order.isNormalOrder() && (isFinished ? order.isFinished() : order.isAborted())) {
                        filtered.add(order);
                    }
                }
                break;
            // Только семейные
            case 2:
                for (OrdersHistoryItem order : allOrders) {
                    // An order counts as family if it is either an owner's or a member's family
                    // order.
                    if ((order.isFamilyOwnerOrder() || order.isFamilyMemberOrder())
                            && (isFinished ? order.isFinished() : order.isAborted())) {
                        filtered.add(order);
                    }
                }
                break;
        }
        return filtered;
    }

    private void sendAbortedOrdersEvent() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_aborted_orders_selected", params);
    }

    private void refreshOrders() {
        if (adapter != null) {
            // Without chips the filter is 0, all orders, so the result depends only on the tab.
            List<OrdersHistoryItem> filtered = filterOrders(
                    filterChips != null ? filterChips.getSelectedChip() : 0,
                    isFinishedTabSelected()
            );
            adapter.setOrders(filtered);
            adapter.notifyDataSetChanged();

            if (filtered.isEmpty()) {
                if (listener != null) { listener.showEmptyState(); }
            } else {
                if (listener != null) { listener.showOrders(); }
            }
        }
    }

    private void setupRecycler() {
        // Creates the adapter if setListener has not already done so.
        ensureAdapter();
        adapter.setOnItemClickListener(this::onItemClicked);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Spacing decoration is added only while attached to a context; the dimension is truncated
        // to whole pixels, e.g. 8.7 px becomes 8.
        if (getContext() != null) {
            int spacing = (int) getResources().getDimension(R.dimen.octa_1_margin);
            PaddingItemDecoration.ItemSpacingDecoration itemDecoration =
                    new PaddingItemDecoration.ItemSpacingDecoration(spacing, spacing);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    private void setChipsVisible(boolean visible) {
        this.filterChips.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private int toFilterType(int filter) {
        // Maps any value other than 1 or 2, such as -1 or 5, to 0.
        if (filter == 1) return 1;       // своих
        else if (filter == 2) return 2;  // семейных
        else return 0;                   // все
    }

    private List<CustomChips.Chip> buildFilterChips(int selectedFilter) {
        // Builds the three chips with ids 0, 1 and 2; exactly one is marked selected when
        // selectedFilter is in that range, none otherwise, and the list is returned unmodifiable.
        return Collections.unmodifiableList(
                new ArrayList<CustomChips.Chip>() {{
                    add(new CustomChips.Chip(
                            getResources().getString(R.string.family_filter_all), 0, selectedFilter == 0));
                    add(new CustomChips.Chip(
                            getResources().getString(R.string.family_filter_owners), 1, selectedFilter == 1));
                    add(new CustomChips.Chip(
                            getResources().getString(R.string.family_filter_members), 2, selectedFilter == 2));
                }}
        );
    }

    @Override
    public void onTabSelected(int selectedTabIndex) {
        // Tab changes are ignored until a listener is set; the current chip filter is kept and
        // only the tab part of the filter changes.
        if (listener != null) {
            listener.onHistoryTabChanged(selectedTabIndex);

            int selectedFilter = filterChips.getSelectedChip();
            List<OrdersHistoryItem> filtered = filterOrders(
                    selectedFilter,
                    isFinishedTabSelected()
            );

            adapter.setOrders(filtered);
            adapter.notifyDataSetChanged();

            if (filtered.isEmpty()) {
                if (listener != null) { listener.showEmptyState(); }
            } else {
                if (listener != null) { listener.showOrders(); }
            }

            // Choosing the second tab, aborted orders, also logs an analytics event.
            if (selectedTabIndex == 1) {
                sendAbortedOrdersEvent();
            }
        }
    }
}
