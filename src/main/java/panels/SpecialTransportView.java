package panels;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import app.sybera.SybeRaManager;
import menuviews.TransportItemView;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The special transport on offer, one row per vehicle kind of each service.
 */
public class SpecialTransportView extends BaseView {

    private final LinearLayout column;

    public SpecialTransportView(Context context) {
        super(context);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void updateView() {
        column.removeAllViews();
        List<SpecialTransport> transports = SybeRaManager.getInstance().getFilteredBundles();
        if (transports == null) {
            return;
        }
        for (SpecialTransport transport : transports) {
            if (transport.getItems() == null) {
                continue;
            }
            for (SpecialTransportItem item : transport.getItems()) {
                TransportItemView row = new TransportItemView(getContext());
                row.setTransportItem(item);
                column.addView(row);
            }
        }
    }
}
