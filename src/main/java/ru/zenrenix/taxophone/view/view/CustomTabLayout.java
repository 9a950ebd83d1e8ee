/*
 * Holds tab titles, the selected index and a listener, and rebuilds its children from them on each
 * updateTabs call. Setting titles or the index changes only the stored state until updateTabs
 * runs. A tap on an unselected tab stores its index, rebuilds the row and then notifies the
 * listener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * A row of rounded tabs of equal width, one of them selected. Titles and the selection are
 * stored; {@link #updateTabs()} puts them on screen.
 */
public class CustomTabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int selectedTabIndex);
    }

    /**
     * Starts empty, so updateTabs called before any titles are set builds no tabs.
     */
    private String[] tabTitles = new String[0];
    /**
     * Defaults to 0, so the first tab is selected. An index outside the titles' range matches no
     * tab, and then no tab is drawn as selected.
     */
    private int selectedTabIndex;
    private OnTabSelectedListener listener;

    public CustomTabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabTitles(String[] tabTitles) {
        this.tabTitles = tabTitles;
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    /**
     * Selects without notifying the listener.
     */
    public void setSelectedTabIndex(int selectedTabIndex) {
        this.selectedTabIndex = selectedTabIndex;
    }

    public void updateTabs() {
        // Clearing first makes each call a full rebuild; without it every call would append
        // another set of tabs.
        removeAllViews();
        int margin = getResources().getDimensionPixelSize(R.dimen.smallest_margin);
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
        for (int i = 0; i < tabTitles.length; i++) {
            // A final copy of the loop index, so each click lambda keeps its own tab number.
            final int index = i;
            boolean selected = i == selectedTabIndex;
            TextView tab = new TextView(getContext());
            tab.setText(tabTitles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setBackgroundResource(selected ? R.drawable.chip_selected_background : R.drawable.chip_unselected_background);
            tab.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.primary_text_color));
            tab.setOnClickListener(v -> onTabClick(index));
            // A width of 0 with weight 1 makes the tabs share the row equally; for example, three
            // tabs each get a third of the width left after the margins.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(margin, margin, margin, margin);
            addView(tab, params);
        }
    }

    private void onTabClick(int index) {
        // A tap on the tab that is already selected neither rebuilds the row nor calls the
        // listener.
        if (index == selectedTabIndex) {
            return;
        }
        selectedTabIndex = index;
        // Both the rebuild and the stored index come before the callback, so the listener already
        // sees the new look and the new value from getSelectedTabIndex.
        updateTabs();
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }
}
