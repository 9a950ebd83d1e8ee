/*
 * Shows a fixed two-line placeholder: the constructor inflates its layout into this view, finds
 * the two text lines, and passes each through AnimationUtils.toPlaceholder and tintPlaceholder
 * with the placeholder color. It keeps nothing that needs releasing, so the release hook stays
 * empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class DoubleLineViewPlaceholder extends BaseView {

    private TextView firstLine;
    private TextView secondLine;

    public DoubleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onReleaseResources() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);

        findViews();

        // Runs after findViews, since both line fields are null until the lookup fills them.
        applyPlaceholderColors();
    }

    private void findViews() {
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);

    }

    private void applyPlaceholderColors() {
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.toPlaceholder(firstLine), R.color.placeholder_color);
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.toPlaceholder(secondLine), R.color.placeholder_color);
    }
}
