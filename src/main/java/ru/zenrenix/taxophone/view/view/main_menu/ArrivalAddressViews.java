/*
 * Shows the arrival row of the order draft as a single AddressView inside a container and handles
 * that row's clicks. When the draft is editable every action just asks the listener for an edit;
 * otherwise the view changes the draft directly, selecting, adding or deleting stops on
 * OrderManager. The selected index lives in OrderManager and is shared with other views. Deletion
 * runs through an ArrivalDeleteDialog that calls back onArrivalDeleted. Rebuilds happen only when
 * the view is ready, and the container is hidden while SybeRaManager is active.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import fj.ArrivalDeleteDialog;

import app.sybera.SybeRaManager;

import addresses.AddressDisplayType;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

public class ArrivalAddressViews extends BaseView implements ArrivalDeleteDialog.Listener {
    private LinearLayout container;

    private ArrivalListener listener;

    /**
     * Set by an add click; the next addArrivalView clears it and fires onViewsChanged once.
     */
    private boolean addPending;

    public interface ArrivalListener {
        void onAddressSelected();

        void onViewsChanged();

        void onEditRequested();

        void onArrivalRemoved();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Rebuilds from scratch: one row for the last stop index, stopCount minus 1; with 3 stops the
     * row gets index 2, and with no stops it gets -1.
     */
    private void refreshViews() {
        container.removeAllViews();

        // Restores full visibility first, so the SybeRa branch below decides the final container
        // visibility.
        resetAnimations();

        int i = OrderManager.getInstance().getOrderDraft().getStopCount();

        if (!SybeRaManager.getInstance().isActive()) {
            container.setVisibility(View.VISIBLE);
            addArrivalView(i - 1);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * The click lambdas capture arrivalIndex and editable at build time, so a change in the
     * draft's editability takes effect only after the row is rebuilt.
     */
    private void addArrivalView(int arrivalIndex) {
        AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(AddressDisplayType.ARRIVAL);
        addressView.setArrivalIndex(arrivalIndex);

        boolean editable = OrderManager.getInstance().getOrderDraft().isEditable();

        addressView.setOnAddressClickListener(v -> onAddressClicked(arrivalIndex, editable, v));

        addressView.setOnEntranceClickListener(v -> onEntranceClicked(editable, v));

        addressView.setDeleteAddressClickListener(v -> onDeleteClicked(editable, arrivalIndex, v));

        addressView.setOnAddAddressClickListener(v -> onAddClicked(editable, v));

        container.addView(addressView);

        if (addPending) {
            addPending = false;
            listener.onViewsChanged();
        }
    }

    private void initViews() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        container = content.findViewById(R.id.arrival_addresses_layout);
    }

    /**
     * The selected index is stored before the listener is told, so the listener reads the tapped
     * stop; the analytics event is logged only in the non-editable branch.
     */
    private void onAddressClicked(int addressIndex, boolean editable, View v) {
        OrderManager.getInstance().setSelectedIndex(addressIndex);

        if (listener != null) {
            if (editable) {
                listener.onEditRequested();
            } else {
                listener.onAddressSelected();

                Analytics.getInstance().logEvent("on_arrival_edit",new Bundle());
            }
        }
    }

    private void onEntranceClicked(boolean editable, View v) {
        if (listener != null && editable) {
            listener.onEditRequested();
        }
    }

    /**
     * Outside edit mode, deletion waits for the dialog's confirmation; the index travels in the
     * dialog arguments, and the context must be a FragmentActivity for the cast to succeed.
     */
    private void onDeleteClicked(boolean editable, int addressIndex, View v) {
        if (editable) {
            listener.onEditRequested();
        } else {
            ArrivalDeleteDialog dialog = new ArrivalDeleteDialog();
            dialog.setListener(this);

            Bundle args = new Bundle();
            args.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", addressIndex);
            dialog.setArguments(args);

            FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            String cardDeleteConfirmationTag = "CARD_DELETE_DIALOG_TAG";
            dialog.show(manager, cardDeleteConfirmationTag);
        }
    }

    /**
     * Add flow: hide the add button, append an empty stop, select it, add its row, then rebuild.
     * With 2 stops, the new count is 3, so index 2 is selected and shown.
     */
    private void onAddClicked(boolean editable, View v) {
            if (editable) {
                listener.onEditRequested();

                Analytics.getInstance().logEvent("on_stops_edit",new Bundle());
            } else {
                addPending = true;

                v.setVisibility(View.GONE);

                OrderManager.getInstance().getOrderDraft().addStop(null);

                int newArrivalIndex = OrderManager.getInstance().getOrderDraft().getStopCount();

                OrderManager.getInstance().setSelectedIndex(newArrivalIndex - 1);

                // addPending is still set here, so this call is the one that fires onViewsChanged
                // before the full rebuild below.
                addArrivalView(newArrivalIndex - 1);

                refreshContent();

                // Pending analytics events are flushed before the add event is logged.
                Analytics.getInstance().flushEvents();

                Analytics.getInstance().logEvent("on_stop_add",new Bundle());
            }
    }

    /**
     * Cancels running animations on this view and the container and forces full visibility and
     * opacity, so an interrupted fade cannot leave the rebuilt row hidden or half transparent.
     */
    private void resetAnimations() {
        AnimationUtils.cancelAnimations(this);
        AnimationUtils.cancelAnimations(container);

        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        if (getAlpha() != 1f) {
            setAlpha(1f);
        }

        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }

        if (container.getAlpha() != 1f) {
            container.setAlpha(1f);
        }
    }

    @Override
    public void onArrivalDeleted(int index) {
        // Called by ArrivalDeleteDialog with the index it received in its arguments.
        ActiveOrder order = OrderManager.getInstance().getOrderDraft();

        order.removeStop(index);

        // getAddresses includes the departure, so currentPosition is the stop count after removal,
        // one past the new last stop. Removing at or past it selects the stop before it, the new
        // last stop. For example, with 3 stops, removing index 2 leaves currentPosition 2, so
        // index 1 is selected.
        int currentPosition = order.getAddresses().size() - 1;

        if (index >= currentPosition) {
            OrderManager.getInstance().setSelectedIndex(currentPosition - 1);
        } else {
            OrderManager.getInstance().setSelectedIndex(index);
        }

        // The listener hears of the removal before the row is rebuilt.
        if (listener != null) {
            listener.onArrivalRemoved();
        }

        refreshContent();

        Analytics.getInstance().logStopRemoved();
    }

    @Override
    public void refreshContent() {
        if (isViewReady()) {
            refreshViews();
        }
    }

    /**
     * Clears the shared selection and redraws the existing rows in place without rebuilding them.
     */
    public void clearSelection() {
        OrderManager.getInstance().setSelectedIndex(-1);

        for (int i = 0; i < container.getChildCount(); i++) {
            ((AddressView) container.getChildAt(i)).updateContent();
        }
    }

    /**
     * Acts only when nothing is selected: selects index 0 and rebuilds.
     */
    public void selectFirstIfNone() {
        if (OrderManager.getInstance().getSelectedIndex() < 0) {
            OrderManager.getInstance().setSelectedIndex(0);
            container.getChildAt(0);
            refreshContent();
        }
    }

    public void setListener(ArrivalListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(boolean visible) {
        // The selected stop index, offset by the row's stop index (the last stop, or 0 with no
        // stops), is used as the child position. getChildAt returns null for an index with no
        // child, and that case is skipped.
        int currentIndex = OrderManager.getInstance().getSelectedIndex();
        if (currentIndex >= 0) {
            int rowStopIndex = Math.max(OrderManager.getInstance().getOrderDraft().getStopCount() - 1, 0);
            AddressView view = (AddressView) container.getChildAt(currentIndex - rowStopIndex);
            if (view != null) {
                view.setLoadingIndicator(visible);
            }
        }
    }
}
