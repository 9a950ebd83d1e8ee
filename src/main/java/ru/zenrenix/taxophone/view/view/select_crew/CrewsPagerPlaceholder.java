/*
 * Inflates a fixed crew pager placeholder layout at construction; it has no data to refresh, so
 * updateView is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewsPagerPlaceholder extends BaseView {

    public CrewsPagerPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_pager_placeholder, this, true);
    }

    @Override protected void updateView() { }
}
