/*
 * Pages the crew selection screen, with one CrewListFragment per tab. Each page's fragment is
 * created once and kept in fragmentCache by position, so getItem returns the same instance for a
 * position. This also lets the pause and resume calls reach every page built so far. The list a
 * tab shows is worked out from its position and from the featured and favourites settings, which
 * are read from AppSettings at each call. pauseFragments stops each cached fragment's adapter, and
 * resumeFragments reloads each one's crews.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.fragments.CrewListFragment;
import settings.AppSettings;

import java.util.Collection;
import java.util.HashMap;

import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

public class CrewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fixed at construction. titles must hold at least this many entries, because getPageTitle
     * indexes it directly.
     */
    private final int pageCount;
    /**
     * When the pager asks again for a position, getItem hands back the cached instance instead of
     * building a new one.
     */
    private final HashMap<Integer, CrewListFragment> fragmentCache = new HashMap<>();
    private final CrewListFragment.CrewListListener listener;
    private final String[] titles;

    public CrewPagerAdapter(FragmentManager fm, String[] titles,
                            CrewListFragment.CrewListListener listener, int pageCount) {
        // behavior flag 1: only the current fragment is resumed
        super(fm, 1);
        this.pageCount = pageCount;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        CrewListFragment fragment = fragmentCache.get(position);
        if (fragment == null) {
            fragment = CrewListFragment.newInstance(getFragmentType(position), listener);
            fragmentCache.put(position, fragment);
        }
        return fragment;
    }

    public SelectCrewPagerView.FragmentType getFragmentType(int position) {
        // Default for any position not handled below, such as 3 and up.
        SelectCrewPagerView.FragmentType fragmentType = SelectCrewPagerView.FragmentType.NEAREST;
        boolean featuresEnabled = AppSettings.getInstance().isFeaturedCrewsEnabled();
        boolean favoritesEnabled = AppSettings.getInstance().isFavouritesEnabled();
        switch (position) {
            case 0:
                fragmentType = SelectCrewPagerView.FragmentType.NEAREST;
                break;
            case 1:
                // Tab 1 shows featured crews whenever that setting is on, and otherwise favourites
                // if those are enabled. With both settings off it stays NEAREST. For example,
                // featured off and favourites on gives FAVORITE.
                if ((featuresEnabled && favoritesEnabled) || featuresEnabled) {
                    fragmentType = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (favoritesEnabled) {
                    fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
                }
                break;
            case 2:
                fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
        }
        return fragmentType;
    }

    public int getFirstFragmentCount() {
        // Returns the count of the first cached fragment found with crews, in the map's iteration
        // order. Returns 0 if nothing has been built or no fragment has crews.
        if (fragmentCache.isEmpty()) {
            return 0;
        }
        Collection<CrewListFragment> fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return 0;
        }
        int crewCount = 0;
        for (CrewListFragment fragment : fragments) {
            // Skips fragments with zero crews, so an empty list on one tab does not mask a
            // populated list on another.
            if (fragment == null || fragment.getCrewCount() == 0) {
                continue;
            }
            crewCount = fragment.getCrewCount();
            break;
        }
        return crewCount;
    }

    public void pauseFragments() {
        if (fragmentCache.isEmpty()) {
            return;
        }
        Collection<CrewListFragment> fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return;
        }
        for (CrewListFragment fragment : fragments) {
            if (fragment != null) {
                // Stops every cached fragment, including pages not currently shown.
                fragment.stopAdapter();
            }
        }
    }

    public void resumeFragments() {
        if (fragmentCache.isEmpty()) {
            return;
        }
        Collection<CrewListFragment> fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return;
        }
        for (CrewListFragment fragment : fragments) {
            if (fragment != null) {
                // Reloads every cached fragment, not only the visible one.
                fragment.reloadCrews();
            }
        }
    }
}
