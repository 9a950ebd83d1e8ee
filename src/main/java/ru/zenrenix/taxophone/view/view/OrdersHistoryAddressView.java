/*
 * Lists route points as inflated rows in a vertical container owned by the view. Callers set a
 * display type and a data source, then call updateView. updateView clears the container and reads
 * updatedOrder in STATUS mode and ordersHistoryItem in the other two modes. The display type also
 * decides per row whether the subtitle shows and whether the title is cut to one line.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import address.Address;
import address.Address2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The route of an order, one row per point: the departure, the stops and the arrival. It shows a
 * history item or, on the order status screen, the order being edited.
 */
public class OrdersHistoryAddressView extends BaseView {

    public enum DisplayType {
        /** A row of the history list: titles only, one line each, no stops. */
        LIST,
        /** The history detail: every point with its subtitle. */
        DETAIL,
        /** The active order: every point of the order being edited. */
        STATUS
    }

    /**
     * Created in the constructor; all rows go here, and updateView empties it.
     */
    private final LinearLayout container;
    /**
     * LIST is the default, so a view with no type set shows compact history rows.
     */
    private DisplayType displayType = DisplayType.LIST;
    /**
     * Each mode reads only one of these two fields, so data set for the other mode has no effect
     * on screen.
     */
    private OrdersHistoryItem ordersHistoryItem;
    private CreatedOrder updatedOrder;

    public OrdersHistoryAddressView(Context context) {
        // Delegating keeps the container built in one place for both constructors.
        this(context, null);
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * These setters only store their values; nothing changes on screen until updateView runs.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
    }

    public void setUpdatedOrder(CreatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    @Override
    public void updateView() {
        container.removeAllViews();
        if (displayType == DisplayType.STATUS) {
            showOrder();
        } else {
            showHistoryItem();
        }
    }

    private void showHistoryItem() {
        // With no history item set, the view stays empty.
        if (ordersHistoryItem == null) {
            return;
        }
        Address departure = ordersHistoryItem.getDepartureAddress();
        if (departure != null) {
            addRow(R.drawable.ic_departure, departure.getTitle(), departure.getSubtitle());
        }
        List<Address> stops = ordersHistoryItem.getStopsAddress();
        // Stops appear only in DETAIL; LIST skips them, and a null list adds no rows.
        if (displayType == DisplayType.DETAIL && stops != null) {
            for (Address stop : stops) {
                addRow(R.drawable.ic_stop, stop.getTitle(), stop.getSubtitle());
            }
        }
        Address arrival = ordersHistoryItem.getArrivalAddress();
        if (arrival != null) {
            addRow(R.drawable.ic_arrival, arrival.getTitle(), arrival.getSubtitle());
        }
    }

    private void showOrder() {
        if (updatedOrder == null) {
            return;
        }
        // The loop asks for indexes -1 through count - 1, so count + 1 points in all.
        int count = updatedOrder.getAddressCount();
        // The departure stands at index -1, before the stops and the arrival.
        for (int i = -1; i < count; i++) {
            Address2 address = updatedOrder.getAddressAt(i);
            // A missing point adds no row, but the icons of the other points do not shift, because
            // they depend only on the index.
            if (address == null) {
                continue;
            }
            // With count 2: index -1 gets the departure icon, 0 a stop and 1 the arrival. With
            // count 0, only the departure lookup runs.
            int icon = i < 0 ? R.drawable.ic_departure : i == count - 1 ? R.drawable.ic_arrival : R.drawable.ic_stop;
            addRow(icon, address.getTitle(), address.getSubtitle());
        }
    }

    private void addRow(int iconRes, String title, String subtitle) {
        // Inflating against the container without attaching gives the row the container's layout
        // params; the row is added at the end of the method.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.layout_orders_history_address_item, container, false);
        ((ImageView) row.findViewById(R.id.address_item_icon)).setImageResource(iconRes);
        TextView titleView = row.findViewById(R.id.address_item_title);
        TextView subtitleView = row.findViewById(R.id.address_item_subtitle);
        titleView.setText(title);
        // The subtitle shows only outside LIST and only when it is non-empty. Otherwise it is
        // GONE, so it takes no space.
        boolean showSubtitle = displayType != DisplayType.LIST && !TextUtils.isEmpty(subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(showSubtitle ? VISIBLE : GONE);
        // LIST cuts the title to one line. Rows are new on each update, so the other modes keep
        // the layout's own line setting.
        if (displayType == DisplayType.LIST) {
            titleView.setMaxLines(1);
        }
        container.addView(row);
    }
}
