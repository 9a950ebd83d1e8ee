/*
 * Shows a fixed one-line placeholder: the constructor inflates its layout into this view, finds
 * the single text line and passes it through AnimationUtils.toPlaceholder and tintPlaceholder with
 * the placeholder color. Nothing needs releasing, so the release hook is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SingleLineViewPlaceholder extends BaseView {

    private TextView line;

    public SingleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onReleaseResources() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);

        findLine();

        // Must follow findLine, which fills the field this reads.
        applyPlaceholderColor();
    }

    private void findLine() {
        line = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColor() {
        AnimationUtils.tintPlaceholder(getContext(), AnimationUtils.toPlaceholder(line), R.color.placeholder_color);
    }


}
