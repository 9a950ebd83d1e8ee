package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The first view of the main menu, over the map: where to go (when the destination may be set
 * first), the way to pick it on the map, and ordering from the pin at once.
 */
public class MenuPreScreenView extends BaseView {

    public enum DisplayType {
        /** The destination can be set from the first view. */
        CAN_USE_DESTINATION,
        /** The order starts without a destination. */
        NOT_USE_DESTINATION
    }

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface PreScreenListener {
        /** The destination row was tapped: the menu opens to set it. */
        default void onExpandRequested() {
        }

        /** The destination is to be picked on the map. */
        default void onOpenMapRequested() {
        }

        /** Order from the pin: the menu switches to the main screen. */
        default void onPreScreenSwitch() {
        }

        /** The view's height changed. */
        default void onHeightChanged(int height) {
        }
    }

    private TextView destinationView;
    private TextView mapSearchView;
    private DisplayType displayType = DisplayType.CAN_USE_DESTINATION;
    private PreScreenListener listener;

    public MenuPreScreenView(Context context) {
        super(context);
    }

    public MenuPreScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the rows; called once before the view is shown.
     */
    public void prepare() {
        Context context = getContext();
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);

        destinationView = new TextView(context);
        destinationView.setText(R.string.arrival_address_lable);
        destinationView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        destinationView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_arrival, 0, 0, 0);
        destinationView.setCompoundDrawablePadding(padding);
        destinationView.setPadding(0, padding, 0, padding);
        destinationView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onExpandRequested();
            }
        });

        mapSearchView = new TextView(context);
        mapSearchView.setText(R.string.select_address_from_map_label);
        mapSearchView.setTextColor(ContextCompat.getColor(context, R.color.accent));
        mapSearchView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_address_from_map, 0, 0, 0);
        mapSearchView.setCompoundDrawablePadding(padding);
        mapSearchView.setPadding(0, padding, 0, padding);
        mapSearchView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenMapRequested();
            }
        });

        Button orderButton = new Button(context);
        orderButton.setText(R.string.create_order_btn_text);
        orderButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPreScreenSwitch();
            }
        });

        column.addView(destinationView);
        column.addView(mapSearchView);
        column.addView(orderButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (listener != null && bottom - top != oldBottom - oldTop) {
                listener.onHeightChanged(bottom - top);
            }
        });
        updateView();
    }

    public void setListener(PreScreenListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    protected void updateView() {
        if (destinationView == null) {
            return;
        }
        int visibility = displayType == DisplayType.CAN_USE_DESTINATION ? VISIBLE : GONE;
        destinationView.setVisibility(visibility);
        mapSearchView.setVisibility(visibility);
    }
}
