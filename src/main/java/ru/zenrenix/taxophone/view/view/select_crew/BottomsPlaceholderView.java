/*
 * Inflates a placeholder layout with three button slots and tints the image and text of each slot
 * with the placeholder color. All of this happens once, in the constructor: inflate the layout,
 * look up the three slot containers, then apply the colors. updateView is empty, so the view never
 * changes after it is built.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class BottomsPlaceholderView extends BaseView {

    /**
     * The slot containers are looked up once in findButtons and are only read while the colors are
     * applied.
     */
    private ConstraintLayout firstButtonPlaceholder;
    private ConstraintLayout secondButtonPlaceholder;
    private ConstraintLayout thirdButtonPlaceholder;

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Returns null for a null slot instead of throwing, so a missing slot container does not stop
     * the remaining slots from being tinted.
     */
    @Nullable
    private ImageView findOrderButtonImage(ViewGroup btnPlaceholder) {
        if (btnPlaceholder != null) {
            return btnPlaceholder.findViewById(R.id.order_button_image);
        }
        return null;
    }

    @Nullable
    private TextView findButtonText(ViewGroup btnPlaceholder) {
        if (btnPlaceholder != null) {
            return btnPlaceholder.findViewById(R.id.button_text);
        }
        return null;
    }

    /**
     * The order is required: the slots can only be found after the layout is attached to this view
     * (attachToRoot is true), and tinting needs the slots to be found first.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_bottom_view_placeholder, this, true);
        findButtons();
        applyPlaceholderColors();
    }

    private void findButtons() {
        firstButtonPlaceholder = findViewById(R.id.btn0_placeholder);
        secondButtonPlaceholder = findViewById(R.id.btn1_placeholder);
        thirdButtonPlaceholder = findViewById(R.id.btn2_placeholder);
    }

    /**
     * Makes six calls in total, two per slot (one for the image, one for the text), all with the
     * same color resource.
     */
    private void applyPlaceholderColors() {
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getImagePlaceholder(findOrderButtonImage(firstButtonPlaceholder)), R.color.placeholder_color);
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(findButtonText(firstButtonPlaceholder)), R.color.placeholder_color);

        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getImagePlaceholder(findOrderButtonImage(secondButtonPlaceholder)), R.color.placeholder_color);
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(findButtonText(secondButtonPlaceholder)), R.color.placeholder_color);

        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getImagePlaceholder(findOrderButtonImage(thirdButtonPlaceholder)), R.color.placeholder_color);
        AnimationUtils.applyPlaceholderColor(getContext(), AnimationUtils.getTextPlaceholder(findButtonText(thirdButtonPlaceholder)), R.color.placeholder_color);
    }

    /**
     * Empty because the placeholder has no data to refresh.
     */
    @Override protected void updateView() { }
}
