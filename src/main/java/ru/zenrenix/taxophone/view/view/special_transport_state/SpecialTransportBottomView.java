package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Date;

import app.sybera.SybeRaManager;
import dates.DateFormatter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import topbar.BarBackgroundEvent;
import topbar.BarBackgroundType;
import utils.DateUtils;

/**
 * The bottom panel of a special transport bundle: its start date and time, and in the details
 * mode how long it lasts and its notes. The panel tells which top bar background goes with it.
 */
public class SpecialTransportBottomView extends BaseView {

    public enum DisplayType {
        /** The bundle's state, over the map. */
        HISTORY,
        /** The bundle's details, over the whole screen. */
        ATTRS
    }

    public interface Listener {
        void onBarBackgroundEvent(BarBackgroundEvent event);
    }

    private final TextView headerView;
    private final TextView detailsView;
    private DisplayType displayType = DisplayType.HISTORY;
    private Listener listener;

    public SpecialTransportBottomView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        column.setPadding(padding, padding, padding, padding);
        headerView = new TextView(context);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        detailsView = new TextView(context);
        detailsView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        column.addView(headerView);
        column.addView(detailsView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void update() {
        refresh();
    }

    @Override
    protected void updateView() {
        SybeRa bundle = SybeRaManager.getInstance().getSybeRa();
        if (bundle != null) {
            // The start, moved by the bundle's offset, as "date at time" (as the bundles list shows it).
            Date start = DateUtils.parseDate(bundle.getStartTime());
            start = start != null ? DateFormatter.getInstance().applyOffset(start, bundle.getTimeOffset()).getTime() : null;
            headerView.setText(start == null ? null : getResources().getString(R.string.special_transport_state_view_header,
                    DateFormatter.getInstance().format(start, "dd.MM.yyyy"), DateFormatter.getInstance().format(start, "HH:mm")));
            String duration = getResources().getString(R.string.special_transport_state_duration,
                    String.valueOf(bundle.getDuration()));
            detailsView.setText(bundle.getDetails() != null ? duration + "\n" + bundle.getDetails() : duration);
        }
        detailsView.setVisibility(displayType == DisplayType.ATTRS ? VISIBLE : GONE);
        if (listener != null) {
            listener.onBarBackgroundEvent(new BarBackgroundEvent(
                    displayType == DisplayType.ATTRS ? BarBackgroundType.WHITE : BarBackgroundType.CLEAR));
        }
    }
}
