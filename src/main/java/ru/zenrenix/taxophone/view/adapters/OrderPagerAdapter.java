/*
 * Pages through the crews available for an order, with one AvailableCrewFragment per crew, each
 * built with the shared CrewPageHandler. Created fragments are recorded by crew id, so
 * destroyFragments can call notifyCallback on each of them. clearFragments does that and then
 * forgets them.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.fragments.AvailableCrewFragment;
import handlers.CrewPageHandler;
import crews.Crew;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class OrderPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by crew id rather than page position, so a later fragment for the same crew replaces
     * the earlier entry.
     */
    private final HashMap<Integer, AvailableCrewFragment> fragments = new HashMap<>();
    private List<Crew> items;
    private final CrewPageHandler fragmentFactory;

    public OrderPagerAdapter(FragmentManager fm, CrewPageHandler fragmentFactory) {
        // behavior flag 1: only the current fragment is resumed
        super(fm, 1);
        this.fragmentFactory = fragmentFactory;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a fresh fragment on every call and reuses nothing.
        Crew crew = items.get(position);

        AvailableCrewFragment availableCrewFragment = AvailableCrewFragment.newInstance(crew, fragmentFactory);

        fragments.put(crew.getId(), availableCrewFragment);

        return availableCrewFragment;
    }

    public void clearFragments() {
        // Callbacks run before the map is cleared, so every recorded fragment is notified first.
        destroyFragments();
        fragments.clear();
    }

    public void destroyFragments() {
        if (fragments.isEmpty()) {
            return;
        }
        Collection<AvailableCrewFragment> fragments = this.fragments.values();
        if (fragments.isEmpty()) {
            return;
        }
        for (AvailableCrewFragment fragment : fragments) {
            if (fragment != null) {
                fragment.notifyCallback();
            }
        }
    }

    public void setItems(List<Crew> items) {
        // Stores the list only and does not notify the pager.
        this.items = items;
    }
}
