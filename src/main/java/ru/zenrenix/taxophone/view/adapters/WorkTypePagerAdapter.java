package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.fragments.CrewInfoFragment;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;

public class WorkTypePagerAdapter extends FragmentStatePagerAdapter {
    private List<BundleItem> items;
    private final List<CrewInfoFragment> fragments = new ArrayList<>();

    public WorkTypePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Every call builds a new fragment and appends it, so the list grows with each call until
        // clearFragments empties it.
        CrewInfoFragment fragment = CrewInfoFragment.newInstance(items.get(position).getId());
        fragments.add(fragment);
        return fragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<CrewInfoFragment> getFragments() {
        return fragments;
    }

    /**
     * This does not refresh the pager, so the caller has to notify it of the change.
     */
    public void setItems(List<BundleItem> items) {
        this.items = items;
    }
}
