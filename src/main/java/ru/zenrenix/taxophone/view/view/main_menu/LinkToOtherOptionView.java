/*
 * Inflates a single row with a title, an optional subtitle, an icon and a trailing arrow directly
 * into this view. Content is set only through the setters, and callers attach click handling to
 * getClickable and toggle it with setClickableState.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class LinkToOtherOptionView extends BaseView {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView arrowView;
    private ImageView iconView;
    private View clickableView;

    public LinkToOtherOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_link_to_other_option_view_view, this, true);

        findViews();

        setArrowIcon();
    }

    private void findViews() {
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    private void setArrowIcon() {
        arrowView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));
    }

    @Override
    protected void updateView() {

    }

    public View getClickable() {
        return clickableView;
    }

    /**
     * Disabling turns off both enabled and clickable on the touch target, dims the whole row to
     * 45% opacity and hides the arrow while keeping its space.
     */
    public void setClickableState(final boolean isActive) {
        clickableView.setEnabled(isActive);
        clickableView.setClickable(isActive);
        if (isActive) {
            setAlpha(1f);
            arrowView.setVisibility(VISIBLE);
        } else {
            setAlpha(0.45f);
            arrowView.setVisibility(INVISIBLE);
        }
    }

    public void setIcon(final Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * An empty or null subtitle is removed from the layout with GONE, so the title row closes up.
     */
    public void setSubtitle(final String subtitle) {
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        subtitleView.setText(subtitle);
    }

    /**
     * Takes a string resource id; the String overload sets literal text.
     */
    public void setTitle(final int title) {
        titleView.setText(title);
    }

    public void setTitle(final String title) {
        titleView.setText(title);
    }
}
