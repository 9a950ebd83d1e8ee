/*
 * Rebuilds one column of rows from SybeRaManager on each refresh. Each filtered bundle gets a name
 * row followed by a TransportItemView per item. Then comes one row per free crew type of the
 * current order, written as the name, a comma and the zone. The column is cleared before every
 * rebuild.
 */
package panels;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import app.sybera.SybeRaManager;
import menuviews.TransportItemView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewTypeItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRaState;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The special transport on offer: each service with a row per vehicle kind, then the vehicles
 * free now.
 */
public class SpecialTransportView extends BaseView {

    private final LinearLayout column;

    public SpecialTransportView(Context context) {
        super(context);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Below the menu button of the screen's top.
        column.setPadding(0, getResources().getDimensionPixelSize(R.dimen.header_view_height), 0, 0);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void updateView() {
        column.removeAllViews();
        List<SpecialTransport> transports = SybeRaManager.getInstance().getFilteredBundles();
        if (transports == null) {
            // Returning here also skips the free-vehicle rows below, even when a current order
            // exists.
            return;
        }
        for (SpecialTransport transport : transports) {
            column.addView(textRow(transport.getName(), R.color.primary_text_color));
            if (transport.getItems() == null) {
                // A bundle without items keeps its name row and gets nothing under it.
                continue;
            }
            for (SpecialTransportItem item : transport.getItems()) {
                TransportItemView row = new TransportItemView(getContext());
                row.setTransportItem(item);
                column.addView(row);
            }
        }
        // The vehicles free now, one row per crew type with its zone.
        SybeRaState state = SybeRaManager.getInstance().getCurrentOrder();
        if (state != null) {
            for (CrewTypeItem free : state.getCrewTypes()) {
                // Null entries and entries without a crew type are skipped. For example, a crew
                // type named Sedan in zone 5 gives the row "Sedan, 5".
                if (free != null && free.crewType != null) {
                    column.addView(textRow(free.crewType.getName() + ", " + free.zone, R.color.secondary_text_color));
                }
            }
        }
    }

    private TextView textRow(String text, int color) {
        TextView row = new TextView(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        // Vertical padding is half the margin, using integer division. A 15 px margin gives 7 px
        // above and below and 15 px at the sides.
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setTextColor(ContextCompat.getColor(getContext(), color));
        row.setText(text);
        return row;
    }
}
