/*
 * Builds a titled list dialog with five options for one history order and forwards the tapped
 * index to a listener set beforehand. setOrder and setListener supply the order and the receiver
 * before the dialog is shown.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.fragments.OrderHistoryDetailFragment;

import gj.BaseDialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The "more" menu of a history order. Each item hands the order to the same listener as the
 * detail screen's buttons.
 */
public class OrderOptionsDialog extends BaseDialogFragment {
    private OrdersHistoryItem order;
    private OrderHistoryDetailFragment.OrderActionListener listener;

    public void setOrder(OrdersHistoryItem order) {
        this.order = order;
    }

    public void setListener(OrderHistoryDetailFragment.OrderActionListener listener) {
        this.listener = listener;
    }

    /**
     * Item order: order from here, order to here, order the way back, chat, delete.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of this array fixes the indexes that onItemClick receives.
        String[] items = {
                getString(R.string.order_options_from_here),
                getString(R.string.order_options_to_here),
                getString(R.string.order_options_way_back),
                getString(R.string.order_history_view_chat),
                getString(R.string.order_history_delete_order)
        };
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_history_menu_more_options)
                .setItems(items, (d, which) -> onItemClick(which))
                .create();
    }

    private void onItemClick(int which) {
        // Taps are ignored while no listener is set.
        if (listener == null) {
            return;
        }
        // Indexes 0 to 3 each call one listener method with the order; index 4, the last item,
        // reaches the default branch.
        switch (which) {
            case 0:
                listener.onCallRequested(order);
                break;
            case 1:
                listener.onHelpRequested(order);
                break;
            case 2:
                listener.onShareRequested(order);
                break;
            case 3:
                listener.onCopyRequested(order);
                break;
            default:
                listener.onDetailsRequested(order);
                break;
        }
    }
}
