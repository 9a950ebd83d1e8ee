package panels;

import android.content.Context;

import ru.zenrenix.taxophone.view.adapters.ParamsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.EntranceInputView;

/**
 * The details of the pickup address (the entrance and a comment), opened from the address.
 */
public class AddressView extends BaseView {

    public interface AddressListener {
        /** The details were opened to type the entrance. */
        void onEntranceEditRequested();
    }

    private final EntranceInputView paramsView;
    private ParamsAdapter.DisplayMode displayMode = ParamsAdapter.DisplayMode.PARAMS;
    private AddressListener listener;

    public AddressView(Context context) {
        super(context);
        paramsView = new EntranceInputView(context);
        paramsView.setVisibility(GONE);
        addView(paramsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(ParamsAdapter.DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Shows the address details and starts with the entrance.
     */
    public void openParams() {
        if (displayMode != ParamsAdapter.DisplayMode.PARAMS) {
            return;
        }
        paramsView.setVisibility(VISIBLE);
        paramsView.requestEntranceFocus();
        if (listener != null) {
            listener.onEntranceEditRequested();
        }
    }

    /**
     * Back while the details are open closes them.
     */
    public boolean onBackPressed() {
        if (paramsView.getVisibility() != VISIBLE) {
            return false;
        }
        paramsView.setVisibility(GONE);
        return true;
    }
}
