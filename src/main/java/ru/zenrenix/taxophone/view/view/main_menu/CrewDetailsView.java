/*
 * Holds the order-details pages in a ViewPager with a TabLayout over it and rebuilds them from the
 * work mode and from manager checks. reload releases the old pages, clears the adapter, adds pages
 * in a fixed order, records each position in the adapter's index fields and notifies the pager;
 * updateView runs it when the adapter is empty. The page listeners are stored by their setters and
 * handed over only when reload creates pages, so they must be set before it runs. Selecting a page
 * through a swipe, a tab or setSelectedPage makes only that page active via activatePage, while
 * clearSelection makes none active.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderManager;
import app.payments.PaymentManager;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order details under the crew type: a page for payment, one for the options and, in the full
 * mode, one for the pre-order time, with tabs over them. The fast mode has the payment page and
 * the options with the pre-order as tabs of one page.
 */
public class CrewDetailsView extends BaseView {

    public enum WorkMode {
        /** Payment, and options with pre-order on one page. */
        FAST,
        /** Options, payment and pre-order, each a page. */
        FULL
    }

    public interface CrewDetailsListener {
        void onTabSelected(int index);
    }

    /**
     * The pages of the details and where each sits; an index is -1 when the page is not there.
     */
    public static class DetailsPagerAdapter extends PagerAdapter {
        /**
         * The two lists run in parallel: titles.get(i) is the string resource of pages.get(i).
         */
        private final List<ActivatableMenuView> pages = new ArrayList<>();
        private final List<Integer> titles = new ArrayList<>();
        public int paymentPage = -1;
        public int requirementsPage = -1;
        public int preOrderPage = -1;

        /**
         * The indices go back to -1 as well, so a page left out by the next reload does not keep a
         * stale position.
         */
        void clear() {
            pages.clear();
            titles.clear();
            paymentPage = -1;
            requirementsPage = -1;
            preOrderPage = -1;
        }

        int add(ActivatableMenuView page, int title) {
            pages.add(page);
            titles.add(title);
            // Returns the new page's position: the first add gives 0, the second 1.
            return pages.size() - 1;
        }

        List<ActivatableMenuView> getPages() {
            return pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = pages.get(position);
            // destroyItem removes the page again, so the same view can be re-added to the
            // container later without already having a parent.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and re-create every shown page, which
            // reload needs because it replaces all page objects.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The resource id stored by add is resolved only when the tabs ask for the title.
            return pages.get(position).getResources().getString(titles.get(position));
        }
    }

    /** A pager that can be kept from being swiped. */
    private static class LockablePager extends ViewPager {
        private boolean scrollable;

        LockablePager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // While not scrollable the pager neither intercepts nor handles touches, so swipes go
            // to the pages; setCurrentItem still changes the page.
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }

    private final TabLayout tabLayout;
    private final LockablePager pager;
    private final DetailsPagerAdapter adapter = new DetailsPagerAdapter();
    private WorkMode workMode = WorkMode.FAST;
    private CrewDetailsListener listener;
    private TabPage.Listener paymentOptionsListener;
    private MenuSelectRequirementsListView.RequirementsListener requirementsListListener;
    private RequirementsTabsView.RequirementsTabsListener requirementsListener;
    private MenuSelectPreOrderView.PreOrderListener preOrderListener;

    public CrewDetailsView(Context context) {
        this(context, null);
    }

    public CrewDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new TabLayout(context);
        pager = new LockablePager(context);
        // A unique id lets the pager save and restore its instance state, which Android skips for
        // views without an id.
        pager.setId(generateViewId());
        pager.setAdapter(adapter);
        // The tabs take their titles and their count from the adapter and follow page changes both
        // ways.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page is activated before the listener runs, so the listener sees the new
                // active page.
                activatePage(position);
                if (listener != null) {
                    listener.onTabSelected(position);
                }
            }
        });
        column.addView(tabLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(CrewDetailsListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(TabPage.Listener listener) {
        paymentOptionsListener = listener;
    }

    public void setRequirementsListListener(MenuSelectRequirementsListView.RequirementsListener listener) {
        requirementsListListener = listener;
    }

    public void setRequirementsListener(RequirementsTabsView.RequirementsTabsListener listener) {
        requirementsListener = listener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener listener) {
        preOrderListener = listener;
    }

    /**
     * Takes effect with the next {@link #reload()}.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public DetailsPagerAdapter getPagerAdapter() {
        return adapter;
    }

    public void setSelectedPage(int page) {
        // Out-of-range values are ignored, e.g. an index of -1 for a page the current mode does
        // not have.
        if (page >= 0 && page < adapter.getCount()) {
            pager.setCurrentItem(page, false);
            // Called directly because the pager reports no page selection when it is already on
            // that page, as after a reset to 0.
            activatePage(page);
        }
    }

    public void setScrollable(boolean scrollable) {
        pager.scrollable = scrollable;
    }

    public void hideTabs() {
        tabLayout.setVisibility(GONE);
    }

    public void showTabs() {
        // Tabs appear only with two or more pages; a single page is shown alone.
        tabLayout.setVisibility(adapter.getCount() > 1 ? VISIBLE : GONE);
    }

    /**
     * Builds the pages again for the work mode and what the company offers.
     */
    public void reload() {
        // Pages are released while the adapter still holds them, since clear drops the references.
        releasePages();
        adapter.clear();
        Context context = getContext();
        // Both checks are read again at each reload, so a change in what the company offers shows
        // up with the next rebuild.
        boolean hasPayments = PaymentManager.getInstance().isNotSandbox();
        boolean hasRequirements = RequirementsManager.getInstance().isEnabled();
        // FULL adds requirements, payment and pre-order in that order, each only when allowed:
        // with payments and pre-order but no requirements, payment is page 0, pre-order page 1 and
        // requirementsPage stays -1.
        if (workMode == WorkMode.FULL) {
            if (hasRequirements) {
                MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(context);
                requirementsView.setListener(requirementsListListener);
                adapter.requirementsPage = adapter.add(requirementsView, R.string.requirements_views_list_title);
            }
            if (hasPayments) {
                adapter.paymentPage = adapter.add(createPaymentPage(context), R.string.finish_order_payment_options_title);
            }
            if (OrderManager.getInstance().isPreOrderEnabled()) {
                MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(context);
                preOrderView.setListener(preOrderListener);
                adapter.preOrderPage = adapter.add(preOrderView, R.string.requirements_views_pre_order_title);
            }
        } else {
            if (hasPayments) {
                adapter.paymentPage = adapter.add(createPaymentPage(context), R.string.finish_order_payment_options_title);
            }
            // In FAST the tabs page is always added: it is page 1 with payments and page 0
            // without.
            RequirementsTabsView tabsView = new RequirementsTabsView(context);
            tabsView.setListener(requirementsListener);
            adapter.requirementsPage = adapter.add(tabsView, R.string.requirements_views_list_title);
        }
        // Notified before showTabs, which decides on the new page count.
        refreshPager();
        showTabs();
    }

    public void refreshPager() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Each page reads its state again.
     */
    public void refreshState() {
        for (ActivatableMenuView page : adapter.getPages()) {
            // refreshItems re-reads each page's data, while updateView below calls refresh on each
            // page.
            page.refreshItems();
        }
    }

    @Override
    protected void updateView() {
        // The pages are built on the first update, with the listeners set so far.
        if (adapter.getCount() == 0) {
            reload();
        }
        for (ActivatableMenuView page : adapter.getPages()) {
            page.refresh();
        }
    }

    /**
     * Builds the pages again and shows the first.
     */
    public void reset() {
        reload();
        // Selecting after the rebuild activates the first page, since reload leaves every new page
        // inactive.
        setSelectedPage(0);
    }

    /**
     * No page is the current one.
     */
    public void clearSelection() {
        for (ActivatableMenuView page : adapter.getPages()) {
            page.setActive(false);
        }
    }

    /**
     * Makes the page shown the current one and shows it afresh.
     */
    public void prepareSelection() {
        // The pager's current position is kept, and only the active flags and page data are
        // brought up to date.
        activatePage(pager.getCurrentItem());
        refreshState();
    }

    /**
     * Back to the first page with no page current.
     */
    public void resetState() {
        clearSelection();
        if (adapter.getCount() > 0) {
            // Guarded because there is no first page to move to while the adapter is empty.
            pager.setCurrentItem(0, false);
        }
    }

    /**
     * Back on a later page returns to the first one.
     */
    public boolean onBackPressed() {
        // From the first page, back is left to the caller.
        if (pager.getCurrentItem() > 0) {
            setSelectedPage(0);
            return true;
        }
        return false;
    }

    @Override
    protected void onReleaseResources() {
        // Pages are released with this view, in the same way as before a rebuild.
        releasePages();
    }

    private TabPage createPaymentPage(Context context) {
        TabPage tabPage = new TabPage(context);
        // The listener is handed over when the page is created; a later setPaymentOptionsListener
        // reaches payment pages only after the next reload.
        tabPage.setListener(paymentOptionsListener);
        return tabPage;
    }

    private void activatePage(int position) {
        List<ActivatableMenuView> pages = adapter.getPages();
        for (int i = 0; i < pages.size(); i++) {
            // Exactly one page is active when position is valid; an out-of-range position leaves
            // all of them inactive.
            pages.get(i).setActive(i == position);
        }
    }

    private void releasePages() {
        for (ActivatableMenuView page : adapter.getPages()) {
            page.release();
        }
    }
}
