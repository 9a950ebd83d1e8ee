/*
 * Lists past orders, building each row in code as an OrdersHistoryAddressView that fills the width
 * and wraps its height. setOrders only stores the list. onBindViewHolder hands the item at a valid
 * position to the holder. The holder loads it into the view in list mode, redraws it and passes
 * the view to the base adapter's setupItemView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import java.util.List;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAdapter extends BaseRecyclerAdapter<OrdersHistoryAdapter.OrdersHistoryViewHolder> {

    private List<OrdersHistoryItem> orders;

    public List<OrdersHistoryItem> getOrders() {
        return orders;
    }

    @Override
    public OrdersHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        OrdersHistoryAddressView view = new OrdersHistoryAddressView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new OrdersHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrdersHistoryViewHolder holder, int position) {
        // Positions outside the list are skipped. A null list never reaches here, because
        // getItemCount then reports zero rows.
        if (position >= 0 && position < orders.size()) {
            holder.bind(orders.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    public void setOrders(List<OrdersHistoryItem> orders) {
        this.orders = orders;
    }

    class OrdersHistoryViewHolder extends RecyclerView.ViewHolder {

        private final OrdersHistoryAddressView addressView;

        OrdersHistoryViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always passes an OrdersHistoryAddressView.
            addressView = (OrdersHistoryAddressView) itemView;
        }

        void bind(OrdersHistoryItem orderAddress, int position) {
            // A null item leaves the recycled row showing its previous order.
            if (orderAddress != null) {
                addressView.setOrdersHistoryItem(orderAddress);
                // Item and display type are both set before updateView, so the redraw uses both.
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
                addressView.updateView();
                setupItemView(addressView, position);
            }
        }
    }
}
