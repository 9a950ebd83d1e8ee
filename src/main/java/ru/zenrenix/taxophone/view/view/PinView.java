/*
 * Draws the map pin for one order point: an icon or, for the departure point, a bitmap showing
 * minutes until the car arrives, plus an address card that grows out of the round pin and
 * collapses back into it. The point type picks the icon and the label. In create mode refresh
 * reads the address mostly from the order draft. In update mode it reads from the order copy given
 * to setUpdatedOrderWorkCopy. showCrewsProgress puts the departure pin into a pending spinner
 * state that updateTimePin(false) leaves alone until a forced update or resetTimeState;
 * updateTimePin then derives minutesTag and redraws through setPoint.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.sybera.SybeRaManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import settings.AppSettings;

import dates.DateFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import app.order.OrderManager;

import address.Address2;

public class PinView extends BaseView {

    /**
     * CREATE_ORDER makes getCurrentAddress read the order draft, UPDATE_ORDER the copy given to
     * setUpdatedOrderWorkCopy.
     */
    public enum DisplayType {
        CREATE_ORDER,
        UPDATE_ORDER
    }

    /**
     * When false, shouldShowTimeInPin returns false, so setPoint always draws the static icon.
     */
    private boolean needToShowTimeInPin = true;
    /**
     * Minutes drawn in the departure pin; -1 means no time is drawn, which happens when the
     * estimate is above 15, when time display does not apply, or while crews are being requested.
     */
    private int minutesTag = -1;
    /**
     * One of the PinType constants; it also indexes pinDrawables and picks the address source and
     * the label.
     */
    private int pointType = PinType.DEPARTURE;
    private DisplayType displayType = DisplayType.CREATE_ORDER;

    private ImageView pinPointRound;
    private ConstraintLayout pinRoot;
    private ImageView pinPoint;
    private TextView addressTitle;
    private TextView addressSubtitle;
    private TextView addressSupTitle;
    private View clickableArea;
    private ImageView editIcon;
    private ProgressBar requestProgress;
    private ProgressBar crewsProgress;
    private View pinBackground;

    /**
     * Set by showAddress and cleared by hideAddressWithAnimation; isAddressHidden returns its
     * inverse.
     */
    private boolean addressShown;

    /**
     * Read from the interactable attribute; with the one-argument constructor it stays false until
     * setInteractable, so setOnClickListener attaches nothing.
     */
    private boolean interactable;

    /**
     * Width offered by the last measure spec; the expanded card is 75% of it.
     */
    private int measuredWidth;

    /**
     * While true, refresh leaves the shown address text untouched.
     */
    private boolean geocodeInProgress;
    /**
     * Set by showCrewsProgress; makes updateTimePin(false) return early for the departure pin so
     * the spinner stays up.
     */
    private boolean timeInPinPending;
    /**
     * When false, showEditHideProgress neither shows the edit icon nor restores its alpha.
     */
    private boolean showPencil = true;

    /**
     * Shared by all instances and filled once when the class loads; its size of 5 matches the five
     * PinType values used as indices.
     */
    private static final Drawable[] pinDrawables = new Drawable[5];

    static {
        pinDrawables[PinType.DEPARTURE] = BitmapUtils.getDrawable(R.drawable.ic_departure_for_pin);
        pinDrawables[PinType.ARRIVAL] = BitmapUtils.getDrawable(R.drawable.ic_arrival_for_pin);
        pinDrawables[PinType.STOP] = BitmapUtils.getDrawable(R.drawable.ic_stop);
        pinDrawables[PinType.FAVORITE] = BitmapUtils.getDrawable(R.drawable.icon_favorites);
        pinDrawables[PinType.RESTRICTION] = BitmapUtils.getDrawable(R.drawable.ic_forbidden);
    }

    /**
     * No attributes are read here, so no touch listener is installed and interactable keeps its
     * default false.
     */
    public PinView(Context context) {
        super(context);

        setupLayout();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // readAttributes also installs the touch listener, and runs before the layout is inflated.
        readAttributes(context, attrs);
        setupLayout();
    }

    /**
     * Builds a fresh bitmap on each call from a detached view showing minutesTag, so every redraw
     * of the time pin inflates a new layout.
     */
    private Drawable createTimePinDrawable() {
        View view = createTimeView(minutesTag);

        Bitmap bitmap = BitmapUtils.createBitmapFromView(view);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private View createTimeView(int minutes) {
        // Inflated with a null parent, so the view is never attached to this pin and only serves
        // as the source for the bitmap.
        View timeView = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_pin_view_time, null);

        TextView value = timeView.findViewById(R.id.time_value);

        value.setText(String.valueOf(minutes));
        ((TextView) timeView.findViewById(R.id.time_unit)).setText(R.string.pin_view_minutes_abbr);
        return timeView;
    }

    private void setupLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);
        findViews();
        setupUpLayer();
    }

    /**
     * Returns null when there is no order draft or the point type has no case here, such as
     * RESTRICTION; FAVORITE reads the selected saved address, yet only when a draft exists.
     */
    private Address2 getAddressForCreatingOrder() {
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        if (activeOrder != null) {
            // Указываем с выбранного адреса в зависимости от текущего типа точки заказа (посадка/куда)
            switch (pointType) {
                case PinType.DEPARTURE:
                    return activeOrder.getDepartureAddress();
                case PinType.ARRIVAL:
                    return activeOrder.getArrivalAddress();
                case PinType.STOP:
                    return activeOrder.getStopAddress(OrderManager.getInstance().getCurrentStopIndex());
                case PinType.FAVORITE:
                    return SavedAddressesProvider.getInstance().getSelectedAddress();
            }
        }
        return null;
    }

    private Address2 getCurrentAddress() {
        if (displayType == DisplayType.CREATE_ORDER) {
            return getAddressForCreatingOrder();
        }

        return getAddressForUpdatingOrder();
    }

    /**
     * The stop number is 1 when there is no draft or the draft has no addresses; otherwise it is
     * the current stop index plus one, so index 2 gives stop 3.
     */
    private String getStopAddressLabel() {
        String stopAddressLabelFormat = getContext().getString(R.string.stop_address_label);
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        if (activeOrder == null) {
            return String.format(stopAddressLabelFormat, 1);
        }

        if (activeOrder.getAddresses().isEmpty()) {
            return String.format(stopAddressLabelFormat, 1);
        }

        return String.format(stopAddressLabelFormat, OrderManager.getInstance().getCurrentStopIndex() + 1);
    }

    private void findViews() {
        pinPointRound = findViewById(R.id.pre_screen_position_pin_point_round);
        pinRoot = findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editIcon = findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = findViewById(R.id.pre_screen_position_request_progress);
        crewsProgress = findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = findViewById(R.id.pre_screen_position_pin_background);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        interactable = a.getBoolean(R.styleable.PinView_interactable, true);
        a.recycle();
        setupTouchListener();
    }

    private void showEditHideProgress() {
        // setShowPencil sets the icon alpha to 0, so the alpha is brought back here only when the
        // pencil is allowed.
        if (editIcon.getAlpha() != 1 && showPencil) {
            editIcon.setAlpha(1);
        }
        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Shrinks text for longer addresses: one subtitle line gets the small size and the smallest
     * bottom margin, two lines the micro size and a smaller margin; any other count, including 0,
     * leaves sizes and padding as they were.
     */
    private void updateAddressPadding() {
        int linesCount = addressSubtitle.getLineCount();

        switch (linesCount) {

            case 1:
                int textSize = (int) getResources().getDimension(R.dimen.small_text_size);

                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                addressSubtitle.setPadding(
                        0,
                        0,
                        0,
                        (int) getResources().getDimension(R.dimen.smallest_margin)
                );
                break;
            case 2:
                textSize = (int) getResources().getDimension(R.dimen.micro_text_size);

                addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                addressSubtitle.setPadding(
                        0,
                        0,
                        0,
                        (int) getResources().getDimension(R.dimen.really_smallest_margin)
                );
                break;
        }
    }

    private boolean shouldConsumeTouch(View view, MotionEvent motionEvent) {
        // Returning true marks the event as consumed, so a non-interactable pin swallows touches
        // reaching its listener while an interactable one lets them pass.
        return !interactable;
    }

    /**
     * Time is shown only when the flag allows it, crews info exists and the order draft has a
     * valid departure address.
     */
    private boolean shouldShowTimeInPin() {
        if (!needToShowTimeInPin) {
            return false;
        }
        if (AppSettings.getInstance().getCrewsInfo() == null) {
            return false;
        }
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        if (activeOrder == null) {
            return false;
        }
        Address2 departure = activeOrder.getDepartureAddress();
        return departure != null && departure.isValid();
    }

    private void setupUpLayer() {
        ImageView upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayer.setImageDrawable(BitmapUtils.getDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    private void setupTouchListener() {
        setOnTouchListener((view, event) -> shouldConsumeTouch(view, event));
    }

    private void adjustTextMargins() {
        // Keeps the other paddings and only sets the bottom one; called when the label above the
        // title is hidden.
        addressSubtitle.setPadding(
                addressSubtitle.getPaddingStart(),
                addressSubtitle.getPaddingTop(),
                addressSubtitle.getPaddingRight(),
                (int) getResources().getDimension(R.dimen.small_margin)
        );

        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();
        // The new top margin needs setLayoutParams and a layout request to take effect.
        if (lParams != null) {
            lParams.topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);

            addressSupTitle.setLayoutParams(lParams);
            addressSupTitle.requestLayout();
        }
    }

    private void showTimeInPin() {
        if (pointType == PinType.DEPARTURE) {
            // Switches to FIT_CENTER with the pin padding only when the scale type differs, so
            // repeated redraws do not reset the padding.
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);

                pinPoint.setPadding(padding, padding, padding, padding);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            pinPoint.setImageDrawable(createTimePinDrawable());
        }
    }

    // Для внешнего использования

    @Override
    public void refresh() {
        // Does nothing when the current mode and point type yield no address.
        Address2 address = getCurrentAddress();
        if (address == null) {
            return;
        }
        // While geocoding runs the text stays, but the time pin, the edit icon and the label are
        // still updated.
        if (!geocodeInProgress) {
            setAddress(address);
        }
        updateTimePin(false);
        scheduleEditReveal();
        updateAddressLabel();
    }

    /**
     * Returns 1 without a selected crew type, without preliminary info, or when parsing fails, and
     * 16 when the estimate string is missing; 16 is above the 15-minute limit in updateTimePin, so
     * no time is drawn then.
     */
    public int estimateMinutesToArrival() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null) return 1;

        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) return 1;

        String estimatedSourceTime = preliminaryInfo.getInfoForCrewType(crewType).getEstimatedSourceTime();
        if (estimatedSourceTime == null || estimatedSourceTime.isEmpty()) return 16;

        Date arrivalDate;
        Date fromDate = null;
        try {
            // The estimate string has the form yyyyMMddHHmmss, is parsed with Locale.US and
            // converted by DateFormatter to local time before being compared with now.
            arrivalDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(estimatedSourceTime);
            arrivalDate = DateFormatter.getInstance().toLocalTime(arrivalDate);

            fromDate = new Date();

            // Время до подачи в миллисекундах
            long diff = arrivalDate.getTime() - fromDate.getTime();

            // Переводим в минуты
            int etaInMins = (int) diff / 1000 / 60;

            // An estimate 8 minutes ahead gives a diff of 480000 ms and returns 8; an estimate
            // already past gives 0 or less, which updateTimePin raises to 1.
            return etaInMins;

        } catch (ParseException e) {
            ErrorLogger.getInstance().logError(e);
        }

        return 1;
    }

    public void resetTimeState() {
        // Dropping the pending state lets the following updateTimePin recompute the time even for
        // the departure pin.
        timeInPinPending = false;
        updateTimePin(false);
    }

    public void hideAddress(boolean needAnimate) {
        hideAddressWithAnimation(needAnimate, null);
    }

    public void hideAddressWithAnimation(boolean needAnimate, @Nullable AnimationCallback callback) {
        // Texts are cleared whether or not the hide is animated.
        addressShown = false;
        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        // Without animation the card collapses at once to the round pin width, or to pin_min_size
        // while that width is 0, and the callback runs immediately.
        if (!needAnimate) {
            addressTitle.setVisibility(GONE);
            addressSubtitle.setVisibility(GONE);
            requestProgress.setVisibility(GONE);
            editIcon.setVisibility(GONE);

            pinBackground.getLayoutParams().width = pinPointRound.getWidth();
            pinBackground.setVisibility(GONE);

            ViewGroup.LayoutParams layoutParams = pinRoot.getLayoutParams();
            layoutParams.width = pinPointRound.getWidth() == 0 ?
                    (int) getResources().getDimension(R.dimen.pin_min_size) : pinPointRound.getWidth();
            pinRoot.setLayoutParams(layoutParams);
            pinRoot.requestLayout();

            if (callback != null) {
                callback.onFinished();
            }
            return;
        }
        // Animates from 75% of measuredWidth down to the round pin width, e.g. a width of 400 px
        // starts the card at 300 px; the callback is passed on to AnimationUtils.
        AnimationUtils.animateHideAddress(pinBackground, addressTitle, addressSubtitle, requestProgress, editIcon, pinRoot, (int) (measuredWidth * 0.75f), pinPointRound.getWidth(), callback);
    }

    public void showAddress(@Nullable AnimationCallback callback) {
        addressShown = true;
        addressTitle.setVisibility(VISIBLE);
        addressSubtitle.setVisibility(VISIBLE);
        pinBackground.setVisibility(VISIBLE);
        // Reverse of the animated hide: from the round pin width up to 75% of measuredWidth.
        AnimationUtils.animateShowAddress(pinBackground, addressTitle, addressSubtitle, pinRoot, pinPointRound.getWidth(), (int) (measuredWidth * 0.75), callback);
    }

    public void hideLayers() {
        View upLayer = findViewById(R.id.pre_screen_position_pin_up_layer);
        View downLayer = findViewById(R.id.pre_screen_position_pin_down_layer);

        upLayer.setVisibility(GONE);
        downLayer.setVisibility(GONE);
    }

    public void scheduleEditReveal() {
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one; after 250 ms the spinner is hidden and the edit icon shown.
        new Handler().postDelayed(this::showEditHideProgress, 250);
    }

    /**
     * Reads the copy given to setUpdatedOrderWorkCopy; null when none is set, when no stop is
     * selected (index -1), or for point types without a case.
     */
    public Address2 getAddressForUpdatingOrder() {
        if (updatedOrder == null) {
            return null;
        }

        switch (pointType) {
            case PinType.DEPARTURE:
                return updatedOrder.getDepartureAddress();
            case PinType.ARRIVAL:
                return updatedOrder.getArrivalAddress();
            case PinType.STOP:
                int stopIndex = updatedOrder.getSelectedStopIndex();
                return stopIndex != -1 ?
                        updatedOrder.getStopAddress(stopIndex) : null;
        }
        return null;
    }

    /**
     * -1 means the pin shows its static icon instead of a time.
     */
    public Integer getMinutesTag() {
        return minutesTag;
    }

    public boolean isAddressHidden() {
        return !addressShown;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the width offered by the parent's spec rather than the final measured width; the
        // show and hide animations scale from it.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    }

    public void showCrewsProgress() {
        // Acts only for the departure pin in draft mode with crews time enabled, no order in
        // progress and SybeRaManager inactive; otherwise nothing changes.
        if (pointType == PinType.DEPARTURE && OrderManager.getInstance().isDraftMode() &&
                AppSettings.getInstance().isCrewsTimeEnabled() && !OrderManager.getInstance().isOrderInProgress()
                && !SybeRaManager.getInstance().isActive()) {
            // Hides the icon and shows the spinner; timeInPinPending keeps them until
            // updateTimePin(true) or resetTimeState.
            pinPoint.setAlpha(0f);
            crewsProgress.setVisibility(VISIBLE);
            minutesTag = -1;
            timeInPinPending = true;
        }
    }

    public void updateAddressLabel() {
        switch (pointType) {
            case PinType.DEPARTURE:
                addressSupTitle.setText(CrewTypeManager.getInstance().isDeliveryMode() ?
                        R.string.delivery_addr_label :
                        R.string.departure_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case PinType.ARRIVAL:
                addressSupTitle.setText(R.string.arrival_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case PinType.STOP:
                addressSupTitle.setText(getStopAddressLabel());
                addressSupTitle.setVisibility(VISIBLE);
                break;
            case PinType.FAVORITE:
                addressSupTitle.setText(R.string.favorite_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            // Types without a label, such as RESTRICTION, hide the label and set the subtitle
            // padding and label margin through adjustTextMargins.
            default:
                adjustTextMargins();
                addressSupTitle.setText(null);
                addressSupTitle.setVisibility(GONE);
                break;
        }
    }

    public void showAddressProgress() {
        if (requestProgress.getAlpha() != 1) {
            requestProgress.setAlpha(1);
        }
        // The spinner takes the place of the edit icon until showEditHideProgress swaps them back.
        requestProgress.setVisibility(VISIBLE);
        editIcon.setVisibility(INVISIBLE);
    }

    public void setAddress(Address2 address) {
        if (address != null) {
            // An empty title leaves the previous title on screen; an address with only coordinates
            // shows a fixed string instead of its title.
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());
                addressTitle.setText(address.isOnlyCoordinates() ?
                        getResources().getString(R.string.address_view_only_coordinates) :
                        address.getTitle());
            }
            if (!TextUtils.isEmpty(address.getDescription())) {
                addressSubtitle.setText(address.getDescription());
            } else {
                addressSubtitle.setText(null);
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }
        // Posted rather than called directly, so the subtitle's line count is read on a later pass
        // of the message queue, after setText.
        addressSubtitle.post(this::updateAddressPadding);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setGeocodeInProgress(boolean inProgress) {
        geocodeInProgress = inProgress;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean need) {
        this.needToShowTimeInPin = need;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // The listener goes to the inner clickable area, not to this view, and only if
        // interactable at call time; a later setInteractable(true) does not attach it.
        if (interactable) {
            clickableArea.setOnClickListener(l);
        }
    }

    public void setPoint(int pointType) {
        // Time replaces the icon only for departure, with display allowed and a known tag. Every
        // other case uses the static icon for the type.
        // The field is updated before drawing, so showTimeInPin checks the type set by this call.
        this.pointType = pointType;
        if (pointType == PinType.DEPARTURE && shouldShowTimeInPin() && minutesTag != -1) {
            showTimeInPin();
        } else {
            // Returns to CENTER with small_margin padding only when the scale type differs,
            // undoing what showTimeInPin set.
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);

                int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }

            // A pointType outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
            pinPoint.setImageDrawable(pinDrawables[pointType]);
        }
    }

    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        // Alpha 0 hides the icon at once; showEditHideProgress brings it back only if showPencil
        // is true.
        editIcon.setAlpha(0);
    }

    public void setStrokeForType(int pointType) {
        // STOP points get the large stroke width and all other types the default, both in the
        // accent color.
        int defaultWidth = (int) getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (pointType == PinType.STOP) {
            defaultWidth = (int) getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }
        Drawable drawable = pinPointRound.getDrawable();
        GradientDrawable shape = (GradientDrawable) drawable;
        // Nothing changes when the round pin has no drawable.
        if (shape != null) {
            shape.setStroke(
                    defaultWidth,
                    ContextCompat.getColor(getContext(), R.color.accent)
            );
        }
    }

    private CreatedOrder updatedOrder;
    /**
     * The copy read by getAddressForUpdatingOrder in UPDATE_ORDER mode.
     */
    public void setUpdatedOrderWorkCopy(CreatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void updateTimePin(boolean force) {
        // A pending departure pin keeps its spinner unless forced; other types always go on.
        if (timeInPinPending && !force && pointType == PinType.DEPARTURE) {
            return;
        }

        // Restores the icon and hides the spinner before deciding whether to show a time.
        pinPoint.setAlpha(1f);
        crewsProgress.setVisibility(GONE);
        timeInPinPending = false;
        // Time is computed only in draft mode with SybeRaManager inactive, crews time enabled,
        // crews info present and a valid departure address; otherwise the tag falls back to -1.
        if (OrderManager.getInstance().isDraftMode() && !SybeRaManager.getInstance().isActive()
                && AppSettings.getInstance().isCrewsTimeEnabled() && AppSettings.getInstance()
                .getCrewsInfo() != null) {
            ActiveOrder order = OrderManager.getInstance().getOrderDraft();
            if (order != null) {
                Address2 departure = order.getDepartureAddress();
                if (departure != null && departure.isValid()) {
                    final float maxEta = 15.0f;

                    int eta = estimateMinutesToArrival();
                    eta = Math.max(eta, 1);

                    // Estimates are raised to at least 1, and any above 15 disable the time: 0 or
                    // -3 gives 1, 8 gives 8, 16 gives -1.
                    minutesTag = (eta > maxEta) ? -1 : eta;
                    // setPoint redraws with the new tag; it still checks shouldShowTimeInPin,
                    // which refuses when needToShowTimeInPin is false.
                    setPoint(pointType);
                    return;
                }
            }
        }
        minutesTag = -1;
        setPoint(pointType);
    }

    // Внутренние интерфейсы

    // Типы точек пина, они же индексы в pinDrawables
    private interface PinType {
        int DEPARTURE = 0;
        int ARRIVAL = 1;
        int STOP = 2;
        int FAVORITE = 3;
        int RESTRICTION = 4;
    }

    /**
     * Completion callback for showing or hiding the address card; the non-animated hide calls it
     * directly and the animated paths pass it to AnimationUtils.
     */
    public interface AnimationCallback {
        void onFinished();
    }
}
