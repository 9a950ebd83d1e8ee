/*
 * Pages through bundle items, with one CrewInfoFragment per item built from the item's id. The
 * fragments list tracks the pages currently attached: instantiateItem adds each fragment once and
 * destroyItem removes it. getFragments exposes that same list to callers.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;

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
        // setItems must be called before the pager asks for a count, because a null list is not
        // handled here.
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment; the list tracks fragments as they are attached and destroyed.
        return CrewInfoFragment.newInstance(items.get(position).getId());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof CrewInfoFragment && !fragments.contains(item)) {
            fragments.add((CrewInfoFragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the fragment before the base class destroys it, so the list never holds a page
        // that is gone.
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    public void clearFragments() {
        // Only drops the references and leaves the fragments themselves untouched.
        fragments.clear();
    }

    public List<CrewInfoFragment> getFragments() {
        // Returns the tracked list, so callers see pages added and removed later.
        return fragments;
    }

    public void setItems(List<BundleItem> items) {
        this.items = items;
    }
}
