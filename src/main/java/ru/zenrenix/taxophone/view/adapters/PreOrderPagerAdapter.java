/*
 * Builds the pre-order pager's pages from three feature flags: a requirements list, a payment
 * TabPage and a pre-order view, each included only if its manager reports it enabled. Pages are
 * inserted at indices set by the base class's computePageLayout, which runs first.
 * buildSecondaryPages asks the pre-order view to re-check its switch, and instantiateItem maps
 * ViewPager positions onto the inserted pages.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.payments.PaymentManager;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.TabPage;

import app.order.OrderManager;

import requirements.RequirementsManager;

public class PreOrderPagerAdapter extends MainMenuPagerAdapter {

    public PreOrderPagerAdapter(Context context, TabPage.Listener payListener, MenuSelectRequirementsListView.RequirementsListener requirementsListListener, MenuSelectPreOrderView.PreOrderListener preorderListener) {
        if (menuItems.isEmpty()) {
            computePageLayout();

            boolean isPayEnabled = PaymentManager.getInstance().isNotSandbox();
            boolean isRequirementsEnabled = RequirementsManager.getInstance().isEnabled();
            boolean isPreOrderEnabled = OrderManager.getInstance().isPreOrderEnabled();

            // Insert order matters: List.add(index, item) throws unless the index is at most the
            // current size, so currentPageIndex and pageCount must fit the pages already added.
            if (isRequirementsEnabled) {
                MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(context);
                requirementsView.setListener(requirementsListListener);

                menuItems.add(0, requirementsView);
            }

            if (isPayEnabled) {
                TabPage tabPage = new TabPage(context);
                tabPage.setListener(payListener);

                menuItems.add(currentPageIndex, tabPage);
            }

            if (isPreOrderEnabled) {
                MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(context);
                preOrderView.setListener(preorderListener);

                menuItems.add(pageCount, preOrderView);
            }
        }
    }

    @Override
    public void buildPrimaryPages() {

    }

    @Override
    public void buildSecondaryPages() {
        if (menuItems == null || menuItems.isEmpty())
            return;

        // Only the first pre-order view found is triggered, and the loop stops there.
        for (View view : menuItems) {
            if (view instanceof MenuSelectPreOrderView) {
                MenuSelectPreOrderView preOrderView = (MenuSelectPreOrderView)view;
                preOrderView.checkSwitchDelayed();
                break;
            }
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BaseView item;

        // Positions that match none of the three indices fall back to the page at
        // currentPageIndex.
        if (position == currentPageIndex)
            item = (BaseView) menuItems.get(currentPageIndex);
        else if (position == firstPageIndex)
            item = (BaseView) menuItems.get(firstPageIndex);
        else if (position == pageCount)
            item = (BaseView) menuItems.get(pageCount);
        else
            item = (BaseView) menuItems.get(currentPageIndex);

        container.addView(item);
        return item;
    }
}
