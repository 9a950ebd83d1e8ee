/*
 * Shows a fixed row of three placeholder tabs: the constructor inflates its layout into this view,
 * finds the three text views and passes each through AnimationUtils.toPlaceholder and
 * tintPlaceholder with the placeholder color. Nothing is held that needs releasing, so the release
 * hook is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class TabViewPlaceholder extends BaseView {

    private TextView tab0;
    private TextView tab1;
    private TextView tab2;

    public TabViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onReleaseResources() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);

        findTabs();

        // Runs after findTabs, since the three fields stay null until then.
        applyPlaceholderColors();
    }

    private void findTabs() {
        // Fields tab0 to tab2 map to ids tab00, tab01 and tab02 in order.
        tab0 = findViewById(R.id.tab00);
        tab1 = findViewById(R.id.tab01);
        tab2 = findViewById(R.id.tab02);
    }

    private void applyPlaceholderColors() {
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.toPlaceholder(tab0), R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.toPlaceholder(tab1), R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.toPlaceholder(tab2), R.color.placeholder_color);
    }
}
