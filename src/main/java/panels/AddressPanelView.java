package panels;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import address.Address2;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The route of the order in two rows, pickup and destination; a tap on a row picks that address.
 */
public class AddressPanelView extends BaseView {

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface AddressPanelListener {
        /** The pickup row was tapped. */
        default void onDepartureSelected() {
        }

        /** The destination row was tapped. */
        default void onAddressSelected() {
        }

        /** The route was cleared with back. */
        default void onAddressesReset() {
        }
    }

    private final TextView departureView;
    private final TextView arrivalView;
    private AddressPanelListener listener;

    public AddressPanelView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        departureView = createRow(context, R.drawable.ic_departure);
        arrivalView = createRow(context, R.drawable.ic_arrival);
        departureView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDepartureSelected();
            }
        });
        arrivalView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAddressSelected();
            }
        });
        column.addView(departureView);
        column.addView(arrivalView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(AddressPanelListener listener) {
        this.listener = listener;
    }

    /**
     * The route may have changed with the vehicles offered for it.
     */
    public void refreshTransports() {
        refresh();
    }

    @Override
    protected void updateView() {
        Address2 departure = OrderManager.getInstance().getDepartureAddress();
        Address2 arrival = OrderManager.getInstance().getArrivalAddress();
        showAddress(departureView, departure, R.string.departure_address_lable);
        showAddress(arrivalView, arrival, R.string.arrival_address_lable);
    }

    /**
     * Back while the panel is shown clears the route.
     */
    public boolean onBackPressed() {
        if (!isShown()) {
            return false;
        }
        if (listener != null) {
            listener.onAddressesReset();
        }
        return true;
    }

    private void showAddress(TextView row, Address2 address, int hintRes) {
        boolean empty = address == null || address.isEmpty();
        row.setText(empty ? getResources().getString(hintRes) : address.getTitle());
        row.setTextColor(ContextCompat.getColor(getContext(), empty ? R.color.secondary_text_color : R.color.primary_text_color));
    }

    private static TextView createRow(Context context, int iconRes) {
        TextView row = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.normal_margin);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        row.setCompoundDrawablePadding(padding);
        return row;
    }
}
