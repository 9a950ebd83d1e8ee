/*
 * Holds up to two pages, a requirements list and a pre-order time picker, each created only when
 * its feature is enabled. Tabs in a TabLayout are added under the same conditions and in the same
 * order, so tab positions line up with the pages list. Selecting a tab records selectedTab, logs
 * analytics, activates only that page and swaps it into one container. Events from the pages are
 * forwarded to a RequirementsTabsListener. When pre-order is disabled, the tab strip swallows
 * every touch.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import analytics.Analytics;

import com.google.android.material.tabs.TabLayout;

import crewtypes.CrewTypeManager;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderManager;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementsTabsView extends ActivatableMenuView implements MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener {

    private TabLayout tabLayout;
    private RequirementsTabsListener listener;

    /**
     * The list index matches the tab position: the requirements page is first when enabled, and
     * the pre-order page follows it.
     */
    private final List<ActivatableMenuView> pages;

    /**
     * Starts at 0. setActive and showPage both use it to decide which page is live.
     */
    private int selectedTab;

    public RequirementsTabsView(Context context) {
        super(context);

        pages = new ArrayList<>();

        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

        tabLayout = findViewById(R.id.requirements_tabs);
        // Pages must exist before the tabs and the listener are set up, because showPage at the
        // end looks them up.
        createPages();
        addTabs();
        setupTabListener();
        showPage(selectedTab);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tracking session starts when position 1 is selected and stops when position 0
                // is selected, so a session covers the time spent away from the first tab.
                selectedTab = tab.getPosition();

                if (selectedTab == 1) {
                    hideKeyboard(tabLayout);
                    trackPreOrderOpen();
                    startTrackingSession();
                    notifyTabChanged();
                } else if (selectedTab == 0) {
                    trackRequirementsOpen();
                    stopTrackingSession();
                }

                // Only the page at the new selectedTab is activated; the other page is
                // deactivated.
                setActive(true);
                showPage(selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        if (OrderManager.getInstance().isPreOrderEnabled()) {
            if (OrderManager.getInstance().isFlightNumberEnabled()) {
                // The TabLayout's first child is taken as the strip that holds the tab views, and
                // the second tab gets 1.5 times the weight of the first.
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                setTabWeight(slidingTabStrip.getChildAt(0), 1);
                setTabWeight(slidingTabStrip.getChildAt(1), 1.5f);
            }

            selectActiveTab();
        } else {
            // Without pre-order, every touch on the tabs is consumed and the ripple is removed, so
            // the strip is display-only.
            tabLayout.setOnTouchListener(RequirementsTabsView::consumeTouch);
            tabLayout.setTabRippleColor(null);
        }
    }

    private void addTabs() {
        TabLayout.Tab requirementTab = tabLayout.newTab();

        if (RequirementsManager.getInstance().isEnabled()) {
            requirementTab.setText(R.string.requirements_views_list_title);

            tabLayout.addTab(requirementTab);
        }

        if (OrderManager.getInstance().isPreOrderEnabled()) {
            TabLayout.Tab orderTab = tabLayout.newTab();
            orderTab.setText(R.string.requirements_views_pre_order_time);

            tabLayout.addTab(orderTab);
        }
    }

    private void createPages() {
        // Clearing first lets this be called again without keeping pages from an earlier build.
        pages.clear();

        boolean requirementsEnabled = RequirementsManager.getInstance().isEnabled();
        // The pre-order page goes at index 1 when the requirements page comes before it, otherwise
        // at 0. With both features enabled the list is [requirements, pre-order].
        int emulatedPosition = requirementsEnabled ? 1 : 0;

        if (requirementsEnabled) {
            MenuSelectRequirementsListView requirementsListView = new MenuSelectRequirementsListView(getContext());
            requirementsListView.setListener(this);

            pages.add(0, requirementsListView);
        }

        if (OrderManager.getInstance().isPreOrderEnabled()) {
            MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(getContext());
            preOrderView.setListener(this);

            pages.add(emulatedPosition, preOrderView);
        }
    }

    // Swallows every touch so the tabs cannot be switched
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {

        return true;
    }

    private void startTrackingSession() {
        Analytics.getInstance().startTrackingSession();
    }

    private void stopTrackingSession() {
        Analytics.getInstance().stopTrackingSession();
    }

    private void selectActiveTab() {
        TabLayout.Tab selected = tabLayout.getTabAt(selectedTab);

        if (selected != null) {
            selected.select();
        }
    }

    private void trackPreOrderOpen() {
        Bundle bundle = new Bundle();

        Analytics.getInstance().logEvent("on_pre_order_open", bundle);
    }

    private void trackRequirementsOpen() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Requirement> requirements = RequirementsManager.getInstance().getSelectedRequirements(crewType, true, true);

        Bundle params = new Bundle();
        // "true" when at least one requirement is selected for the current crew type; a null or
        // empty list gives "false".
        String paramValue = requirements != null && !requirements.isEmpty() ? "true" : "false";

        params.putString("requirements_selected", paramValue);

        Analytics.getInstance().logEvent("on_requirements_open", params);
    }

    private void notifyTabChanged() {
        if (listener != null) {
            // Opening the pre-order tab reports the tabs as neither fully collapsed nor fully
            // expanded.
            listener.onScrolled(false, false);
        }
    }

    private void setTabWeight(View child, float weight) {
        if (child != null) {
            // The cast expects the tab view to sit in a LinearLayout; params of another type would
            // throw ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.weight = weight;

            child.setLayoutParams(params);
            child.requestLayout();
        }
    }

    private void showPage(int position) {
        if (position >= 0 && position < pages.size()) {
            // Any position other than 1 shows page 0. The bounds check does nothing when pages is
            // empty.
            showInContainer(R.id.requirements_container, position == 1 ? pages.get(1) : pages.get(0));
        }
    }

    /**
     * The container shows the one view; a view already shown there is left in place.
     */
    private void showInContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        // Returning early avoids removing and re-adding a view that is already the only child.
        if (container.getChildCount() == 1 && container.getChildAt(0) == view) {
            return;
        }
        // addView throws IllegalStateException for a view that still has a parent, so the view is
        // detached from any earlier parent first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
    }

    @Override
    public void onRequirementsAction() {
        if (listener != null) {
            listener.onRequirementsAction();
        }
    }

    @Override
    public void onCommentRequested() {
        if (listener != null) {
            listener.onCommentRequested();
        }
    }

    @Override
    public void onAddPhoneRequested() {
        if (listener != null) {
            listener.onAddPhoneRequested();
        }
    }

    @Override
    public void onPanelClose() {
        if (listener != null) {
            listener.onDismissRequested();
        }
    }

    public void onPreOrderAction() {
        if (listener != null) {
            listener.onPreOrderAction();
        }
    }

    @Override
    protected void onContentUpdate() {

    }

    @Override
    public void refreshItems() {
        if (pages != null) {
            if (!pages.isEmpty()) {
                // Every page is refreshed, not only the one on screen.
                for (ActivatableMenuView page : pages) {
                    if (page != null) {
                        page.refreshItems();
                    }
                }
            }
        }
    }

    @Override
    public void onTabsStateChanged(boolean fullyCollapsed, boolean fullyExpanded) {
        if (listener != null) {
            listener.onScrolled(fullyCollapsed, fullyExpanded);
        }
    }

    public int getTabSelectedPosition() {
        return selectedTab;
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) {
            listener.onDismissRequested();
        }
    }

    public void selectFirstTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);

        if (tab != null) {
            tab.select();
        }
    }

    public void selectPreOrderTab() {
        // Uses the same index rule as createPages to find the pre-order tab.
        int position = RequirementsManager.getInstance().isEnabled() ? 1 : 0;
        TabLayout.Tab tab = tabLayout.getTabAt(position);

        if (tab != null) {
            tab.select();
        }

        // checkSwitchDelayed is called only when the page at that index really is the pre-order
        // view.
        if (pages.get(position) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView)pages.get(position)).checkSwitchDelayed();
        }
    }

    @Override
    public void setActive(boolean active) {
        final int count = pages.size();

        for (int i = 0; i < count; i++) {
            final ActivatableMenuView mv = pages.get(i);

            if (mv != null) {
                // Only the page at selectedTab gets the requested state and all others are
                // deactivated, so setActive(false) deactivates every page.
                mv.setActive(active && i == selectedTab);
            }
        }
    }

    public void setListener(RequirementsTabsListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean draggingEnabled) {
        if (listener != null) {
            // Dragging state is passed to the listener only; without a listener the call is
            // ignored.
            listener.setMainContainerDraggingState(draggingEnabled);
        }
    }

    public interface RequirementsTabsListener {
        void onRequirementsAction();
        void onPreOrderAction();
        void onScrolled(boolean fullyCollapsed, boolean fullyExpanded);
        void setMainContainerDraggingState(boolean draggingEnabled);
        void onDismissRequested();
        void onCommentRequested();
        void onAddPhoneRequested();
    }
}
