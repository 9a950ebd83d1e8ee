/*
 * Shows one CrewGroupDetailFragment per crew type in a pager. Fragments are kept in a list and
 * matched to a crew type by key, so getItem reuses an existing fragment for the same type.
 * instantiateItem also records fragments that the FragmentManager restored on its own and gives
 * each one the current scroll listener. setCrewTypes and setListener only store values and do not
 * notify the pager.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.fragments.CrewGroupDetailFragment;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView.CrewSelectionListener;

public class CrewTypePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Null until setCrewTypes is called, and getCount reports zero pages until then.
     */
    private List<CrewType> crewTypes;
    private final List<CrewGroupDetailFragment> fragments = new ArrayList<>();
    private CrewSelectionListener listener;

    public CrewTypePagerAdapter(FragmentManager fm) {
        // behavior flag 1: only the current fragment is resumed
        super(fm, 1);
    }

    /**
     * Matches on equal getKey() values, so a new CrewType object with the same key finds the old
     * fragment. Returns null for a null type or when nothing matches.
     */
    private CrewGroupDetailFragment findFragment(CrewType crewType) {
        if (crewType == null) {
            return null;
        }

        for (CrewGroupDetailFragment fragment : fragments) {
            if (fragment != null && fragment.getCrewType() != null) {
                if (fragment.getCrewType().getKey().equals(crewType.getKey())) {
                    return fragment;
                }
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        CrewType crewType = crewTypes.get(position);

        CrewGroupDetailFragment fragment = findFragment(crewType);
        if (fragment != null) {
            return fragment;
        }

        CrewGroupDetailFragment newFragment = CrewGroupDetailFragment.newInstance(crewType);
        // The listener is attached when a page is created or restored, so setListener has to be
        // called before the pages are first built.
        newFragment.setScrollListener(listener);
        fragments.add(newFragment);

        return newFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class either returns a fragment it already holds or restored, or calls getItem.
        // In both cases the listener is set again, so a restored fragment gets it too.
        Object item = super.instantiateItem(container, position);
        if (item instanceof CrewGroupDetailFragment) {
            CrewGroupDetailFragment fragment = (CrewGroupDetailFragment) item;
            fragment.setScrollListener(listener);
            // Avoids a duplicate entry when getItem has already added this fragment.
            if (!fragments.contains(fragment)) {
                fragments.add(fragment);
            }
        }
        return item;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        // Existing fragments stay in the list and are found again by key if a new list holds the
        // same types.
        this.crewTypes = crewTypes;
    }

    public void setListener(CrewSelectionListener listener) {
        this.listener = listener;
    }
}
