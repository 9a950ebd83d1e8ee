/*
 * Shows crews as swipeable pages and tracks which crew is selected. setItems replaces the
 * adapter's pages, keeps the previous selection when one exists, and moves the pager to it. Page
 * swipes made while the view is visible update the selected crew and position and notify an
 * optional SwipePagerListener. selectedItem and selectedPosition are shared by these paths and can
 * also be set from outside through setSelectedItem.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import handlers.CrewPageHandler;

import crews.Crew;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.OrderPagerAdapter;
import ru.zenrenix.taxophone.view.view.ClickableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectCrewSwipePagerView extends BaseView implements ViewPager.OnPageChangeListener {

    private ClickableViewPager crewsPager;

    private OrderPagerAdapter adapter;
    private SwipePagerListener listener;

    private int selectedPosition;

    private List<Crew> crews;
    private Crew selectedItem;
    /**
     * Only stored and returned by this view; nothing here measures or applies it.
     */
    private int originalHeight;

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);

        findViews();
        setupAdapter();
    }

    @Override
    protected void onReleaseResources() {

    }

    private void setupAdapter() {
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new OrderPagerAdapter(fragmentManager, new CrewPageHandler());
        crewsPager.setAdapter(adapter);
        crewsPager.addOnPageChangeListener(this);
    }

    private void findViews() {
        crewsPager = findViewById(R.id.crews_pager);
        crewsPager.setOverScrollMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? ViewPager.OVER_SCROLL_ALWAYS
                : ViewPager.OVER_SCROLL_NEVER);
    }

    /**
     * Moves to the first index whose crew equals the given one, skipping null entries. With no
     * match, an empty list or a null crew, the page and position stay as they were.
     */
    private void setSelectedPosition(Crew selectedCrew) {
        if (crews == null || crews.isEmpty() || selectedCrew == null) {
            return;
        }

        int crewsSize = crews.size();
        for (int i = 0; i < crewsSize; i++) {
            Crew crew = crews.get(i);
            if (crew != null && crew.equals(selectedCrew)) {
                crewsPager.setCurrentItem(i);
                selectedPosition = i;
                return;
            }
        }
    }

    public void refreshAdapter() {
        adapter.destroyFragments();
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public Crew getSelectedItem() {
        return selectedItem;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setItems(List<Crew> items) {
        crews = items;
        // The first crew becomes the selection only when none is set yet, so an existing selection
        // survives list updates.
        if (selectedItem == null && crews != null && !crews.isEmpty()) {
            selectedItem = crews.get(0);
        }

        if (adapter != null) {
            adapter.clearFragments();
            adapter.setItems(items);
            // Setting the same adapter again makes the pager rebuild its pages from the new items.
            crewsPager.setAdapter(adapter);

            adapter.notifyDataSetChanged();

            if (crews != null) {
                // Clamps the old position to the new list: position 4 with 3 crews becomes 2, and
                // an empty list gives -1.
                selectedPosition = Math.min(selectedPosition, crews.size() - 1);
                crewsPager.setCurrentItem(selectedPosition);
                // Moves to the kept selection's page when it is in the new list.
                setSelectedPosition(selectedItem);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes while the view is not visible leave selectedItem, selectedPosition and the
        // listener untouched.
        if (getVisibility() == View.VISIBLE) {
            if (crews != null && !crews.isEmpty()) {
                selectedItem = crews.get(position);
            }

            if (listener != null) {
                // The listener runs before selectedPosition is updated, so it sees the new
                // selectedItem but the old position.
                listener.onCrewSelected();
            }

            selectedPosition = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setListener(SwipePagerListener listener) {
        this.listener = listener;
    }

    public void setSelectedItem(Crew selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    public void setOnViewPagerClickListener(ClickableViewPager.OnViewPagerClickListener listener) {
        crewsPager.setOnViewPagerClickListener(listener);
    }

    public interface SwipePagerListener {
        void onCrewSelected();
    }
}
