/*
 * Builds the main menu pager's views once: an optional payment TabPage and a RequirementsTabsView,
 * which are then handed to the ViewPager by position. The primary and secondary build hooks only
 * switch the requirements view between its first tab and its pre-order tab. Layout indices such as
 * firstPageIndex come from the base class's computePageLayout, which runs before any view is
 * inserted.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.payments.PaymentManager;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.RequirementsTabsView;
import ru.zenrenix.taxophone.view.view.main_menu.TabPage;

public class MainPagerAdapter extends MainMenuPagerAdapter {

    public MainPagerAdapter(Context context, TabPage.Listener payListener, RequirementsTabsView.RequirementsTabsListener requirementsTabsListener) {
        // Pages are added only while menuItems is still empty, so a constructor call over an
        // already-filled list adds nothing.
        if (menuItems.isEmpty()) {
            computePageLayout();

            if (PaymentManager.getInstance().isNotSandbox()) {
                TabPage tabPage = new TabPage(context);
                tabPage.setListener(payListener);

                // Inserted before the requirements view, so firstPageIndex is applied to a list
                // that already holds the payment page.
                menuItems.add(0, tabPage);
            }

            RequirementsTabsView requirementsTabsView = new RequirementsTabsView(context);
            requirementsTabsView.setListener(requirementsTabsListener);
            menuItems.add(firstPageIndex, requirementsTabsView);
        }
    }

    @Override
    public void buildPrimaryPages() {
        if (menuItems.isEmpty())
            return;

        // The requirements view sits at index 1 when the payment page precedes it, or at 0 when it
        // is the only page; any other arrangement is left untouched.
        if (menuItems.size() == 2 && (menuItems.get(1) instanceof RequirementsTabsView)) {
            RequirementsTabsView tabsView = (RequirementsTabsView)menuItems.get(1);
            tabsView.selectFirstTab();
        } else if (menuItems.size() == 1 && (menuItems.get(0) instanceof RequirementsTabsView)) {
            RequirementsTabsView tabsView = (RequirementsTabsView)menuItems.get(0);
            tabsView.selectFirstTab();
        }
    }

    @Override
    public void buildSecondaryPages() {
        if (menuItems.isEmpty())
            return;

        if (menuItems.size() == 2 && (menuItems.get(1) instanceof RequirementsTabsView)) {
            RequirementsTabsView tabsView = (RequirementsTabsView)menuItems.get(1);
            tabsView.selectPreOrderTab();
        } else if (menuItems.size() == 1 && (menuItems.get(0) instanceof RequirementsTabsView)) {
            RequirementsTabsView tabsView = (RequirementsTabsView)menuItems.get(0);
            tabsView.selectPreOrderTab();
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BaseView item;

        // Any position other than the current or first page uses the page at that position.
        if (position == currentPageIndex)
            item = (BaseView) menuItems.get(currentPageIndex);
        else if (position == firstPageIndex)
            item = (BaseView) menuItems.get(firstPageIndex);
        else
            item = (BaseView) menuItems.get(position);

        // The view itself is returned as the page key.
        container.addView(item);
        return item;
    }
}
