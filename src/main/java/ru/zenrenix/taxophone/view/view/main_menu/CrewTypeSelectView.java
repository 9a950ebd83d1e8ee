/*
 * Shows a horizontal RecyclerView of crew entries, whose content depends on the order mode, and
 * turns a click into a change of the crew type selected in CrewTypesManager. A click runs through
 * onItemClick, selectCrewType and setSelectedCrewType. That chain maps a group entry to a packet
 * type, moves services, sets cost-recalculation or payment-update flags on OrderManager and tells
 * the listener, then scrolls the list to the chosen entry. Each attach subscribes to debounced
 * preliminary-info updates, which rebuild the list, and to scroll-finished events, which redraw
 * it; detach clears both. The isScrolling flag stops a new smooth scroll from starting while one
 * is still running.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import pricing.PricingManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import crewtypes.CrewTypesManager;

import analytics.Analytics;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

import services.CrewTypeServicesManager;

/**
 * Horizontal list of crew groups or crew types, chosen by the order mode. A click selects an item;
 * onItemDoubleClick passes a double click to the listener, but CrewTypeAdapter reports single
 * clicks only, so nothing calls it yet.
 */
public class CrewTypeSelectView extends BaseView {

    /**
     * Receives selection changes and requests to enable or disable controls. The listener may be
     * set after construction, so call sites check it for null; the delayed enableControls is
     * scheduled only after such a check.
     */
    public interface Listener {
        void onViewInitialized();

        void onCrewTypeDoubleClicked(CrewType type);

        void setControlsEnabled(boolean value);

        void onCrewTypeChanged();
    }

    private RecyclerView recycler;
    private CrewTypeAdapter adapter;

    /**
     * Holds every subscription of this view and is cleared on detach. The scroll-finished and
     * preliminary-info subscriptions are made again on each attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * selectable gates every click, and partialSelectable narrows which entries a click may
     * select. Both start false, so no click selects anything until setSelectable(true) is called.
     */
    private boolean selectable, partialSelectable;
    /**
     * Carries the target position each time a smooth scroll comes to rest. It is debounced by 250
     * ms, so several stops close together cause one redraw.
     */
    private final PublishSubject<Integer> scrollFinishedSubject = PublishSubject.create();
    private Listener listener;
    private Vibrator vibrator;
    /**
     * True while the list is dragging or settling, and reset 250 ms after it goes idle. While it
     * is true, scrollToCrewType registers a listener but starts no new scroll.
     */
    private boolean isScrolling;
    /**
     * Stays 0 until onSizeChanged sees a non-zero height. After that it is fixed, so later
     * resizes, including those caused by updateHeight, do not change it.
     */
    private int originalHeight;

    public CrewTypeSelectView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The layout is attached to this view, so the findViewById lookups below only work after
        // this call.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);

        recycler = findViewById(R.id.recycler);

        // getSystemService may return null, which is why vibrate() checks the field before use.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        initRecycler();

        if (listener != null) {
            listener.onViewInitialized();
        }
    }

    private void initRecycler() {
        adapter = new CrewTypeAdapter(getContext());
        RecyclerView.LayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // The adapter reports only a position. The item is looked up in a fresh getWorkingList()
        // result, which relies on updateList having filled the adapter from the same list in the
        // same order.
        adapter.setOnItemClickListener(position -> onItemClick(getWorkingList().get(position)));
    }

    private void subscribePreliminaryInfo() {
        // Only the last emission within a 1.5 s quiet window reaches onPreliminaryInfoChanged. An
        // error is logged and ends this subscription until the next attach.
        disposables.add(OrderManager.getInstance().getPreliminarySubject().debounce(1500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreliminaryInfoChanged, ErrorLogger.getInstance()::logError));
    }

    private void subscribeScrollFinished() {
        disposables.add(scrollFinishedSubject.debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onScrollFinished)
                .subscribe());
    }

    /**
     * Rebuilds the list and scrolls to the selection; a null value is ignored.
     */
    private void onPreliminaryInfoChanged(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo != null) {
            updateList();
        }
    }

    private void onScrollFinished(Integer integer) throws Exception {
        // Redraws every item after scrolling settles, so the highlight matches the current
        // selection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread 300 ms after a cost-mode switch disabled the controls.
     */
    private void enableControls() throws Exception {
        listener.setControlsEnabled(true);
    }

    /**
     * Controls must wait for a preliminary cost if either OrderManager flag is set.
     */
    private boolean shouldWaitPreliminaryCost() {
        boolean allowedWhenLongLength = OrderManager.getInstance().isAllowedWhenLongLength();
        boolean needWaitPreliminaryCost = OrderManager.getInstance().needWaitPreliminaryCost();
        return allowedWhenLongLength || needWaitPreliminaryCost;
    }

    // Слушатель отключает себя после остановки прокрутки
    private RecyclerView.OnScrollListener createScrollListener(final int position) {
        // Each call builds a one-shot listener bound to its own target position. Any state other
        // than idle marks the list as scrolling; idle publishes the position and clears the flag
        // later.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recycler.removeOnScrollListener(this);

                    scrollFinishedSubject.onNext(position);

                    // The 250 ms delay equals the scroll-finished debounce, so isScrolling stays
                    // true until about when the redraw fires.
                    new Handler().postDelayed(this::resetScrolling, 250L);
                } else {
                    isScrolling = true;
                }
            }

            private void resetScrolling() {
                isScrolling = false;
            }
        };
    }

    private void updateList() {
        // getWorkingList returns null when neither groups nor types mode is on. The adapter then
        // gets an empty list instead.
        List<CrewType> crewTypeList = getWorkingList();

        if (crewTypeList != null) {
            adapter.setCrewTypes(crewTypeList);
        } else {
            adapter.setCrewTypes(new ArrayList<>());
        }

        scrollToSelectedCrewType();
    }

    private void scrollToSelectedCrewType() {
        CrewType selectedCrewType = CrewTypesManager.getInstance().getSelectedCrewType();

        // для группы ищем подходящий тип внутри неё
        if (OrderManager.getInstance().isCrewGroupsMode()) {
            // In group mode, a selected super-group or packet-group type without preliminary cost
            // is replaced by its group's main type. The list is then scrolled to that type's row.
            if (selectedCrewType != null &&
                    !selectedCrewType.isPreliminaryCost() &&
                    (selectedCrewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP ||
                            selectedCrewType.isPacketGroup())) {
                selectedCrewType = CrewTypesManager.getInstance().getGroupMainCrewType(selectedCrewType);
            }
        }

        if (selectedCrewType != null) {
            scrollToCrewType(selectedCrewType);
        }
    }

    private void scrollToCrewType(CrewType selectedCrewType) {
        List<CrewType> list = getWorkingList();

        if (list == null || list.isEmpty()) {
            return;
        }

        // If no entry matches, the loop ends with position equal to list.size(), for example 3 for
        // a three-item list, and that value is used below.
        int position = 0;

        for (int size = list.size(); position < size; position++) {
            CrewType crewType = list.get(position);
            // Entries match by group name, not by equals, so any type belonging to a group finds
            // that group's row.
            if (crewType != null && crewType.getGroupName().equals(selectedCrewType.getGroupName())) {
                break;
            }
        }

        // The listener is registered even when the scroll below is skipped. It then fires when the
        // scroll already in progress stops, and still publishes this position.
        recycler.addOnScrollListener(createScrollListener(position));

        if (!isScrolling) {
            recycler.smoothScrollToPosition(position);
        }
    }

    private void logCrewGroupClick(CrewType crewType) {
        Bundle bundle = new Bundle();
        bundle.putString("crew_group", crewType.getGroupName().trim());
        Analytics.getInstance().logEvent("on_crew_group_click", bundle);
    }

    private void selectCrewType(CrewType crewType) {
        // Order matters here: the selection is stored first, so the redraw and the scroll that
        // follow both see the new selection.
        setSelectedCrewType(crewType);
        adapter.notifyDataSetChanged();

        scrollToCrewType(crewType);

        logCrewGroupClick(crewType);
    }

    private void setSelectedCrewType(CrewType type) {
        // This is the previous selection, read before it is replaced. Every comparison below is
        // old versus new.
        CrewType selected = CrewTypesManager.getInstance().getSelectedCrewType();

        if (OrderManager.getInstance().isCrewGroupsMode()) {
            type = resolveCrewType(type);
        }

        // On a switch to a different type, service choices are reset and then carried over from
        // the old type to the new one.
        if (selected != null && type != null && !selected.equals(type)) {
            CrewTypeServicesManager.getInstance().reset();
            CrewTypeServicesManager.getInstance().transferServices(selected, type);
        }

        // The new type is stored only when a previous selection exists and the new type is
        // non-null.
        if (selected != null && type != null) {
            if (type.isPacket() && type.getPacketGroupName() != null &&
                    !type.getPacketGroupName().isEmpty() && selected.isPacket() && selected.getPacketGroupName() != null && !selected.getPacketGroupName().isEmpty()) {
                type.getPacketGroupName().equals(selected.getPacketGroupName());
            }
            CrewTypesManager.getInstance().setSelectedCrewType(type);
        }

        // False whenever either type is null; otherwise it compares tariff ids.
        boolean tariffWasChanged = selected != null && type != null && !selected.getTariffId().equals(type.getTariffId());
        Analytics.getInstance().setTariffChanged(tariffWasChanged);

        // PricingManager follows the new type's preliminary-cost flag, which is false when the
        // type is null.
        boolean isPreliminaryCost = type != null && type.isPreliminaryCost();
        PricingManager.getInstance().setPreliminaryCost(isPreliminaryCost);

        // тип сменился между предварительной стоимостью и обычным
        if (selected != null && type != null && (selected.isPreliminaryCost() && !type.isPreliminaryCost() || !selected.isPreliminaryCost() && type.isPreliminaryCost())) {
            OrderManager.getInstance().setNeedCostRecalculation(true);

            // Marks the order being followed, if there is one; before an order exists there is
            // nothing to mark.
            if (OrderManager.getInstance().getCurrentOrder() != null) {
                OrderManager.getInstance().getCurrentOrder().setChanged(true);
                OrderManager.getInstance().getCurrentOrder().setChangeDate(new Date());
            }

            // The payment flag is set only for a switch between preliminary cost and metered, in
            // either direction. A switch from preliminary cost to a non-metered type sets only the
            // recalculation flag.
            if ((selected.isPreliminaryCost() && type.isMetered()) || (selected.isMetered() && type.isPreliminaryCost())) {
                OrderManager.getInstance().setNeedPaymentUpdate(true);
            }

            // Controls are disabled, then re-enabled 300 ms later on the main thread. The timer is
            // held in disposables, so a detach within those 300 ms cancels it and enableControls
            // does not run.
            if (shouldWaitPreliminaryCost() && listener != null) {
                listener.setControlsEnabled(false);
                disposables.add(Completable.timer(300, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::enableControls, ErrorLogger.getInstance()::logError));
            }
        } else if ((selected != null && type != null && (selected.isFixedCost() && !type.isFixedCost() || !selected.isFixedCost() && type.isFixedCost()))) {
            OrderManager.getInstance().setNeedCostRecalculation(true);
        }

        // The delivery flag is always overwritten from the new type, and becomes false for a null
        // type.
        boolean valueFromType = type != null && type.isDelivery();
        OrderManager.getInstance().setDeliveryOrder(valueFromType);

        // Delivery and rental types clear both the selected options and the services of the
        // current order, if there is one.
        if (valueFromType || (type != null && type.isRental())) {
            OrderManager.getInstance().clearSelectedOptions();
            if (OrderManager.getInstance().getCurrentOrder() != null) {
                OrderManager.getInstance().getCurrentOrder().clearServices();
            }
        }

        // The listener is told on every call, even when the new type equals the old one.
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }

    // подбирает пакетный тип для выбранной группы
    private CrewType resolveCrewType(CrewType selected) {
        // In types mode, and for preliminary-cost entries, the clicked item is used as it is.
        if (OrderManager.getInstance().isCrewTypesMode() || selected.isPreliminaryCost()) {
            return selected;
        }

        // If the current selection is already a packet or packet-group type of this group, it is
        // kept. Clicking the same group again therefore keeps the packet chosen earlier.
        CrewType packageCrewType = CrewTypesManager.getInstance().getSelectedCrewType();

        if (packageCrewType != null &&
                (packageCrewType.isPacket() || packageCrewType.isPacketGroup()) &&
                packageCrewType.getPacketGroupName() != null &&
                packageCrewType.getPacketGroupName().equals(selected.getGroupName())) {
            return packageCrewType;
        }

        // Otherwise the first packet type found for the group is used. An empty result, or a null
        // first entry, falls back to the clicked group itself.
        List<CrewType> list = CrewTypesManager.getInstance().findPacketCrewTypes(selected);
        if (!list.isEmpty()) {
            CrewType crewTypeFind = list.get(0);
            if (crewTypeFind != null) {
                return crewTypeFind;
            }
        }

        return selected;
    }

    public void onItemClick(final CrewType crewType) {
        if (selectable && crewType != null) {
            if (partialSelectable) {
                // In partial mode, only packet groups or entries that are neither
                // preliminary-cost, rental nor delivery are selectable. For example, a rental type
                // that is not a packet group is ignored without feedback.
                if (crewType.isPacketGroup() || (!crewType.isPreliminaryCost() && !crewType.isRental() && !crewType.isDelivery())) {
                    selectCrewType(crewType);

                    if (isAttachedToWindow()) {
                        vibrate();
                    }
                }
            } else {
                selectCrewType(crewType);

                if (isAttachedToWindow()) {
                    vibrate();
                }
            }
        }
    }

    public void onItemDoubleClick(CrewType item) {
        // Double clicks are ignored in partial mode, and also when no listener is set.
        if (selectable && listener != null && !partialSelectable) {
            listener.onCrewTypeDoubleClicked(item);
            logCrewGroupDoubleClick();
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(75);
        }
    }

    @Override
    public void updateView() {
        updateList();
    }

    /**
     * The adapter keeps no selection of its own (it highlights the selected type), so it is redrawn.
     */
    public void clearSelection() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both subscriptions are made again here because detach clears them.
        // CompositeDisposable.clear, unlike dispose, leaves the container usable for new
        // additions.
        subscribeScrollFinished();
        subscribePreliminaryInfo();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions are cleared before the superclass handles the detach.
        clearSubscriptions();
        super.onDetachedFromWindow();
    }

    public void clearSubscriptions() {
        disposables.clear();
    }

    public int getViewOriginalHeight() {
        int approximateHeight = (int) getContext().getResources().getDimension(R.dimen.crew_types_container_approximate_height);
        // Before the first non-zero size change, originalHeight is 0, so the dimension resource
        // decides the result.
        return Math.max(originalHeight, approximateHeight);
    }

    public List<CrewType> getWorkingList() {
        List<CrewType> supportedTypeList = null;

        // If both mode flags are set, groups mode wins. If neither is set, the result is null.
        if (OrderManager.getInstance().isCrewGroupsMode()) {
            supportedTypeList = CrewTypesManager.getInstance().getCrewGroups();
        } else if (OrderManager.getInstance().isCrewTypesMode()) {
            supportedTypeList = CrewTypesManager.getInstance().getCrewTypes(true, true);
        }

        return supportedTypeList;
    }

    public void logCrewGroupDoubleClick() {
        Analytics.getInstance().logEvent("on_crew_group_double_click", new Bundle());
    }

    public void refreshList() {
        updateList();
    }

    public void updateHeight() {
        LinearLayout container = findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        // The container takes the larger of AnimationHelper's target height and
        // getViewOriginalHeight.
        layoutParams.height = Math.max(AnimationHelper.getTargetHeight(this), getViewOriginalHeight());
        container.setLayoutParams(layoutParams);
        container.requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps only the first non-zero height. If the first change reports 0, a later change gets
        // another chance to set it.
        if (originalHeight == 0) {
            originalHeight = getHeight();
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only clicks follow the partial flag; the adapter draws every item alike.
     */
    public void setPartialSelectable(boolean isPartial) {
        partialSelectable = isPartial;
    }
}
