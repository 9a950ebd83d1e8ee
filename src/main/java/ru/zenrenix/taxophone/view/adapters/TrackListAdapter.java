/*
 * Shows an order's route as a reorderable list of Address2 stops and applies drag moves and swipe
 * dismissals to that list. The work mode decides the rules. For an order not yet created, every
 * row can be moved or removed. For a created order, the first address is locked unless
 * OrderManager reports waiting status, and action buttons and drag handles depend on order and
 * draft state. Each change is written into the list given to setItems, signalled to RecyclerView,
 * reported to TrackListListener (onTrackChanged only for created orders) and logged through
 * Analytics. A drag starts through the DragStarter when a row's handle is pressed.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import touch.DragStarter;
import touch.ItemTouchAdapter;
import touch.ItemTouchViewHolder;

import java.util.Collections;
import java.util.List;

import analytics.Analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import app.order.OrderManager;

import address.Address2;

public class TrackListAdapter extends BaseRecyclerAdapter<TrackListAdapter.TrackItemViewHolder> implements ItemTouchAdapter {

    /**
     * Held by reference from setItems, so removals and moves here change the caller's list; it is
     * null until set, which getItemCount treats as empty.
     */
    private List<Address2> items;
    private TrackListListener listener;
    private DragStarter dragStarter;
    /**
     * Read by each holder's constructor and on every bind and touch callback; holders created
     * before a mode change keep the address view mode they were built with.
     */
    private MenuTrackListView.WorkMode workMode = MenuTrackListView.WorkMode.UNCREATED_ORDER;
    /**
     * Created lazily by the first selected row and then shared by all rows.
     */
    private Drawable selectedBackground;

    @NonNull
    @Override
    public TrackItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.track_item, parent, false);
        return new TrackItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackItemViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    /**
     * Logs the removal event with an empty parameter bundle.
     */
    private void sendRemoveFromTrackEvent() {
        Bundle eventBundle = new Bundle();
        Analytics.getInstance().logEvent("on_stop_remove_from_track", eventBundle);
    }

    public boolean isTrackEditable() {
        // The first address of a created order may be edited only while the order is in waiting
        // status.
        return OrderManager.getInstance().isWaitingStatus();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public List<Address2> getItems() {
        return items;
    }

    @Override
    public void onItemDismiss(int position) {
        // Before the order exists, any row can be dismissed; the removal event is logged only when
        // a listener is set.
        if (workMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
            items.remove(position);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onTrackModified();
                sendRemoveFromTrackEvent();
            }
        } else if (workMode == MenuTrackListView.WorkMode.CREATED_ORDER) {

            // In a created order the departure row is removed only when the track is editable;
            // other rows are always removed.
            if (position <= 0) {
                if (!isTrackEditable()) {
                    return;
                }
            }

            items.remove(position);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onTrackModified();
                listener.onTrackChanged();
            }
        } else {
            // Other modes change nothing and send no analytics.
            return;
        }

        Analytics.getInstance().sendTrackUpdated();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (workMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
            // Adjacent swaps carry the item to its target and shift the rows in between by one:
            // moving 0 to 2 in [A,B,C,D] gives [B,A,C,D], then [B,C,A,D].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            Analytics.getInstance().sendTrackMoved();
            notifyItemMoved(fromPosition, toPosition);

            // The move event is logged only when a listener is set, while sendTrackMoved above
            // always runs.
            if (listener != null) {
                listener.onTrackModified();
                Bundle eventBundle = new Bundle();
                Analytics.getInstance().logEvent("on_stop_move_from_track", eventBundle);
            }
        } else if (workMode == MenuTrackListView.WorkMode.CREATED_ORDER) {

            // Moves from or onto the departure row are ignored unless the track is editable,
            // leaving both the list and the adapter unchanged.
            if ((fromPosition == 0 || toPosition == 0) && !isTrackEditable()) {
                return;
            }

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }

            Analytics.getInstance().sendTrackMoved();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                // Moves in a created order report only onTrackModified; onTrackChanged is sent for
                // removals.
                listener.onTrackModified();
            }
        }
    }

    public void setItems(List<Address2> items) {
        // Only stores the reference; rows refresh when the adapter is notified.
        this.items = items;
    }

    public void setWorkMode(MenuTrackListView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragStarter(DragStarter dragStarter) {
        // Must be set before any handle is pressed, since onDragTouch calls it directly.
        this.dragStarter = dragStarter;
    }

    public interface TrackListListener {
        void onTrackModified();

        void onTrackChanged();

        void onAddressClicked();
    }

    class TrackItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        private final CompoundSimpleTextView addressView;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        public TrackItemViewHolder(@NonNull View itemView) {
            super(itemView);

            addressView = itemView.findViewById(R.id.address_item);
            // The address view's mode is fixed here from the adapter's workMode at holder
            // creation; rebinding does not update it.
            addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            if (workMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (workMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }

            actionButton = itemView.findViewById(R.id.action_button);
            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        private Drawable createSelectedBackground() {
            TaxophoneApplication application = TaxophoneApplication.getApplication();
            Resources resources = application.getResources();
            Drawable selectedBackground = ResourcesCompat.getDrawable(resources, R.drawable.track_address_selected_background, null);

            if (selectedBackground != null) {
                // An alpha of 30 out of 255 keeps the highlight faint; a missing drawable yields
                // null, and then no highlight is applied.
                selectedBackground.setAlpha(30);
                return selectedBackground;
            }

            return null;
        }

        private void setActionEnabled(boolean enabled) {
            actionButton.setEnabled(enabled);
            // A disabled button is dimmed to 40% opacity as well as made unclickable.
            actionButton.setAlpha(enabled ? 1.0f : 0.4f);
        }

        private boolean isNotFirstPosition(int position) {
            return position > 0;
        }

        void bind(Address2 address, int index) {
            // A null address leaves the recycled row showing its previous content.
            if (address != null) {
                bindAddress(address, index);
                updateActionButton(index);
                updateDragHandle(address, index);
                setupItemView(rootView, index);
                updateInteractable(index);
                // Redraws only after the type, stop index, handle and interaction state have all
                // been set.
                addressView.refreshContent();
            }
        }

        private void bindAddress(Address2 address, int position) {
            addressView.setInitialAddress(address);

            // Address type depends on the position in the track
            if (position == 0) {
                // A single-item track is shown only as the departure, because position 0 is
                // checked before the last position.
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == items.size() - 1) {
                // Last address is the arrival and gets the add icon
                addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);

                actionButton.setImageResource(R.drawable.ic_remove_addr);
                actionButton.setImageDrawable
                        (
                                BitmapUtils.createTintedIcon
                                        (
                                                R.drawable.icon_add,
                                                R.color.accent,
                                                R.color.accent_darken
                                        )
                        );

                // Returns early so the remove icon set at the end of this method does not replace
                // the add icon.
                return;
            } else {
                addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                // Stop numbers follow list positions, so the first intermediate stop is numbered
                // 1.
                addressView.setStopIndex(position);
            }

            actionButton.setImageResource(R.drawable.ic_remove_addr);
        }

        private View.OnClickListener createDeleteClickListener() {
            return this::onActionClick;
        }

        private View.OnClickListener createStopClickListener(int finalPosition) {
            // The position is fixed at bind time; after a drag, the delayed refresh in onItemClear
            // rebinds rows so these positions match the list again.
            return v -> removeItemAt(finalPosition, v);
        }

        private void updateActionButton(int index) {
            boolean isOtherSharedOrder = OrderManager.getInstance().isSharedOrderEnabled();
            boolean isDraftMode = OrderManager.getInstance().isDraftMode();

            if (workMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (workMode == MenuTrackListView.WorkMode.CREATED_ORDER) {

                // In draft mode for the order's own track, a trailing empty address row gets no
                // action button at all.
                if (!isOtherSharedOrder && isDraftMode && items != null
                        && items.get(items.size() - 1).isEmpty() && index == items.size() - 1) {
                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);
                    actionButton.setOnClickListener(null);
                } else if (!OrderManager.getInstance().isOrderStarted()) {
                    setActionEnabled(false);
                    actionButton.setVisibility(View.GONE);
                } else {
                    setActionEnabled(canDrag(index));
                    // The first row stays INVISIBLE rather than GONE, keeping its layout space;
                    // other rows are enabled only when canDrag accepts them.
                    actionButton.setVisibility(isNotFirstPosition(index) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // Click handlers go by position: the last row reports onAddressClicked, middle rows
            // remove themselves, and the departure row has no handler.
            if (index > 0) {
                if (index == items.size() - 1) {
                    actionButton.setOnClickListener(createDeleteClickListener());
                } else {
                    actionButton.setOnClickListener(createStopClickListener(index));
                }
            } else {
                actionButton.setOnClickListener(null);
            }
        }

        private void updateInteractable(int index) {
            // The departure of a created order cannot be edited unless the track is editable.
            if (index == 0 && workMode == MenuTrackListView.WorkMode.CREATED_ORDER && !isTrackEditable()) {
                addressView.disableInteraction();
            } else {
                addressView.setInteractable(true);
            }
        }

        private void updateDragHandle(Address2 address, int index) {
            boolean isOtherSharedOrder = OrderManager.getInstance().isSharedOrderEnabled();
            boolean isDraftMode = OrderManager.getInstance().isDraftMode();

            if (workMode == MenuTrackListView.WorkMode.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (workMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                // A draft holding only a departure and an empty trailing address hides the handle
                // on that empty row.
                if (!isOtherSharedOrder && isDraftMode && items != null && items.get(items.size() - 1).isEmpty() && index == items.size() - 1 && isTrackEditable() && items.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else {
                    // The departure handle shows only when there are other rows, the last address
                    // is filled and the track is editable.
                    if (index == 0) {
                        if (items != null && items.size() == 1) {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        } else if (items != null && !items.get(items.size() - 1).isEmpty()) {
                            addressView.getDraggableView().setEnabled(isTrackEditable());
                            addressView.getDraggableView().setVisibility(isTrackEditable() ? View.VISIBLE : View.GONE);
                        } else {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        }
                    } else {
                        // Other rows can be dragged only once the last address is filled.
                        if (items != null && !items.get(items.size() - 1).isEmpty()) {
                            addressView.getDraggableView().setEnabled(true);
                            addressView.getDraggableView().setVisibility(View.VISIBLE);
                        } else {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        }
                    }
                }
            }

            // The touch listener is attached on every bind, but Android does not call an
            // OnTouchListener on a disabled view, so disabled handles never start a drag.
            addressView.getDraggableView().setOnTouchListener(this::onDragTouch);
        }

        @Override
        public void onItemClear() {
            // Colour 0 is fully transparent, which removes the selection highlight.
            backgroundView.setBackgroundColor(0);

            // Redraw the whole list once the drag has settled
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        @Override
        public void onItemSelected() {
            // Builds the shared highlight once, and later selections reuse it.
            if (selectedBackground == null) {
                selectedBackground = createSelectedBackground();
            }

            if (selectedBackground != null) {
                backgroundView.setBackground(selectedBackground);
            }
        }

        private void onActionClick(View view) {
            if (listener != null) {
                listener.onAddressClicked();
            }
        }

        private void removeItemAt(int position, View v) {
            items.remove(position);
            // A full refresh rebinds every row, so address types, stop numbers and captured
            // positions follow the shortened list.
            notifyDataSetChanged();

            if (listener != null) {
                listener.onTrackModified();
                if (workMode == MenuTrackListView.WorkMode.CREATED_ORDER) {
                    listener.onTrackChanged();
                }
            }

            sendRemoveFromTrackEvent();
            Analytics.getInstance().sendTrackUpdated();
        }

        private boolean onDragTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Starting on ACTION_DOWN hands the gesture to the drag helper at once; returning
                // false leaves the event to other handlers.
                dragStarter.startDrag(this);
            }

            return false;
        }

        private boolean canDrag(int index) {
            if (items == null) {
                return false;
            }

            if (index >= 0 && index < items.size()) {
                Address2 address = items.get(index);
                // Only an existing, filled address that is not the departure can be dragged;
                // out-of-range indices return false.
                return (index > 0) && (address != null) && (!address.isEmpty());
            }
            return false;
        }
    }
}
