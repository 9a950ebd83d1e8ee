/*
 * Builds a vertical column in code: a back arrow, then header, address and order texts. Callers
 * set the listener, bundle and order, then call update(). updateView fills the header and
 * addresses from the bundle and the order line from the order. A text is left as it was when its
 * object is null. The back arrow forwards clicks to the listener only if one is set.
 */
package bundleviews;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import address.Address;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A special transport bundle in detail: its number, start time and addresses, and the order of it
 * being shown with its status and crew. Back leaves the details.
 */
public class BundleDetailView extends BaseView {

    public interface Listener {
        void onBackClick();
    }

    private final TextView headerView;
    private final TextView addressesView;
    private final TextView orderView;
    private Listener listener;
    private SybeRa currentBundle;
    private BundleItem order;

    public BundleDetailView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        column.setPadding(padding, padding, padding, padding);
        ImageView backView = new ImageView(context);
        backView.setImageResource(R.drawable.ic_arrow_back);
        // The listener is read at click time, so setListener may come after construction or
        // replace an earlier one.
        backView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClick();
            }
        });
        headerView = new TextView(context);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        addressesView = new TextView(context);
        addressesView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        orderView = new TextView(context);
        orderView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        // Wrap-content keeps the arrow at its own size. The three texts take the column's default
        // params, full width in a vertical LinearLayout.
        column.addView(backView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        column.addView(headerView);
        column.addView(addressesView);
        column.addView(orderView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(SybeRa currentBundle) {
        this.currentBundle = currentBundle;
    }

    /**
     * Setting the bundle or the order only stores it; the texts change on the next updateView.
     */
    public void setSpecialTransportOrder(BundleItem order) {
        this.order = order;
    }

    public void update() {
        refresh();
    }

    @Override
    protected void updateView() {
        if (currentBundle != null) {
            // The header is the string resource filled with the number, then two spaces and the
            // start time. Number 42 with start "10:30" gives the formatted resource followed by "
            // 10:30".
            headerView.setText(getResources().getString(R.string.special_transport_state_view_header_id,
                    String.valueOf(currentBundle.getNumber())) + "  " + currentBundle.getStartTime());
            List<String> titles = new ArrayList<>();
            // A null address list leaves the addresses text empty; otherwise each address title
            // goes on its own line.
            if (currentBundle.getAddresses() != null) {
                for (Address address : currentBundle.getAddresses()) {
                    titles.add(address.getTitle());
                }
            }
            addressesView.setText(TextUtils.join("\n", titles));
        }
        if (order != null) {
            // Without a crew only the status text shows. With status "On the way" and crew "A",
            // the line reads "On the way, A".
            String crew = order.getCrew() != null ? order.getCrew().getName() : null;
            String status = BundleItem.getStatusText(order.getStatus());
            orderView.setText(crew != null ? status + ", " + crew : status);
        }
    }
}
