/*
 * Lists the vehicles of the current special transport order as radio buttons. The list is rebuilt
 * from SybeRaManager on each refresh, and a pick is written back as the order's selected option. A
 * button's id is its list position plus one; getSelectedPosition and onItemPicked subtract the one
 * again. The checked-change listener is detached while the list is rebuilt, so restoring the saved
 * pick does not count as a new pick.
 */
package panels;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import app.sybera.SybeRaManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The vehicles offered for a special transport order, one to pick. Picking one makes it the
 * order's chosen option.
 */
public class OrderPanelView extends BaseView {

    public interface OrderPanelListener {
        /** Another vehicle was picked. */
        void onSelectionUpdated();
    }

    private final RadioGroup itemsGroup;
    private OrderPanelListener listener;
    private List<BundleItem> items;

    public OrderPanelView(Context context) {
        super(context);
        itemsGroup = new RadioGroup(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        itemsGroup.setPadding(padding, padding, padding, padding);
        // Subtracting one from the id gives the list index. The group's -1 for nothing checked
        // becomes -2, which onItemPicked ignores.
        itemsGroup.setOnCheckedChangeListener((group, checkedId) -> onItemPicked(checkedId - 1));
        addView(itemsGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(OrderPanelListener listener) {
        this.listener = listener;
    }

    /**
     * The position of the vehicle picked, or -1.
     */
    public int getSelectedPosition() {
        int checkedId = itemsGroup.getCheckedRadioButtonId();
        // The group's -1 is kept as -1 instead of becoming -2. For example, the third button has
        // id 3 and yields position 2.
        return checkedId == -1 ? -1 : checkedId - 1;
    }

    @Override
    protected void updateView() {
        // Without this, the check() call below would fire onItemPicked on every refresh. It would
        // then write the same option back and notify the listener.
        itemsGroup.setOnCheckedChangeListener(null);
        itemsGroup.removeAllViews();
        items = SybeRaManager.getInstance().getItems();
        BundleItem selected = SybeRaManager.getInstance().getSelectedOption();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BundleItem item = items.get(i);
                RadioButton button = new RadioButton(getContext());
                // Starting at 1 keeps button ids away from -1, which the group uses for nothing
                // checked.
                button.setId(i + 1);
                // An item with no crew yet is labelled by its status text instead of a crew name.
                button.setText(item.getCrew() != null ? item.getCrew().getName() : BundleItem.getStatusText(item.getStatus()));
                itemsGroup.addView(button);
                if (selected != null && selected.getId() == item.getId()) {
                    itemsGroup.check(button.getId());
                }
            }
        }
        // Reattached only after the saved pick has been checked, so from here on only real user
        // taps reach onItemPicked.
        itemsGroup.setOnCheckedChangeListener((group, checkedId) -> onItemPicked(checkedId - 1));
        updateControlsVisibility();
    }

    /**
     * The list is shown only when there is something to pick.
     */
    public void updateControlsVisibility() {
        itemsGroup.setVisibility(items == null || items.isEmpty() ? GONE : VISIBLE);
    }

    public boolean onBackPressed() {
        // Never consumes back; the press always goes on to the screen.
        return false;
    }

    private void onItemPicked(int position) {
        // Rejects the -2 produced when nothing is checked, and any id beyond the current list.
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        SybeRaManager.getInstance().setSelectedOption(items.get(position));
        if (listener != null) {
            listener.onSelectionUpdated();
        }
    }
}
