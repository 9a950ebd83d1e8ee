package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import addresslist.AddressKind;
import app.map.CreateOrderMapSetup;
import app.order.OrderManager;
import app.payments.PaymentManager;
import cities.City;
import crews.Crew;
import crewtypes.CrewTypeManager;
import dialogs.DialogBuilder;
import enums.CrewTab;
import enums.OrderStateKind;
import geo.MapPoint;
import geo.MapObjectDescriptor;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import mapdata.MapMode;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.OrderDisplayStates;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

/**
 * The active order: the car and the route on the map, the order content (addresses, crew, options)
 * and the control row (cancel, call the driver, chat). The order is followed while the screen is
 * shown; a finished order opens the finish screen, an aborted one the main screen. Before the order
 * is created (startForCrewPick) the content lists the cars to pick from.
 */
public class SelectCrewActivity extends MenuActivity implements MapViewBase.MapListener {

    /** The car picking before the order: its result, RESULT_OK, is the car picked (the draft's selected crew). */
    public static final int REQUEST_CREW_PICK = 458;

    private static OrdersHistoryActivity.ExitCallback exitCallback;

    private MapViewBase mapView;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private ViewGroup overlayContainer;
    private Disposable orderSubscription;
    /** The open panel's Done (or Select): what OrderContentView gave with setActionButtonState. */
    private Button actionButton;
    private Runnable buttonAction;

    /**
     * Opens the order on top of the caller; callback, when given, runs once the screen is left.
     */
    public static void startWithHistory(Context context, OrdersHistoryActivity.ExitCallback callback) {
        exitCallback = callback;
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    /**
     * Opens the order as the only screen, as from a launcher shortcut.
     */
    public static void startFromShortcut(Context context) {
        exitCallback = null;
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the picking of a car for the order not created yet: the cars offered (AppSettings' crew
     * lists) are listed, and the one tapped is ordered.
     */
    public static void startForCrewPick(Activity activity) {
        exitCallback = null;
        activity.startActivityForResult(new Intent(activity, SelectCrewActivity.class), REQUEST_CREW_PICK);
    }

    public TabLayout getTabLayout() {
        return findViewById(R.id.select_crew_tab_layout);
    }

    public void showKey(EditText editText) {
        showKeyboard(editText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuMode(MenuMode.SELECT_CREW_ACTIVITY);
        initLayout(R.layout.activity_select_crew);
        overlayContainer = findViewById(R.id.select_crew_overlay_container);
        actionButton = findViewById(R.id.select_crew_action_button);
        actionButton.setOnClickListener(v -> onActionButtonClick());

        mapView = new CreateOrderMapSetup().initMap(this, this);
        if (mapView != null) {
            mapView.setDisplayType(MapViewBase.DisplayType.UPDATE_ORDER);
            mapView.setShouldUseGeocoding(false);
            mapView.setMarkersDisplayingType(MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            showContent(R.id.map_container, mapView);
        }

        orderContentView = new OrderContentView(this);
        orderContentView.initViews();
        orderContentView.setListener(new ContentListener());
        showContent(R.id.order_content_container, orderContentView);

        orderControlView = new OrderControlView(this);
        orderControlView.setListener(new ControlListener());
        showContent(R.id.order_control_container, orderControlView);
        if (!OrderManager.getInstance().isOrderCreated()) {
            orderControlView.setVisibility(View.GONE);
            orderContentView.updateViews();
            orderContentView.hideDetailAndEdits();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!OrderManager.getInstance().isOrderCreated()) {
            return;
        }
        orderSubscription = OrderManager.getInstance().observeCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderUpdated, ErrorLogger.getInstance()::logError);
    }

    @Override
    protected void onPause() {
        if (orderSubscription != null) {
            orderSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.release();
        }
        orderContentView.releaseViews();
        orderControlView.clearListener();
        if (isFinishing() && exitCallback != null) {
            exitCallback.onExit();
            exitCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes the chat or the cancel form first, then the drawer; leaving goes to the main
     * screen while the order goes on.
     */
    @Override
    public void onBackPressed() {
        if (overlayContainer.getChildCount() > 0) {
            overlayContainer.removeAllViews();
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            MainActivity.start(this);
            finish();
        }
    }

    private void onOrderUpdated(Order order) {
        String status = order.getStatus();
        if (Order.getCompletedStatuses().contains(status)) {
            if ("aborted".equals(status)) {
                MainActivity.start(this);
            } else {
                PaymentManager.getInstance().clearPayment();
                FinishOrderActivity.startWithoutState(this);
            }
            finish();
            return;
        }

        MapMode mapMode = MapMode.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
        if (Order.getWaitingStatuses().contains(status)) {
            orderControlView.showWaitingLayout();
        } else if ("crew_at_place".equals(status)) {
            orderControlView.showClientComingLayout(true);
        } else if ("client_inside".equals(status)) {
            orderControlView.showOrderLayout(true);
            mapMode = MapMode.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
        } else {
            orderControlView.showAssignedCrewLayout(true);
        }
        // A created order: a car is searched for it, or its crew is on the way (the content's first
        // state, picking among the free cars, put their pager over the whole screen).
        orderContentView.setOrderState(order.getCrew() != null
                ? OrderStateKind.UPDATING_CREATED_ORDER_STATE : OrderStateKind.ORDER_AUTO_SEARCH);
        showOrderContent();
        if (mapView != null) {
            mapView.setMarkersDisplayingType(mapMode);
            mapView.refresh();
        }
    }

    /** The details show the status and the crew themselves: the collapsed header above them goes. */
    private void showOrderContent() {
        orderContentView.updateViews();
        orderContentView.showInfoTextForState();
    }

    private void showOverlay(View view) {
        overlayContainer.removeAllViews();
        // The chat and the cancel form stand over the order's content, which must not show through.
        view.setBackgroundResource(R.color.white);
        overlayContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeOverlay() {
        overlayContainer.removeAllViews();
    }

    /**
     * The screen leaves before a state of the cancelled order comes, so the rider's orders are
     * loaded again, as a launch does: the cancelled one no longer counts among the active ones.
     */
    private void cancelOrder(OrderControlView.Dismissible onSuccess, OrderControlView.ErrorCallback onError) {
        compositeDisposable.add(OrderManager.getInstance().cancelOrder()
                .andThen(OrderManager.getInstance().loadOrders())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    onSuccess.onDismiss();
                    MainActivity.start(this);
                    finish();
                }, onError::onError));
    }

    /** A request the server refused: logged, and the rider is told in a dialog. */
    private void showErrorDialog(Throwable error, int titleId, int messageId) {
        ErrorLogger.getInstance().logError(error);
        DialogBuilder dialog = new DialogBuilder();
        dialog.setTitle(getString(titleId));
        dialog.setMessage(getString(messageId));
        dialog.setButtonText(getString(R.string.app_ok));
        dialog.show(getSupportFragmentManager(), null, this);
    }

    /** Sends the edited order; the order's panels stay closed until the server has it. */
    private void sendOrderChanges() {
        orderContentView.setOrderUpdatedNow(true);
        orderContentView.showOrderUpdateProgress(true);
        compositeDisposable.add(OrderManager.getInstance().updateCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    orderContentView.setOrderUpdatedNow(false);
                    orderContentView.showOrderUpdateProgress(false);
                })
                .subscribe(this::showOrderContent, error -> showErrorDialog(error,
                        R.string.dialog_alert_title, R.string.order_update_error_msg)));
    }

    /**
     * The panel's action closes it by done: the flag is up for the tariff page's confirmation and
     * again after the action (which lowers it) for the commit at the end of the fade, which sends.
     */
    private void onActionButtonClick() {
        if (buttonAction != null) {
            orderContentView.setDoneButtonClicked(true);
            buttonAction.run();
            orderContentView.setDoneButtonClicked(true);
        }
    }

    private void callDriver() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew crew = order != null ? order.getCrew() : null;
        String phone = crew != null ? crew.getPhone() : null;
        if (!TextUtils.isEmpty(phone)) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        }
    }

    /**
     * The row of order actions.
     */
    private final class ControlListener implements OrderControlView.Listener {

        /**
         * With cancel reasons the user picks one first; the form then cancels the order. Without
         * them the order is cancelled at once.
         */
        @Override
        public void onCancel() {
            if (!OrderManager.getInstance().isCancelReasonEnabled()) {
                onCancelConfirmed();
                return;
            }
            OrderCancelReasonView reasonView = new OrderCancelReasonView(SelectCrewActivity.this);
            reasonView.setListener(new CancelListener(reasonView));
            reasonView.setViewCloseListener(needExit -> closeOverlay());
            showOverlay(reasonView);
        }

        @Override
        public void onCancelConfirmed() {
            // A cancel the server refused is told as the cancel form does.
            cancelOrder(() -> { }, error -> showErrorDialog(error,
                    R.string.dialog_about_unable_to_cancel_order_title, R.string.dialog_about_unable_to_cancel_order_msg));
        }

        @Override
        public void onChat() {
            ChatView chatView = new ChatView(SelectCrewActivity.this);
            chatView.setWorkMode(ChatView.WorkMode.STATE);
            chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            chatView.setListener(new ChatListener());
            chatView.setDisplayState(OrderDisplayStates.OrderDisplayState.VISIBLE);
            showOverlay(chatView);
        }

        @Override
        public void onDriverCall() {
            callDriver();
        }

        /**
         * The rider accepts a raised price for a faster car: the crew type's acceleration
         * requirement gets its first raise (set for a flag) and goes to the server with the order;
         * the order's state then says it is accelerable, which hides the button.
         */
        @Override
        public void onAccelerate() {
            Order order = OrderManager.getInstance().getCurrentOrder();
            Requirement acceleration = order != null ? RequirementsManager.getInstance().getTipsRequirement(
                    CrewTypeManager.getInstance().getCrewTypeById(order.getCrewTypeId())) : null;
            if (acceleration == null) {
                return;
            }
            Requirement.Value value = acceleration.getValue();
            List<Double> raises = value.getTypeNumListValues();
            if (value.isLogicalValue()) {
                value.setCurrentValue(true);
            } else {
                value.setCurrentValue(raises != null && !raises.isEmpty() ? raises.get(0) : value.getTypeNumIncrement());
            }
            sendOrderChanges();
        }

        /** "I am coming" while the car waits at the place: the driver is told, and the button goes. */
        @Override
        public void onCrewAtPlace() {
            compositeDisposable.add(OrderManager.getInstance().clientIsComing()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        orderControlView.updateOrderNote();
                        orderControlView.hideClientComing();
                    }, ErrorLogger.getInstance()::logError));
        }

        @Override
        public void onClientInside() {
        }

        @Override
        public void onFinishShown() {
        }
    }

    /**
     * The cancel form: the reasons are those the server offers for the current order, shown with
     * what the cancel costs, and the cancel goes to the server.
     */
    private final class CancelListener implements OrderCancelReasonView.CancelReasonListener {

        private final OrderCancelReasonView reasonView;

        CancelListener(OrderCancelReasonView reasonView) {
            this.reasonView = reasonView;
        }

        @Override
        public void requestReasonsWithCallbacks(OrderControlView.Dismissible onSuccess, OrderControlView.ErrorCallback errorCallback) {
            compositeDisposable.add(OrderManager.getInstance().loadCancelReasons()
                    .andThen(OrderManager.getInstance().getCancelPenalty())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(penalty -> {
                        reasonView.showPenalty(penalty > 0 ? PaymentManager.getInstance().formatCurrency(penalty) : null);
                        onSuccess.onDismiss();
                    }, errorCallback::onError));
        }

        @Override
        public void requestCancelWithCallbacks(OrderControlView.Dismissible onSuccess, OrderControlView.ErrorCallback errorCallback) {
            cancelOrder(onSuccess, errorCallback);
        }

        @Override
        public void onScrollChanged(boolean isEnableToScrollDown, boolean isEnableToScrollUp) {
        }
    }

    private final class ChatListener implements ChatView.ChatListener {

        @Override
        public void onMessagesLoaded() {
        }

        @Override
        public void onNavigate(MapMode type) {
            closeOverlay();
            if (mapView != null) {
                mapView.setMarkersDisplayingType(type);
                mapView.refresh();
            }
        }

        @Override
        public void onHistoryPageNeeded() {
        }

        @Override
        public boolean handleError(Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
            return true;
        }

        @Override
        public void onClose() {
            closeOverlay();
        }

        @Override
        public void onAttached() {
        }

        @Override
        public void onDetached() {
        }
    }

    /**
     * The order content panel; edits made there go to the server with the order.
     */
    private final class ContentListener implements OrderContentView.OrderContentListener {

        @Override
        public void enterOrderEditMode(AddressKind kind, CreatedOrder order, Runnable finishEditor) {
            if (mapView != null) {
                mapView.setUpdatedOrderWorkCopy(order);
                mapView.moveToAddressType(kind);
            }
            finishEditor.run();
        }

        @Override
        public void onRequirementsChanged(CreatedOrder order) {
            sendOrderChanges();
        }

        @Override
        public void onRouteReady(City city) {
            if (mapView != null) {
                mapView.refresh();
            }
        }

        @Override
        public void hideBottomViews(Runnable runnable) {
            runnable.run();
        }

        @Override
        public boolean isInfoHidden() {
            return false;
        }

        @Override
        public void notifyCrewSelected() {
        }

        @Override
        public void setTopDividerVisible(boolean isVisible) {
        }

        @Override
        public void onSuggestedAddressesShown() {
        }

        @Override
        public void setCloseButtonVisible(boolean visible) {
        }

        /** While picking the car for the order not created yet, the car picked is ordered by the action button. */
        @Override
        public void onSelectedCrewChanged() {
            if (!OrderManager.getInstance().isOrderCreated()) {
                setActionButtonText(getString(R.string.create_order_btn_text));
                setActionButtonState(OrderManager.getInstance().hasSelectedCrew(), () -> {
                    setResult(RESULT_OK);
                    finish();
                }, false);
            }
        }

        @Override
        public void setCrewListVisible(boolean visible) {
        }

        @Override
        public void onCrewHighlighted(Crew crew) {
        }

        @Override
        public void showSelectGroupButton() {
        }

        @Override
        public void onScrollChanged(boolean isUp, boolean isDown) {
        }

        @Override
        public void onListTabSelected(CrewTab tab) {
        }

        @Override
        public void onAddressesEditClosed() {
        }

        @Override
        public void showActionButton() {
            actionButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void setIndicatorVisible(boolean visible) {
            getTabLayout().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setActionButtonText(String text) {
            actionButton.setText(text);
        }

        @Override
        public void setMainContainerDraggingState(boolean draggingState) {
        }

        /**
         * The action button shows while a panel is open and runs its action. A panel closed by done
         * (its action button, or the comment's and the phone's keyboard done) has put its edit into
         * the created order: the edit goes to the server.
         */
        @Override
        public void setActionButtonState(boolean visible, Runnable action, boolean doneButtonClicked) {
            actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            buttonAction = action;
            if (!visible && doneButtonClicked) {
                orderContentView.setDoneButtonClicked(false);
                sendOrderChanges();
            }
        }

        @Override
        public void onCrewGroupViewRestored() {
        }
    }

    // --- MapViewBase.MapListener ---

    @Override
    public void onAddressChanged() {
        orderContentView.onAddressChanged();
    }

    @Override
    public void onPreliminaryInfo(City city) {
        orderContentView.onRouteReady(city);
    }

    @Override
    public void onMarkerSelected(MapObjectDescriptor marker) {
    }

    @Override
    public void onPinPositionChanged(MapPoint point) {
    }

    @Override
    public void onMapInteraction() {
    }

    @Override
    public void onGeocodingStarted() {
    }

    @Override
    public void onAddressUpdated() {
    }

    @Override
    public void onGeocodingFinished() {
    }

    @Override
    public void onPreScreenCrewsShown() {
    }
}
