/*
 * Shows a status line and a horizontal RadioGroup with one button per order, labelled by crew name
 * or by 1-based position. Callers set orders, the multi-order flag and the status text. updateView
 * rebuilds the buttons, checks the first one and then reports the id of each order picked to the
 * listener. The button row is visible only in multi-order mode.
 */
package bundleviews;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The orders of a special transport bundle: the status of the one shown and, when there are
 * several, a row to switch between them.
 */
public class BundlesListView extends BaseView {

    public interface Listener {
        void onOrderSelected(long orderId);
    }

    private final TextView statusView;
    private final RadioGroup ordersGroup;
    private Listener listener;
    private List<BundleItem> orders;
    private boolean multiOrder;

    public BundlesListView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        column.setPadding(padding, padding, padding, padding);
        statusView = new TextView(context);
        statusView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        ordersGroup = new RadioGroup(context);
        ordersGroup.setOrientation(RadioGroup.HORIZONTAL);
        column.addView(statusView);
        column.addView(ordersGroup);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOrders(List<BundleItem> orders) {
        this.orders = orders;
    }

    /**
     * Visibility is applied here and again in updateView, so the row follows the flag even before
     * the next rebuild.
     */
    public void setMultiOrder(boolean multiOrder) {
        this.multiOrder = multiOrder;
        ordersGroup.setVisibility(multiOrder ? VISIBLE : GONE);
    }

    public void setStatusText(String statusText) {
        statusView.setText(statusText);
    }

    @Override
    protected void updateView() {
        // The listener is detached first, so removing buttons and checking the first one report no
        // selection. It is attached again at the end.
        ordersGroup.setOnCheckedChangeListener(null);
        ordersGroup.removeAllViews();
        if (orders != null) {
            for (int i = 0; i < orders.size(); i++) {
                BundleItem order = orders.get(i);
                RadioButton button = new RadioButton(getContext());
                // The button id is the position plus one, and the checked listener subtracts one.
                // Button id 3 therefore selects orders.get(2).
                button.setId(i + 1);
                button.setText(order.getCrew() != null ? order.getCrew().getName() : String.valueOf(i + 1));
                ordersGroup.addView(button);
            }
            if (!orders.isEmpty()) {
                // Each rebuild starts on the first order, whatever was checked before.
                ordersGroup.check(1);
            }
        }
        ordersGroup.setVisibility(multiOrder ? VISIBLE : GONE);
        ordersGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int index = checkedId - 1;
            // The bounds check drops ids that match no order, such as -1 when the check is
            // cleared.
            if (listener != null && orders != null && index >= 0 && index < orders.size()) {
                listener.onOrderSelected(orders.get(index).getId());
            }
        });
    }
}
