package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;

/**
 * A read-only address row: the point's icon, its title (or what to set when it is empty) and
 * subtitle. In the track list it also has a handle to drag the point to another place.
 */
public class CompoundSimpleTextView extends AddressPresentationView {

    public enum DisplayMode {
        /** The other address of the combined address panel. */
        COMBO_ADDR,
        /** A row of the route list, with a drag handle. */
        TRACK_LIST
    }

    /**
     * Whether the order the row belongs to has been created yet.
     */
    public enum WorkMode {
        CREATED_ORDER,
        UNCREATED_ORDER
    }

    private final ImageView dragHandle;
    private DisplayMode displayMode = DisplayMode.COMBO_ADDR;
    private WorkMode rowWorkMode = WorkMode.UNCREATED_ORDER;

    public CompoundSimpleTextView(Context context) {
        this(context, null);
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_compound_simple_text_view, this, true);
        iconView = findViewById(R.id.address_icon);
        titleView = findViewById(R.id.address_title);
        subtitleView = findViewById(R.id.address_subtitle);
        dividerView = findViewById(R.id.address_divider);
        dragHandle = findViewById(R.id.address_drag_handle);
        setDisplayMode(DisplayMode.COMBO_ADDR);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        dragHandle.setVisibility(displayMode == DisplayMode.TRACK_LIST ? VISIBLE : GONE);
        dividerView.setVisibility(displayMode == DisplayMode.TRACK_LIST ? GONE : VISIBLE);
    }

    public void setWorkMode(WorkMode workMode) {
        this.rowWorkMode = workMode;
    }

    public View getDraggableView() {
        return dragHandle;
    }

    /**
     * The row stays visible but takes no taps and is drawn faded.
     */
    public void disableInteraction() {
        setInteractable(false);
    }

    @Override
    public String getAddressTitle() {
        if (selectedAddress != null) {
            return selectedAddress.getTitle();
        }
        if (initialAddress != null && !initialAddress.isEmpty()) {
            return initialAddress.getTitle();
        }
        return address != null ? address.getTitle() : null;
    }

    @Override
    public void refreshContent() {
        iconView.setImageResource(getIconRes());
        String title = getAddressTitle();
        boolean empty = TextUtils.isEmpty(title);
        titleView.setText(empty ? getHint() : title);
        titleView.setAlpha(empty ? 0.5f : 1f);
        String subtitle = selectedAddress != null ? selectedAddress.getSubtitle()
                : initialAddress != null && !initialAddress.isEmpty() ? initialAddress.getSubtitle()
                : address != null ? address.getSubtitle() : null;
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        updateState();
    }

    /**
     * The departure of a created order can be changed only while its crew type allows it.
     */
    @Override
    public void updateState() {
        boolean enabled = interactable
                && (rowWorkMode != WorkMode.CREATED_ORDER || addressType != AddressType.DEPARTURE || isCrewTypeAllowed());
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.45f);
    }

    @Override
    protected void onInteractableChanged() {
        updateState();
    }

    private int getIconRes() {
        switch (addressType) {
            case DEPARTURE:
                return R.drawable.ic_departure;
            case ARRIVAL:
                return R.drawable.ic_arrival;
            default:
                return R.drawable.ic_stop;
        }
    }

    private String getHint() {
        switch (addressType) {
            case DEPARTURE:
                return getResources().getString(R.string.departure_address_lable);
            case ARRIVAL:
                return getResources().getString(R.string.arrival_address_lable);
            case STOP:
                return getStopTypeString();
            default:
                return null;
        }
    }
}
