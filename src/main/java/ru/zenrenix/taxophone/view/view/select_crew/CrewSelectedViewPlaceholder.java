/*
 * Inflates a fixed placeholder layout into itself at construction; updateView is empty, so its
 * content never changes, and ComboCrewInfoView only toggles its visibility.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewSelectedViewPlaceholder extends BaseView {

    public CrewSelectedViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_state_crew_selected_view_placeholder, this, true);
    }

    @Override protected void updateView() { }
}
