/*
 * A compound Android view for choosing when an order departs and, for pre-orders, a flight number.
 * It works in two modes: an uncreated order, whose draft is held by OrderManager, or a created
 * order being edited through updatedOrder. updateState runs the load path for the current mode. If
 * the payment method is already known, the picker shows at once. Otherwise a spinner shows while
 * it loads off the main thread. showPicker then sets the picker's bounds from DateLimits and posts
 * a measure step, then a date step that clamps the stored date and writes it back. Date, switch
 * and flight number edits write to the draft or updatedOrder and notify the PreOrderListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import analytics.Analytics;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import dates.DateFormatter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import logging.ErrorLogger;

import paymentmethods.PaymentMethod;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import utils.DateUtils;
import screen.ScreenUtils;

/**
 * Registers itself as the picker's date-changed listener in setupPicker, so onDateChanged receives
 * every scroll of the wheels.
 */
public class MenuSelectPreOrderView extends ActivatableMenuView implements SingleDateAndTimePicker.OnDateChangedListener {
    /**
     * Used only as the tag for the debug messages below.
     */
    public static final Class<?> PICKER_CLASS = SingleDateAndTimePicker.class;

    /**
     * Debug logging helpers; only logMinDate fixes Locale.US, which formats its minute offset.
     */
    static class PickerLog {
        static void logOrderDate(Calendar calendar) {
            ErrorLogger.getInstance().debug(PICKER_CLASS, String.format("Get order date: %s", calendar.getTime()));
        }

        static void logMaxDate(Calendar calendar) {
            ErrorLogger.getInstance().debug(PICKER_CLASS, String.format("Max date: %s", calendar.getTime()));
        }

        static void logMinDate(Calendar calendar, int minTime) {
            ErrorLogger.getInstance().debug(PICKER_CLASS, String.format(Locale.US, "Min date: %1$s offset: %2$d mins", calendar.getTime(), minTime));
        }

        static void logSetOrderDate(Date date) {
            ErrorLogger.getInstance().debug(PICKER_CLASS, String.format("Set order date: %s", date));
        }
    }

    /**
     * Bounds are recomputed from the clock and OrderManager on each call, and each call returns a
     * new Calendar that callers may change freely.
     */
    public static class DateLimits {
        /**
         * Starts from the current time as converted by DateFormatter and shifts it by the payment
         * method's offset minus the offset DateFormatter reports. It then adds getMaxCrewCount()
         * as minutes. Example: payment offset 180 and reported offset 120 give precision 60, so
         * the date moves one hour ahead before the extra minutes are added.
         */
        public static Calendar getMinDate() {
            final PaymentMethod paymentMethod = OrderManager.getInstance().getOrderDraft().getPaymentMethod();

            // Only the instant is kept; minDate itself comes from Calendar.getInstance(), so it
            // uses the default time zone.
            final Date date = DateFormatter.getInstance().convertCalendar(Calendar.getInstance()).getTime();
            final Calendar minDate = Calendar.getInstance();
            minDate.setTime(date);

            final int utcOffset = DateFormatter.getInstance().getOffsetMinutes(minDate);

            // Stays 0 when there is no payment method or the two offsets match, and that is the
            // value logged.
            int precision = 0;
            if (paymentMethod != null) {
                final int paymentOffset = paymentMethod.getOffsetMinutes();
                if (paymentOffset != utcOffset) {
                    precision = paymentOffset - utcOffset;
                    minDate.add(Calendar.MINUTE, precision);
                }
            }

            minDate.add(Calendar.MINUTE, OrderManager.getInstance().getMaxCrewCount());
            PickerLog.logMinDate(minDate, precision);
            return minDate;
        }

        /**
         * Starts from the minimum date. With cleanTime, it sets 23:59:60, which a lenient Calendar
         * rolls to 00:00:00 of the next day while keeping the current milliseconds. It then adds
         * getMinTime() days. Example: a minimum of 14:25 on day D and getMinTime() of 7 give 00:00
         * on day D+8.
         */
        public static Calendar getMaxDate(boolean cleanTime) {
            final Calendar maxDate = getMinDate();
            if (cleanTime) {
                maxDate.set(Calendar.HOUR_OF_DAY, 23);
                maxDate.set(Calendar.MINUTE, 59);
                maxDate.set(Calendar.SECOND, 60);
            }
            maxDate.add(Calendar.DAY_OF_MONTH, OrderManager.getInstance().getMinTime());
            PickerLog.logMaxDate(maxDate);
            return maxDate;
        }
    }

    /**
     * Holds the payment method loads; clearing it on detach disposes them, so no callback touches
     * the views afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView titleView, warningView;
    private ProgressBar progressBar;
    private SingleDateAndTimePicker dateTimePicker;
    private SwitchCompat preOrderSwitch;
    private ViewGroup rootLayout;
    /**
     * pickerHeight is measured once (0 means not yet measured) and is the expand target;
     * flightNumberHeight is whatever the layout params held before updateFlightNumberLayoutHeight
     * overwrote them.
     */
    private int pickerHeight, flightNumberHeight;
    private View divider;
    private EditText flightNumberEdit;
    private LinearLayout flightNumberLayout;
    private PreOrderListener listener;
    /**
     * Chooses whether reads and writes go to the OrderManager draft or to updatedOrder; any other
     * value, null included, skips both date write paths.
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    /**
     * The created order being edited; in created mode, date and flight number edits are written
     * here, not to the draft.
     */
    private CreatedOrder updatedOrder;

    /**
     * Both constructors run initialize while workMode still holds its default, since setWorkMode
     * can only be called after construction.
     */
    public MenuSelectPreOrderView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Refresh entry point: loads picker state for the mode, then the title. In created mode, it
     * also re-sizes the flight number row and shows it only when isPreOrderAllowed holds.
     */
    @Override
    public void updateState() {
        loadPreOrderState();
        updateTitleVisibility();
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            updateFlightNumberLayoutHeight();
            flightNumberLayout.setVisibility(isPreOrderAllowed() ? VISIBLE : GONE);
        }
    }

    /**
     * A refresh of the page loads its state.
     */
    @Override
    protected void updateView() {
        updateState();
    }

    @Override
    public void refreshItems() {
        // Nothing to do
    }

    /**
     * Accepts the scrolled date only if it lies within freshly computed bounds, both ends
     * inclusive. A date outside them is ignored, so the stored date keeps its last accepted value.
     */
    @Override
    public void onDateChanged(String displayed, Date date) {
        final Date minDate = DateLimits.getMinDate().getTime();
        final Date maxDate = DateLimits.getMaxDate(true).getTime();
        if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
            setDepartureTime(date);
        }
    }

    public CreatedOrder getUpdatedOrder() {
        return this.updatedOrder;
    }
    /**
     * Compact padding applies only on small screens when a pre-order with a flight number is
     * allowed; the flight number field is filled from the mode's order and gets its watcher here.
     */
    public void initialize() {
        if (ScreenUtils.isSmallScreen() && isPreOrderAllowed()) {
            applyCompactPadding();
        }
        updateFlightNumberLayoutHeight();
        setupFlightNumberField();
        setupFlightNumberTitle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Moves the wheels to now on attach; the posted applyPreOrderDate later replaces this with
        // the clamped pre-order date.
        dateTimePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending loads are disposed before the base class detaches, so their callbacks never run
        // on a detached view.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean active) {
        // Nothing to do
    }
    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }
    public void setUpdatedOrder(CreatedOrder order) {
        updatedOrder = order;
    }
    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * A missing draft leaves the view as it is; a draft that already has a payment method shows
     * the picker at once.
     * Otherwise a spinner shows while the payment method loads, and both the success and the error
     * paths end in showPicker.
     */
    private void loadUncreatedOrderState() {
        final ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return;
        }
        if (orderDraft.getPaymentMethod() != null) {
            showPicker();
            return;
        }
        showLoading();

        // The load runs on the io scheduler and its result is observed on the main thread, because
        // both callbacks change views.
        final Disposable disposable =
                DateFormatter.getInstance()
                        .loadDraftPaymentMethod()
                        .toMaybe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onUncreatedOrderLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    /**
     * Expands to pickerHeight, which stays 0 until onPickerMeasured has measured the picker. The
     * warning is shown only for hidden orders.
     */
    private void showPickerWithAnimation() {
        if (OrderManager.getInstance().isOrderHidden()) {
            warningView.setVisibility(VISIBLE);
        }
        AnimationUtils.animateHeight(rootLayout, dateTimePicker, pickerHeight, true);
        divider.setVisibility(VISIBLE);
    }

    /**
     * The title shows for extended orders and in created mode, and is cleared and removed
     * otherwise.
     */
    private void updateTitleVisibility() {
        if (OrderManager.getInstance().isExtendedOrder() || isCreatedOrderMode()) {
            titleView.setText(R.string.requirements_views_pre_order_time);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private void animateFlightNumberLayoutIn() {
        if (isPreOrderAllowed()) {
            AnimationUtils.animateHeight(rootLayout, flightNumberLayout, flightNumberHeight, true);
        }
    }

    /**
     * Common end of both load paths: hides the spinner, enables the picker, and reconfigures its
     * bounds, listener, switch and warning text on each call.
     */
    private void showPicker() {
        progressBar.setVisibility(GONE);

        dateTimePicker.setVisibility(VISIBLE);
        dateTimePicker.setEnabled(true);

        setupPicker();
        setupPreOrderSwitch();
        showWarningText();

        dateTimePicker.invalidate();
    }

    private void onLoadError(Throwable e) {
        showPicker();
        ErrorLogger.getInstance().logError(e);
    }

    /**
     * INVISIBLE rather than GONE keeps the picker's space in the layout while the spinner shows.
     */
    private void showLoading() {
        dateTimePicker.setVisibility(INVISIBLE);
        dateTimePicker.setEnabled(false);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Posted so the date is applied after messages already queued on the picker, such as the
     * measure step that setupPicker posts.
     */
    private void updatePickerDate() {
        dateTimePicker.post(this::applyPreOrderDate);
    }

    private void applyCompactPadding() {
        dateTimePicker.setPadding(0, 0, 0, 0);
        final int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(textSize);

        final int smallMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
        final int mediumMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        preOrderSwitch.setPadding(mediumMargin, smallMargin, mediumMargin, smallMargin);
    }

    private void showWarningText() {
        if (warningView != null) {
            warningView.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    /**
     * Collapses the picker to zero height; onPickerMeasured passes false so the first layout of an
     * immediate order has no animation.
     */
    private void hidePickerWithAnimation(boolean showAnimation) {
        if (OrderManager.getInstance().isOrderHidden()) {
            warningView.setVisibility(GONE);
        }
        AnimationUtils.animateHeight(rootLayout, dateTimePicker, 0, showAnimation);
        divider.setVisibility(GONE);
    }

    /**
     * Uncreated mode reads only the draft. Created mode tries updatedOrder, then the current
     * order, then the draft. Null is returned when none exists or the mode is unset.
     */
    private String getFlightNumberText() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            final ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                return orderDraft.getFlightNumber();
            }
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (this.updatedOrder != null) {
                return this.updatedOrder.getFlightNumber();
            }
            final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            if (currentOrder != null) {
                return currentOrder.getFlightNumber();
            }
            final ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                return orderDraft.getFlightNumber();
            }
        }
        return null;
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }

            // Text is trimmed and upper-cased, so " su 100 " is stored as "SU 100"; the field
            // itself keeps what was typed. Uncreated mode stores even an empty string in the draft
            // and notifies the listener. Created mode stores null for empty text in updatedOrder
            // and does not notify.
            @Override
            public void afterTextChanged(Editable s) {
                if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
                    final String fn = s.toString().trim().toUpperCase();
                    setFlightNumberText(fn);
                    if (listener != null) {
                        listener.onPreOrderChanged();
                    }
                } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
                    if (updatedOrder != null) {
                        final String fn = s.toString().trim().toUpperCase();
                        updatedOrder.setFlightNumber(fn.isEmpty() ? null : fn);
                    }
                }
            }
        };
    }

    /**
     * Any mode other than uncreated, null included, takes the created-order path.
     */
    @SuppressWarnings({"ConstantConditions"})
    private Calendar getPreOrderDate() {
        if (this.workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        } else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    /**
     * Falls back to the draft-based date when there is no updatedOrder, its immediate flag is null
     * or true, or a NullPointerException occurs. Otherwise it takes the order's date and shifts it
     * by the order's offset minus the current one. Example: 180 and 120 add 60 minutes;
     * setCreatedOrderDateTime later subtracts them again.
     */
    private Calendar getPreOrderDateForCreatedOrder() {
        try {
            final Calendar departureTime = DateFormatter.getInstance().convertCalendar(DateFormatter.getInstance().getCurrentCalendar(isCreatedOrderMode()));
            if (this.updatedOrder == null ||  this.updatedOrder.isImmediate() == null || this.updatedOrder.isImmediate()) {
                return getPreOrderDateForUncreatedOrder();
            } else {
                departureTime.setTime(this.updatedOrder.getDate());
                // Shift by the difference between the order's offset and the current one
                PaymentMethod orderPaymentMethod = this.updatedOrder.getPaymentMethod();
                PaymentMethod walletPaymentMethod = DateFormatter.getInstance().getCurrentPaymentMethod();
                if (orderPaymentMethod != null && walletPaymentMethod != null) {
                    int offset = orderPaymentMethod.getOffsetMinutes() - walletPaymentMethod.getOffsetMinutes();
                    departureTime.add(Calendar.MINUTE, offset);
                }
            }
            return departureTime;
        } catch (NullPointerException ignored) {
            return getPreOrderDateForUncreatedOrder();
        }
    }

    /**
     * Starts from now, as converted by DateFormatter for the current mode, and uses the draft's
     * date instead only when the draft is a pre-order with a date.
     */
    private Calendar getPreOrderDateForUncreatedOrder() {
        final Calendar departureTime = DateFormatter.getInstance().convertCalendar(DateFormatter.getInstance().getCurrentCalendar(isCreatedOrderMode()));
        final ActiveOrder order = OrderManager.getInstance().getOrderDraft();
        if (order != null && !order.isImmediate()
                && order.getDate() != null) {
            departureTime.setTime(order.getDate());
        }
        PickerLog.logOrderDate(departureTime);
        return departureTime;
    }

    /**
     * Sets 5-minute steps, five visible rows, day display and bounds computed at this moment.
     * Removing the listener before adding it keeps a single registration across repeated
     * showPicker calls.
     */
    private void setupPicker() {
        final OrderManager orderManager = OrderManager.getInstance();

        dateTimePicker.setSelectorColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent));
        dateTimePicker.setStepMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setVisibleItemCount(5);
        dateTimePicker.setMinDate(DateLimits.getMinDate().getTime());
        dateTimePicker.setMaxDate(DateLimits.getMaxDate(true).getTime());
        dateTimePicker.removeOnDateChangedListener(this);
        dateTimePicker.addOnDateChangedListener(this);

        dateTimePicker.post(() -> onPickerMeasured(orderManager));
    }

    /**
     * The switch mirrors the draft's immediate flag and is visible only in uncreated mode.
     * setChecked runs before the listener is replaced, so on a repeat call a state change here
     * reaches the previous listener. The new listener captures this draft object.
     */
    private void setupPreOrderSwitch() {
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        preOrderSwitch.setChecked(!orderDraft.isImmediate());
        preOrderSwitch.setVisibility(workMode == MenuCommentView.WorkMode.UNCREATED_ORDER ? VISIBLE : GONE);
        preOrderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPreOrderSwitchChanged(orderDraft, buttonView, isChecked));

    }

    /**
     * Collapses the row, clears the draft's flight number and notifies the listener.
     */
    private void hideFlightNumber() {
        AnimationUtils.animateHeight(rootLayout, flightNumberLayout, 0, true);
        setFlightNumberText(null);
        if (this.listener != null) {
            this.listener.onPreOrderChanged();
        }
    }

    /**
     * The layout is inflated into this view before bindViews, because every later step reads the
     * bound fields.
     */
    private void initViews() {
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_requirements_pre_order, this, true);
        bindViews();
        initialize();
    }

    private void setupFlightNumberField() {
        final String number = getFlightNumberText();
        flightNumberEdit.setText(number);
        flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
    }

    /**
     * Records the current height before overwriting it. On the first call that is the layout's own
     * value; on later calls it is WRAP_CONTENT or 0 from the previous call, and
     * animateFlightNumberLayoutIn expands to it.
     */
    private void updateFlightNumberLayoutHeight() {
        final ViewGroup.LayoutParams flightNumberParams = flightNumberLayout.getLayoutParams();
        flightNumberHeight = flightNumberParams.height;
        flightNumberParams.height = isPreOrderAllowed() ? LayoutParams.WRAP_CONTENT : 0;
        flightNumberLayout.setLayoutParams(flightNumberParams);
    }

    private void setupFlightNumberTitle() {
        final TextView titleText = findViewById(R.id.flight_number_title);
        titleText.setText(R.string.menu_select_flight_number_title);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        progressBar = findViewById(R.id.time_zone_load_progress);
        rootLayout = findViewById(R.id.requirements_pre_order_root);
        dateTimePicker = findViewById(R.id.requirements_datetime);
        preOrderSwitch = findViewById(R.id.requirements_switch);
        preOrderSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberEdit = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        warningView = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
    }

    private boolean isCreatedOrderMode() {
        return workMode != null && workMode == MenuCommentView.WorkMode.CREATED_ORDER;
    }

    /**
     * Always requires the flight number feature. Uncreated mode also needs a draft that is not
     * immediate. Created mode checks the current order's pre-order flag, not updatedOrder, and
     * returns false when there is no current order.
     */
    private boolean isPreOrderAllowed() {
        final OrderManager orderManager = OrderManager.getInstance();
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            final ActiveOrder orderDraft = orderManager.getOrderDraft();
            return orderManager.isFlightNumberEnabled() && orderDraft != null && !orderDraft.isImmediate();
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            final Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                return orderManager.isFlightNumberEnabled() && order.isPreOrder();
            }
        }
        return false;
    }

    /**
     * Measures with UNSPECIFIED specs to get the picker's natural height, stored only once. The
     * draft's immediate flag is read before the mode check, so a draft is needed in both modes. An
     * immediate draft in uncreated mode collapses the picker without animation; every other case
     * expands it.
     */
    private void onPickerMeasured(OrderManager orderManager) {
        dateTimePicker.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        if (pickerHeight == 0) {
            pickerHeight = dateTimePicker.getMeasuredHeight();
        }

        if (orderManager.getOrderDraft().isImmediate() && workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            dateTimePicker.setVisibility(GONE);
            hidePickerWithAnimation(false);
            dateTimePicker.setVisibility(VISIBLE);
        } else {
            showPickerWithAnimation();
        }

        updatePickerDate();
    }

    /**
     * Reverses the shift from getPreOrderDateForCreatedOrder: current offset minus the order's.
     * Example: wallet 120 and order 180 turn a picked 15:00 into 14:00. Nothing is stored without
     * an order payment method or when formatting yields an empty string. Formatting uses the
     * wallet method, or PaymentMethod.DEFAULT when there is none.
     */
    private void setCreatedOrderDateTime(Date newDate) {
        if (updatedOrder == null || newDate == null) return;

        PaymentMethod orderPaymentMethod = this.updatedOrder.getPaymentMethod();
        PaymentMethod walletPaymentMethod = DateFormatter.getInstance().getCurrentPaymentMethod();

        // Shift back by the difference between the current offset and the order's one
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newDate);
        if (orderPaymentMethod != null && walletPaymentMethod != null) {
            int offset = walletPaymentMethod.getOffsetMinutes() - orderPaymentMethod.getOffsetMinutes();
            calendar.add(Calendar.MINUTE, offset);
            newDate = calendar.getTime();
        }

        if (orderPaymentMethod == null) return;
        final String serverTime = DateUtils.formatServerTime(newDate, walletPaymentMethod == null ? PaymentMethod.DEFAULT : walletPaymentMethod);
        if (serverTime.isEmpty()) return;

        this.updatedOrder.setDateTime(serverTime);
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * Clamps the date into the current bounds before selecting and storing it, so the stored date
     * always matches what the wheels show. Example: a draft date an hour in the past becomes the
     * minimum date.
     */
    private void setCurrentPickerDate(Calendar newDate) {
        if (dateTimePicker != null && newDate != null) {
            final Calendar minDate = DateLimits.getMinDate();
            final Calendar maxDate = DateLimits.getMaxDate(true);

            if (newDate.compareTo(minDate) < 0) {
                newDate = minDate;
            } else if (newDate.compareTo(maxDate) > 0) {
                newDate = maxDate;
            }

            dateTimePicker.selectDate(newDate);
            setDepartureTime(newDate.getTime());
        }
    }

    /**
     * Dispatches on mode; with any other mode the date is not stored anywhere.
     */
    private void setDepartureTime(Date newDate) {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(newDate);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            setCreatedOrderDateTime(newDate);
        }
    }

    private void setFlightNumberText(String flightNumber) {
        final ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            orderDraft.setFlightNumber(flightNumber);
        }
    }

    /**
     * The draft is saved to OrderManager before the posted applyPreOrderDate runs. That step
     * therefore reads this new "now" date and raises it to the minimum.
     */
    private void setPreOrdersAllowed(OrderDraft activeOrder) {
        activeOrder.setImmediate(false);
        activeOrder.setDate(DateFormatter.getInstance().convertCalendar(DateFormatter.getInstance().getCurrentCalendar(isCreatedOrderMode())).getTime());
        updatePickerDate();
        showPickerWithAnimation();
        if (isPreOrderAllowed()) {
            animateFlightNumberLayoutIn();
        }
        OrderManager.getInstance().setOrderDraft(activeOrder);
    }

    /**
     * Clearing the field fires the watcher, which in uncreated mode stores an empty string and
     * notifies. hideFlightNumber and the next line then set null, so the draft ends with no flight
     * number after several notifications.
     */
    private void setPreOrdersNotAllowed(OrderDraft activeOrder) {
        activeOrder.setImmediate(true);
        activeOrder.setDate(DateFormatter.getInstance().convertCalendar(DateFormatter.getInstance().getCurrentCalendar(isCreatedOrderMode())).getTime());
        hidePickerWithAnimation(true);
        flightNumberEdit.setText(null);
        hideFlightNumber();
        activeOrder.setFlightNumber(null);
        OrderManager.getInstance().setOrderDraft(activeOrder);
    }

    private void setUncreatedOrderDateTime(Date newDate) {
        final ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            orderDraft.setDate(newDate);
            PickerLog.logSetOrderDate(newDate);
            if (listener != null) {
                listener.onPreOrderChanged();
            }
        }
    }

    /**
     * The analytics event is sent only when pre-order is switched on; the listener is notified
     * after the draft has been saved.
     */
    private void onPreOrderSwitchChanged(OrderDraft activeOrder, CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            setPreOrdersAllowed(activeOrder);
            Analytics.getInstance().logEvent("on_pre_order_check", new Bundle());
        } else {
            setPreOrdersNotAllowed(activeOrder);
        }

        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * showPicker has just installed the switch listener, so setChecked(true) on an unchecked
     * switch runs onPreOrderSwitchChanged and marks the draft as a pre-order. The switch and
     * divider are then hidden.
     */
    @SuppressWarnings("ConstantConditions")
    private void onCreatedOrderLoaded(PaymentMethod paymentMethod) throws Exception {
        showPicker();
        preOrderSwitch.setChecked(true);
        preOrderSwitch.setVisibility(GONE);
        divider.setVisibility(GONE);
    }

    @SuppressWarnings("ConstantConditions")
    private void onUncreatedOrderLoaded(PaymentMethod paymentMethod) throws Exception {
        showPicker();
    }

    /**
     * Checks only an unchecked switch, so the switch listener fires at most once per call.
     */
    private void checkSwitch() {
        if (!preOrderSwitch.isChecked()) {
            preOrderSwitch.setChecked(true);
        }
    }

    /**
     * Runs from a post, so the order date and bounds are read when the message runs, not when it
     * was posted.
     */
    private void applyPreOrderDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    private void loadPreOrderState() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            loadUncreatedOrderState();
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            loadCreatedOrderState();
        }
    }

    /**
     * Shows the picker at once when there is no updatedOrder or it already has a payment method;
     * that path leaves the switch as setupPreOrderSwitch set it.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadCreatedOrderState() {
        if (updatedOrder == null || updatedOrder.getPaymentMethod() != null) {
            showPicker();
            return;
        }

        showLoading();

        final Disposable disposable =
                DateFormatter.getInstance().loadUpdatedOrderPaymentMethod().toMaybe()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onCreatedOrderLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    /**
     * Waits 500 ms, then turns pre-order on through the normal switch listener path.
     */
    public void checkSwitchDelayed() {
        preOrderSwitch.postDelayed(this::checkSwitch, 500);
    }

    /**
     * Notified after the draft's date, switch state or flight number changes, and after a created
     * order's date changes.
     */
    public interface PreOrderListener {
        void onPreOrderChanged();
    }
}
