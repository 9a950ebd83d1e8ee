package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.LinearLayout;

import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The bottom panel for choosing a crew: its button takes the crew picked on the map or in the
 * list.
 */
public class BottomMenuView extends BaseView {

    public interface BottomMenuListener {
        /** A crew was picked and is to be ordered. */
        void onCrewSelectRequested();
    }

    private final FooterButtonView confirmButton;
    private BottomMenuListener listener;

    public BottomMenuView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        confirmButton = new FooterButtonView(context);
        confirmButton.setText(R.string.button_next);
        confirmButton.setClickListener(v -> confirmCrew());
        column.addView(confirmButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(BottomMenuListener listener) {
        this.listener = listener;
    }

    @Override
    protected void updateView() {
        confirmButton.setEnabled(OrderManager.getInstance().hasSelectedCrew());
    }

    /**
     * Goes on with the crew picked; without one nothing happens.
     */
    public void confirmCrew() {
        if (OrderManager.getInstance().hasSelectedCrew() && listener != null) {
            listener.onCrewSelectRequested();
        }
    }
}
