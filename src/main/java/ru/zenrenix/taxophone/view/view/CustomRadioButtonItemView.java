/*
 * Radio-button row with a title and a state icon. setChecked only stores the state, and updateView
 * then draws it. Checked draws fully opaque with the active icon; unchecked draws at 40% opacity
 * with the empty inactive icon. A click only calls the listener and never changes the checked
 * state, which changes only through setChecked.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CustomRadioButtonItemView extends BaseView {

    public interface RadioButtonListener {
        void onClick();
    }

    private boolean checked;
    private RadioButtonListener listener;

    private TextView titleView;
    private ImageView iconView;


    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_radio_button_item_view, this, true);
        titleView = v.findViewById(R.id.custom_radio_button_title);
        iconView = v.findViewById(R.id.custom_radio_button_icon);

        setupClick();
    }

    @Override
    public void updateView() {
        final Drawable iconDrawable;

        if (checked) {
            setAlpha(1.0f);
            iconDrawable = BitmapUtils.q(R.drawable.icon_radio_button_active);
        } else {
            // The 0.4 alpha fades the whole row, title included, not just the icon.
            setAlpha(0.4f);
            iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
        }

        iconView.setImageDrawable(iconDrawable);
    }

    private void onClicked(View v) {
        if (null != listener) listener.onClick();
    }

    private void setupClick() {
        setOnClickListener(this::onClicked);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setListener(RadioButtonListener listener) {
        this.listener = listener;
    }
}
