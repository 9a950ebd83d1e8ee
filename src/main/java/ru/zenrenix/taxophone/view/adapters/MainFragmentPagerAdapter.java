/*
 * Pages one ImageFragment per image page from ImageRepository, created by position. The page count
 * is read once in the constructor, so pages added to the repository afterwards are not shown by
 * this adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import images.ImageRepository;

import app.fragments.ImageFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.pageCount = ImageRepository.getInstance().getPages().size();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(position);
    }
}
