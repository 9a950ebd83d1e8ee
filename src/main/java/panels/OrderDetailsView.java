package panels;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.sybera.SybeRaManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The special transport order being made: its start time and details, and the vehicle chosen.
 */
public class OrderDetailsView extends BaseView {

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface OrderDetailsListener {
        /** Back was pressed on the details. */
        default void onDetailsBack() {
        }

        /** The work time was confirmed and the transport can be ordered. */
        default void onTransportConfirmed() {
        }
    }

    private final TextView timeView;
    private final TextView detailsView;
    private OrderDetailsListener listener;

    public OrderDetailsView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        column.setPadding(padding, padding, padding, padding);
        timeView = new TextView(context);
        timeView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        detailsView = new TextView(context);
        detailsView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        column.addView(timeView);
        column.addView(detailsView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(OrderDetailsListener listener) {
        this.listener = listener;
    }

    public void update() {
        refresh();
    }

    @Override
    protected void updateView() {
        SybeRa order = SybeRaManager.getInstance().getSybeRa();
        timeView.setText(order != null ? order.getStartTime() : null);
        detailsView.setText(order != null ? order.getDetails() : null);
    }

    /**
     * Confirms the work time the order now has.
     */
    public void confirmWorkTime() {
        if (listener != null) {
            listener.onTransportConfirmed();
        }
    }

    /**
     * The chosen vehicle becomes the order's active one.
     */
    public void onTransportConfirmed() {
        BundleItem option = SybeRaManager.getInstance().getSelectedOption();
        if (option != null) {
            SybeRaManager.getInstance().setActiveItem(option);
        }
        refresh();
    }

    public boolean onBackPressed() {
        if (!isShown()) {
            return false;
        }
        if (listener != null) {
            listener.onDetailsBack();
        }
        return true;
    }
}
