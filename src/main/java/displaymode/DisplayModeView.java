/*
 * Builds a horizontal row of two buttons in code and adds it to the base view at full width. Each
 * button forwards its click to one listener, and setDisplayMode hides the status button for
 * history bundles.
 */
package displaymode;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.ListModes;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Two buttons that switch a special transport bundle between its status and its details.
 */
public class DisplayModeView extends BaseView {

    public interface Listener {
        void onStateModeRequested();

        void onAttributesModeRequested();
    }

    private final Button stateButton;
    /**
     * Null until setListener is called; clicks before that do nothing.
     */
    private Listener listener;

    public DisplayModeView(Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        stateButton = new Button(context);
        stateButton.setText(R.string.display_mode_state);
        stateButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStateModeRequested();
            }
        });
        Button attributesButton = new Button(context);
        attributesButton.setText(R.string.display_mode_attributes);
        attributesButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAttributesModeRequested();
            }
        });
        // Zero width with weight 1 gives each button half of the row. When the status button is
        // GONE it takes no space, and the details button fills the row alone.
        row.addView(stateButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(attributesButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A bundle in the history has no live status to switch to, so only its details are offered.
     */
    public void setDisplayMode(ListModes.ListMode mode) {
        // Every mode other than HISTORY shows the button again, so one view can be switched back
        // and forth between modes.
        stateButton.setVisibility(mode == ListModes.ListMode.HISTORY ? GONE : VISIBLE);
    }
}
