package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import address.Address2;
import app.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The route as a list: its points can be dragged into another order, swiped away, tapped to be
 * changed, and a stop added. The list is edited on a copy; {@link #applyAddresses()} puts the
 * copy into the order.
 */
public class MenuTrackListView extends BaseView implements TrackListAdapter.TrackListListener {

    /** Whether the route belongs to an order already created. */
    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /** The same as {@link DisplayType}, in the terms of the list's rows. */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Every event has an empty default, so a host handles only the ones it needs.
     */
    public interface TrackListListener {
        /** The points were put into the list. */
        default void onAddressesLoaded() {
        }

        default void onTrackListScrolled() {
        }

        /** A created order's departure was tapped. */
        default void onDepartureEdit() {
        }

        /** A created order's last point was tapped. */
        default void onArrivalEdit() {
        }

        /** A created order's stop was tapped. */
        default void onArrivalAddressEdit() {
        }

        /** A stop is to be added to a created order. */
        default void onArrivalStopEdit() {
        }

        /** A stop is to be added to the new order. */
        default void onStopAddedFromTrack() {
        }

        /** A point of the new order was tapped. */
        default void onEditAllAddress() {
        }
    }

    private final RecyclerView recyclerView;
    private final TrackListAdapter adapter;
    private TrackListListener listener;
    private DisplayType displayType = DisplayType.UNCREATED_ORDER;
    private CreatedOrder updatedOrder;
    private String orderState;
    private final List<Address2> items = new ArrayList<>();

    public MenuTrackListView(Context context) {
        this(context, null);
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new TrackListAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder from,
                                  @NonNull RecyclerView.ViewHolder to) {
                adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.onItemDismiss(viewHolder.getAdapterPosition());
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.setDragStarter(touchHelper::startDrag);

        GestureDetector tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    onPointTapped(recyclerView.getChildAdapterPosition(child));
                }
                return false;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
                tapDetector.onTouchEvent(e);
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (listener != null) {
                    listener.onTrackListScrolled();
                }
            }
        });
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        adapter.setWorkMode(displayType == DisplayType.CREATED_ORDER ? WorkMode.CREATED_ORDER : WorkMode.UNCREATED_ORDER);
    }

    public CreatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(CreatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * The server state of the order being changed, e.g. "new".
     */
    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    /**
     * Loads the order's points into the list.
     */
    @Override
    protected void updateView() {
        items.clear();
        List<Address2> addresses = null;
        if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                addresses = updatedOrder.getAddresses();
            }
        } else {
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            if (draft != null) {
                addresses = draft.getAddresses();
            }
        }
        if (addresses != null) {
            items.addAll(addresses);
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onAddressesLoaded();
        }
    }

    /**
     * Puts the edited points into the order: the copy being changed or the new order's draft.
     */
    public void applyAddresses() {
        List<Address2> addresses = new ArrayList<>(items);
        if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setAddresses(addresses);
            }
        } else {
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            if (draft != null) {
                draft.setAddresses(addresses);
            }
        }
    }

    /**
     * Back while the list is shown keeps the edited points and is consumed.
     */
    public boolean onBackPressed() {
        if (!isShown()) {
            return false;
        }
        applyAddresses();
        return true;
    }

    @Override
    public void onTrackModified() {
    }

    @Override
    public void onTrackChanged() {
        applyAddresses();
    }

    @Override
    public void onAddressClicked() {
        if (listener == null) {
            return;
        }
        if (displayType == DisplayType.CREATED_ORDER) {
            listener.onArrivalStopEdit();
        } else {
            listener.onStopAddedFromTrack();
        }
    }

    private void onPointTapped(int position) {
        if (listener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        if (displayType == DisplayType.UNCREATED_ORDER) {
            listener.onEditAllAddress();
        } else if (position == 0) {
            listener.onDepartureEdit();
        } else if (position == items.size() - 1) {
            listener.onArrivalEdit();
        } else {
            listener.onArrivalAddressEdit();
        }
    }
}
