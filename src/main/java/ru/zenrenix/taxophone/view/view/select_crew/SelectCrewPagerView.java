/*
 * Hosts the crew list tabs: a TabLayout tied to a ViewPager whose CrewPagerAdapter pages are built
 * from the current app settings. Construction inflates the layout, finds both views, creates the
 * adapter and tab titles, links the tabs to the pager, then disables long presses on the tabs and
 * recolors their ripples. The view itself acts as the adapter's CrewListListener and as the
 * pager's page-change listener, and it relays loading, selection and scroll events to an optional
 * PagerListener. Tab order depends on which optional tabs are enabled, so tab indices and adapter
 * pages must come from the same settings.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.fragments.CrewListFragment;

import settings.AppSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectCrewPagerView extends BaseView implements CrewListFragment.CrewListListener,
        ViewPager.OnPageChangeListener {

    private TabLayout tabs;
    private ViewPager pager;

    private CrewPagerAdapter adapter;

    private PagerListener listener;

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Uses the touchables present at call time, so it must run after setupWithViewPager has
     * created the tabs.
     */
    private void setLongClickListeners() {
        for (View view:
                tabs.getTouchables()) {
            view.setOnLongClickListener(SelectCrewPagerView::onTouchableLongClick);
        }
    }

    /**
     * With favourites on but most rated off, the favourite title goes into the
     * MOST_RATED_TAB_INDEX slot instead of FAVOURITE_TAB_INDEX. The array length comes from
     * getTotalPagerPagesCount, so both methods must read the same settings.
     */
    private String[] createTabTitles(int tabCount) {
        String[] titles = new String[tabCount];
        titles[OrderContentView.NEAREST_TAB_INDEX] = getContext().getString(R.string.select_crew_view_tab_nearest);

        if (AppSettings.getInstance().isMostRatedEnabled()) {
            titles[OrderContentView.MOST_RATED_TAB_INDEX] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }
        if (AppSettings.getInstance().isFavouritesEnabled()) {
            if (AppSettings.getInstance().isMostRatedEnabled()) {
                titles[OrderContentView.FAVOURITE_TAB_INDEX] = getContext().getString(R.string.select_crew_view_tab_favorite);
            } else {
                titles[OrderContentView.MOST_RATED_TAB_INDEX] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }


        return titles;
    }

    @Override
    protected void onReleaseResources() {
        releaseAdapter();
    }

    @Override
    public void onSelected() {
        if (listener != null) {
            listener.onPagerDragged();
        }
    }

    @Override
    public void onLoadFinished() {
        if (listener != null) {
            listener.setSwipeEnabled(true);
        }
    }

    /**
     * Loading a page turns pager swiping off through the listener; onLoadFinished turns it back
     * on.
     */
    @Override
    public void onLoadStart() {
        if (listener != null) {
            listener.setSwipeEnabled(false);
        }
    }

    @Override
    public void onScrollStateChanged(boolean isScrollInitiated, boolean smoothScroll) {
        if (listener != null) {
            listener.onScrolled(isScrollInitiated, smoothScroll);
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_pager_view, this, true);

        findViews();

        setupPagerAdapter();

        setLongClickListeners();

        tintTabRipples();

        // Build.VERSION_CODES.R is API 30, so over-scroll effects show only on newer releases and
        // are off on API 30 and below.
        pager.setOverScrollMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? ViewPager.OVER_SCROLL_ALWAYS
                : ViewPager.OVER_SCROLL_NEVER);
    }

    private void setupPagerAdapter() {
        int tabCount = getTotalPagerPagesCount();
        String[] titles = createTabTitles(tabCount);
        // The context must be an AppCompatActivity; any other context fails this cast during
        // construction.
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewPagerAdapter(fragmentManager, titles, this, tabCount);
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);

        pager.addOnPageChangeListener(this);
    }

    private void findViews() {
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    /**
     * Returning true reports each tab long press as handled, so no further long-click handling
     * runs.
     */
    private static boolean onTouchableLongClick(View view) {
        return true;
    }

    /**
     * Reaches each tab through the TabLayout's first child, its tab strip, and recolors only
     * backgrounds that are RippleDrawables; other backgrounds and missing children are skipped.
     */
    private void tintTabRipples() {
        int tabsCount = tabs.getTabCount();
        int color = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);
        for (int index = 0; index < tabsCount; index++) {
            View tabStrip = tabs.getChildAt(0);
            if (tabStrip instanceof ViewGroup) {
                View tabView = ((ViewGroup) tabStrip).getChildAt(index);
                if (tabView != null && tabView.getBackground() instanceof RippleDrawable) {
                    ((RippleDrawable) tabView.getBackground()).setColor(ColorStateList.valueOf(color));
                }
            }
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            adapter.pauseFragments();
        }
    }

    /**
     * Nearest is always present, so the count is 1, plus one for most rated and one for
     * favourites, giving 1 to 3 pages.
     */
    private int getTotalPagerPagesCount() {
        int tabCount = 1;
        if (AppSettings.getInstance().isMostRatedEnabled()) {
            tabCount++;
        }
        if (AppSettings.getInstance().isFavouritesEnabled()) {
            tabCount++;
        }
        return tabCount;
    }

    public void refreshPages() {
        adapter.pauseFragments();
    }

    /**
     * Passes through the adapter's getFirstFragmentCount value.
     */
    public int getItemHeight() {
        return adapter.getFirstFragmentCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing

    }

    @Override
    public void onPageSelected(int position) {
        // Pages map by FragmentType ordinal: 0 goes to nearest, 1 to most rated, 2 to favourite,
        // and any other value to nearest. Reordering the enum constants changes this mapping.
        FragmentType type = adapter.getFragmentType(position);
        if (type != null && listener != null) {
            switch (type.ordinal()) {
                default:
                case 0:
                    listener.onTabSelected(OrderContentView.NEAREST_TAB_INDEX);
                    break;
                case 1:
                    listener.onTabSelected(OrderContentView.MOST_RATED_TAB_INDEX);
                    break;
                case 2:
                    listener.onTabSelected(OrderContentView.FAVOURITE_TAB_INDEX);
                    break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing

    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    @Keep
    public enum FragmentType {
        NEAREST, FEATURED, FAVORITE
    }

    public interface PagerListener {
        void onPagerDragged();

        void onTabSelected(Integer tabIndex);

        void setSwipeEnabled(boolean enabled);

        void onScrolled(boolean isScrollInitiated, boolean smoothScroll);
    }
}
