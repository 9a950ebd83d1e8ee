/*
 * Shows one special vehicle type as a row: a vertical column built in code, with the name above
 * the working hours, dimmed when the type is unavailable. setTransportItem can be called again
 * when the row is reused, because each call sets the name, the time line's visibility and the
 * alpha afresh.
 */
package menuviews;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * One kind of special vehicle: its name and the hours it works; greyed when none is free.
 */
public class TransportItemView extends BaseView {

    private final TextView nameView;
    private final TextView timeView;

    public TransportItemView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        // Full margin left and right, half above and below: a margin of 16 px gives 16, 8, 16, 8.
        column.setPadding(padding, padding / 2, padding, padding / 2);
        nameView = new TextView(context);
        nameView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        timeView = new TextView(context);
        timeView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        column.addView(nameView);
        column.addView(timeView);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTransportItem(SpecialTransportItem item) {
        nameView.setText(item.crewType != null ? item.crewType.getName() : null);
        // A range needs both ends; if either is missing, the time line is GONE so it leaves no
        // blank space.
        if (item.startTime != null && item.finishTime != null) {
            // Follows the device's 12- or 24-hour setting.
            java.text.DateFormat format = DateFormat.getTimeFormat(getContext());
            timeView.setText(format.format(item.startTime) + " – " + format.format(item.finishTime));
            timeView.setVisibility(VISIBLE);
        } else {
            timeView.setVisibility(GONE);
        }
        setAlpha(item.available ? 1f : 0.45f);
    }
}
