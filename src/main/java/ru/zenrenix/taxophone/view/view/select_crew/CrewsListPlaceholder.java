/*
 * Inflates a fixed crew list placeholder layout at construction; it has no data to refresh, so
 * updateView is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewsListPlaceholder extends BaseView {

    public CrewsListPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_list_placeholder, this, true);
    }

    @Override protected void updateView() { }
}
