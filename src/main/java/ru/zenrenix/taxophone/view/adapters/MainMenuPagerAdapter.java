/*
 * Base pager adapter that shows one view per entry of menuItems and tracks which page is current.
 * Subclasses fill menuItems through buildPrimaryPages and buildSecondaryPages. computePageLayout
 * sets firstPageIndex, currentPageIndex and pageCount from payment, requirements and order state.
 * The activate, resume and refresh methods act on the page at currentPageIndex when it is a
 * TabPage.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.payments.PaymentManager;

import app.order.OrderManager;

import requirements.RequirementsManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.ActivatableMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.TabPage;

public abstract class MainMenuPagerAdapter extends PagerAdapter {
    /**
     * Set by computePageLayout to 0 or 1.
     */
    public int firstPageIndex;
    public int currentPageIndex;
    public int pageCount;

    protected List<ActivatableMenuView> menuItems = new ArrayList<>();

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object for each position is the page view itself, which is what isViewFromObject
        // compares against.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (menuItems != null) {
            return menuItems.size();
        }

        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public abstract void buildPrimaryPages();
    public abstract void buildSecondaryPages();

    /**
     * Either branch gives one page each for corporation balance and requirements, so 0 to 2 pages.
     * Only the indexes differ. In an extended order, firstPageIndex is 0 and currentPageIndex is 1
     * when both pages exist. Otherwise firstPageIndex is 1 when a balance exists and
     * currentPageIndex is 0. The local pageCount shadows the field until the last line.
     */
    void computePageLayout() {
        final boolean hasCorporationBalance = PaymentManager.getInstance().isNotSandbox();
        final boolean hasRequirements = RequirementsManager.getInstance().isEnabled();
        final boolean hasOrderPages = OrderManager.getInstance().isExtendedOrder();
        // The starting value 2 is overwritten on every path below.
        int pageCount = 2;

        if (hasOrderPages) {
            firstPageIndex = 0;
            currentPageIndex = hasRequirements && hasCorporationBalance ? 1 : 0;

            if (hasCorporationBalance) {
                if (hasRequirements) {
                    pageCount = 2;
                } else {
                    pageCount = 1;
                }
            } else {
                if (hasRequirements) {
                    pageCount = 1;
                } else {
                    pageCount = 0;
                }
            }
        } else {
            firstPageIndex = hasCorporationBalance ? 1 : 0;
            currentPageIndex = 0;

            if (hasCorporationBalance) {
                if (hasRequirements) {
                    pageCount = 2;
                } else {
                    pageCount = 1;
                }
            } else {
                if (hasRequirements) {
                    pageCount = 1;
                } else {
                    pageCount = 0;
                }
            }
        }

        this.pageCount = pageCount;
    }

    public void activateCurrentPage() {
        if (menuItems != null && !menuItems.isEmpty()) {
            // Checks only that the list is non-empty, so currentPageIndex must be below its size
            // here.
            BaseView view = menuItems.get(currentPageIndex);

            if (view instanceof TabPage) {
                TabPage page = (TabPage) view;
                page.activatePage();
            }
        }
    }

    public void resumeCurrentPage() {
        if (menuItems != null && !menuItems.isEmpty()) {

            // Refreshes only under the same isNotSandbox condition that computePageLayout treats
            // as having a corporation balance.
            if (PaymentManager.getInstance().isNotSandbox()) {
                BaseView view = menuItems.get(currentPageIndex);

                if (view instanceof TabPage) {
                    TabPage page = (TabPage) view;
                    page.refreshPage();
                }
            }
        }
    }

    public void refreshCurrentPageIfExists() {
        // The size check lets this run before the pages are built, or when currentPageIndex points
        // past the end of the list.
        if (menuItems != null && menuItems.size() > currentPageIndex) {
            BaseView view = menuItems.get(currentPageIndex);

            if (view instanceof TabPage) {
                TabPage page = (TabPage) view;
                page.refreshPage();
            }
        }
    }

    public List<ActivatableMenuView> getMenuItems() {
        return menuItems;
    }

    public void updateAllPages() {
        if (menuItems != null && !menuItems.isEmpty()) {
            // Null entries are skipped; every other page refreshes its items, not only the current
            // one.
            for (ActivatableMenuView item : menuItems) {
                if (item != null) {
                    item.refreshItems();
                }
            }
        }
    }
}
