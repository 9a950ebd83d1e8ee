/*
 * Draws one address row of the order form, either the departure, a stop, the arrival or a
 * suggested list item, and lays it out. It reads live order state from the OrderManager singleton
 * and the selected crew type from CrewTypeManager. From that state it sets the text, icons,
 * visibility, margins and ConstraintSet links of child views inflated once in the constructors.
 * Callers configure the row through setters (displaying type, arrival index, suggested item,
 * display type, click listeners) and then call updateContent, which runs a fixed sequence of
 * update steps only while isViewReady holds. Icon margin and title end constraints follow
 * DisplayType and are applied in onAttachedToWindow, so displayType must be set before the view is
 * attached.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.sybera.SybeRaManager;

import addresses.AddressDisplayType;
import addresslist.ListItem;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import crewtypes.CrewTypeManager;

import app.order.OrderManager;

import address.Address;
import address.Address2;

public class AddressView extends BaseView {
    /**
     * Root ConstraintLayout of the inflated layout; every ConstraintSet in this class is cloned
     * from it and applied back to it, and both background setters change it.
     */
    private ConstraintLayout addressViewGroup;

    /**
     * Chooses which branch each update step takes; while it is null, updateTitles,
     * updateIconsAndEntrance, updateEntranceVisibility, updateAddButton and updateLayoutByType
     * change nothing.
     */
    private AddressDisplayType displayingType;
    /**
     * Read only by applyIconMargin and updateTitleConstraintsByDisplay, which run from
     * onAttachedToWindow, so changing it after attachment shows no effect until the view is
     * attached again.
     */
    private DisplayType displayType;
    /**
     * Index into the order draft's arrival addresses, used by STOP and ARRIVAL rows; the value 0
     * hides the delete icon in updateDeleteButtonState.
     */
    private int arrivalIndex;
    /**
     * Used only when displayingType is SUGGESTED; while it is null, the suggested branches of
     * updateTitles and updateSuggestedIcon return without touching any view.
     */
    private ListItem suggestedAddress;

    private View addressClickableArea;
    private View entranceClickableArea;
    /**
     * Single-line holder used for the placeholder label and for any title without a subtitle;
     * otherwise titleView and subtitleView show the title and subtitle pair and the holder is
     * hidden.
     */
    private TextView titleHolderView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView addAddressView;
    private ImageView deleteAddressIcon;
    private ProgressBar progressBar;
    private TextView entranceNumberView;
    private TextView entranceLabelView;
    private TextView stopsLabelView;
    private ImageView iconView;
    private View departureDividerView;
    private View entranceSeparatorView;

    /**
     * Both constructors set the same defaults before initViews, so the child views exist and the
     * setters can be called as soon as construction returns.
     */
    public AddressView(final Context context) {
        super(context);
        arrivalIndex = 0;
        displayType = DisplayType.USUAL;
        initViews();
    }

    public AddressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        arrivalIndex = 0;
        displayType = DisplayType.USUAL;
        initViews();
    }

    /**
     * Stored only; it takes effect on the next updateContent call, which reads the arrival at this
     * index from the order draft.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    /**
     * The delete icon's image, padding, margins and visibility are all managed by
     * updateDeleteButtonState and updateDeleteButtonMargin, so the listener fires only while that
     * icon is visible.
     */
    public void setDeleteAddressClickListener(final OnClickListener listener) {
        deleteAddressIcon.setOnClickListener(listener);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Stored without refreshing the row; call updateContent afterwards to redraw for the new type.
     */
    public void setDisplayingType(final AddressDisplayType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Both views switch between VISIBLE and INVISIBLE, not GONE, so the icon slot keeps its size
     * and neighbouring views do not shift while loading.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The add button shows either the count of extra stops or a plus sign; updateStopsCounter sets
     * this text and the button's visibility.
     */
    public void setOnAddAddressClickListener(final OnClickListener listener) {
        addAddressView.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(final OnClickListener listener) {
        addressClickableArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(final OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    /**
     * Stored by reference only; updateContent must run before the row shows it.
     */
    public void setSuggestedDisplayingAddress(ListItem address) {
        suggestedAddress = address;
    }

    /**
     * Resolves the theme attribute selectableItemBackground to a drawable resource id so the row
     * shows pressed-state feedback; updateContent applies it only to SUGGESTED rows.
     */
    public void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        addressViewGroup.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Replaces any selectable background set earlier; updateContent uses it for every type except
     * SUGGESTED.
     */
    public void setPlainBackground() {
        addressViewGroup.setBackgroundColor(Color.WHITE);
    }

    /**
     * Index 0 always holds the departure divider; index 1 holds the entrance separator only when
     * the apartment or the entrance is editable, so callers must check it for null.
     */
    public View[] getDividers() {
        // The second slot stays null when the address is not editable
        View[] dividers = new View[2];
        dividers[0] = departureDividerView;
        if (isAddressEditable()) {
            dividers[1] = entranceSeparatorView;
        }
        return dividers;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Margin first, then constraints; both depend only on displayType, which must already be
        // set.
        applyIconMargin();
        updateTitleConstraintsByDisplay();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the layout's children are added under this view; the
        // findViewById lookups below rely on that inflation having run first.
        inflater.inflate(R.layout.layout_address_view, this, true);

        addressViewGroup = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);
        titleView = findViewById(R.id.address_title);
        titleHolderView = findViewById(R.id.title_holder);
        subtitleView = findViewById(R.id.address_subtitle);
        entranceNumberView = findViewById(R.id.entrance_number);
        iconView = findViewById(R.id.address_icon);
        departureDividerView = findViewById(R.id.departure_address_title_divider);
        entranceSeparatorView = findViewById(R.id.entrance_vertical_separator);
        entranceLabelView = findViewById(R.id.entrance_label);
        stopsLabelView = findViewById(R.id.stops_label);
        deleteAddressIcon = findViewById(R.id.icon_delete_address);
        progressBar = findViewById(R.id.progress_icon);

        addAddressView = findViewById(R.id.add_address);
        // The add button's background is built once here from the accent colour, and no update
        // step replaces it later.
        addAddressView.setBackground(BitmapUtils.getColoredBackground(R.color.accent, 0.75f));
    }

    /**
     * Sets the icon's start margin from displayType: USUAL uses octa_2_margin, LIST uses
     * small_margin. It does nothing while the icon has no layout params.
     */
    private void applyIconMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        if (params != null) {
            params.setMarginStart((int) (displayType == DisplayType.USUAL ? getResources().getDimension(R.dimen.octa_2_margin) : getResources().getDimension(R.dimen.small_margin)));
            iconView.setLayoutParams(params);
            iconView.requestLayout();
        }
    }

    /**
     * These five callbacks each only request a new layout of the title holder; updateTitles posts
     * them after changing the holder text, so the request runs on a later pass of the UI message
     * loop.
     */
    private void onDepartureTitleLayout() {
        titleHolderView.requestLayout();
    }

    private void onDepartureHintLayout() {
        titleHolderView.requestLayout();
    }

    private void onArrivalTitleLayout() {
        titleHolderView.requestLayout();
    }

    private void onArrivalLabelLayout() {
        titleHolderView.requestLayout();
    }

    private void onSuggestedTitleLayout() {
        titleHolderView.requestLayout();
    }

    /**
     * Fixed entrance width taken from a dimension resource, used when entrance data is editable or
     * present; setEntranceHalfWidth is the alternative.
     */
    private void setEntranceWidthResource() {
        entranceNumberView.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Returns true for every row except DEPARTURE, and also when getDestinationAddress returns
     * null; only then does it test the entrance text, so an ARRIVAL row always counts as empty.
     */
    private boolean isEntranceEmpty() {
        Address2 destinationAddress = OrderManager.getInstance().getDestinationAddress();
        if (destinationAddress == null || displayingType != AddressDisplayType.DEPARTURE) {
            return true;
        }
        return TextUtils.isEmpty(destinationAddress.getEntrance());
    }

    /**
     * Picks the icon in priority order: favourite star first, then house, street or point by kind,
     * then a history icon when the kind is null. Each branch sets LARGE size, so it overrides the
     * SMALL size set earlier by updateIconsAndEntrance. A kind outside the three checked values
     * keeps the previous drawable at the larger size.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress == null) {
            return;
        }
        // FIT_CENTER scales each drawable to fit inside the square slot that setImageSize
        // produces.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (suggestedAddress.isFavorite()) {
            setImageSize(ImageSize.LARGE);
            iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.accent));
        } else if (suggestedAddress.getKind() != null) {
            setImageSize(ImageSize.LARGE);
            if (suggestedAddress.getKind().equals(ListItem.AddressKind.HOUSE)) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
            } else if (suggestedAddress.getKind().equals(ListItem.AddressKind.STREET)) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_street, R.color.auth_view_toolbar_action_color));
            } else if (suggestedAddress.getKind().equals(ListItem.AddressKind.POINT)) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_point, R.color.auth_view_toolbar_action_color));
            }
        } else {
            setImageSize(ImageSize.LARGE);
            iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_history, R.color.auth_view_toolbar_action_color));
        }
    }

    /**
     * Makes the icon square: SMALL uses the small size plus really_smallest_margin padding on all
     * four sides, LARGE uses the large size, and any other value uses the default size; both of
     * those clear the padding. It does nothing while the icon has no layout params.
     */
    private void setImageSize(ImageSize size) {
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        if (params != null) {

            int dim = 0;

            switch (size) {
                case SMALL:
                    dim = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    iconView.setPadding(padding, padding, padding, padding);
                    break;
                case LARGE:
                    dim = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;
                default:
                    dim = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;
            }

            // Height and width take the same value, so the icon is always square whichever size is
            // chosen.
            params.height = dim;
            params.width = dim;
            iconView.setLayoutParams(params);
            iconView.requestLayout();
        }
    }

    /**
     * True when either the apartment or the entrance is editable. It decides the divider array,
     * entrance visibility, the entrance hint and the entrance width.
     */
    private boolean isAddressEditable() {
        return OrderManager.getInstance().isApartmentEditable() || OrderManager.getInstance().isEntranceEditable();
    }

    /**
     * DEPARTURE and SUGGESTED rows always hide the add button. STOP and ARRIVAL rows refresh the
     * counter, the delete button state and the delete button margin only after the order has
     * started; otherwise the button is cleared and hidden.
     */
    private void updateAddButton() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                case SUGGESTED: {
                    addAddressView.setVisibility(View.GONE);
                    break;
                }
                case STOP:
                case ARRIVAL: {
                    if (OrderManager.getInstance().isOrderStarted()) {
                        // Order matters here: updateStopsCounter sets the add button's visibility,
                        // and updateDeleteButtonMargin reads that visibility to choose the margin.
                        updateStopsCounter();
                        updateDeleteButtonState();
                        updateDeleteButtonMargin();
                    } else {
                        addAddressView.setText(null);
                        addAddressView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The counter excludes the first arrival. With 3 arrival addresses it shows "2", with 1 it
     * shows the plus sign, and with 0 the value is -1, which also falls to the plus sign.
     */
    private void updateStopsCounter() {
        int stopsCount = OrderManager.getInstance().getOrderDraft().getArrivalAddressesCount() - 1;
        ConstraintSet set = new ConstraintSet();
        set.clone(addressViewGroup);
        set.applyTo(addressViewGroup);
        requestLayout();

        if (stopsCount >= 1) {
            addAddressView.setText(String.valueOf(stopsCount));
        } else {
            addAddressView.setText("＋");
        }

        // The button is hidden when the draft has no arrival at this row's index.
        Address2 address = OrderManager.getInstance().getOrderDraft().getArrivalAddress(arrivalIndex);
        addAddressView.setVisibility(address == null ? View.GONE : View.VISIBLE);
    }

    /**
     * LIST ends title and subtitle at the parent's end with a small_margin gap. USUAL ends them at
     * the start of icons_barrier with no gap, so text stops before the icon column.
     */
    private void updateTitleConstraintsByDisplay() {
        ConstraintSet set = new ConstraintSet();
        set.clone(addressViewGroup);
        int offset = (int) getResources().getDimension(R.dimen.small_margin);

        if (displayType == DisplayType.LIST) {
            set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, offset);
            set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, offset);
            set.applyTo(addressViewGroup);
        } else if (displayType == DisplayType.USUAL) {
            set.connect(R.id.address_title, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            set.applyTo(addressViewGroup);
        }
        requestLayout();
    }

    /**
     * Right margin of the delete icon, in three cases: medium_margin when the add button is
     * hidden, otherwise edit_address_buttons_margin with at least 2 arrivals, otherwise
     * delete_address_bnt_margin. The casts assume ConstraintLayout params, which extend
     * MarginLayoutParams.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams btnParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();

        if (addAddressView.getVisibility() == View.GONE) {
            btnParams.rightMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if (OrderManager.getInstance().getOrderDraft().getArrivalAddressesCount() >= 2) {
            btnParams.rightMargin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            btnParams.rightMargin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        deleteAddressIcon.setLayoutParams(btnParams);
        deleteAddressIcon.requestLayout();
    }

    /**
     * With at least 2 arrivals the icon becomes a tinted edit pin with really_smallest_margin
     * padding, and both the delete and add buttons get a normal_margin bottom margin. Otherwise it
     * shows the delete selector with micro_margin padding, and both bottom margins are 0. Giving
     * both buttons the same bottom margin keeps them aligned.
     */
    private void updateDeleteButtonState() {
        int stopsCount = OrderManager.getInstance().getOrderDraft().getArrivalAddressesCount();
        int stopBtnMarginBottom;
        if (stopsCount >= 2) {
            int padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteAddressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            deleteAddressIcon.setPadding(padding, padding, padding, padding);
            stopBtnMarginBottom = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewGroup.MarginLayoutParams deleteBtnParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            deleteBtnParams.bottomMargin = stopBtnMarginBottom;
            deleteAddressIcon.setLayoutParams(deleteBtnParams);
            deleteAddressIcon.requestLayout();
            ViewGroup.MarginLayoutParams addStopParams = (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            addStopParams.bottomMargin = stopBtnMarginBottom;
            addAddressView.setLayoutParams(addStopParams);
        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(padding, padding, padding, padding);
            stopBtnMarginBottom = 0;
            ViewGroup.MarginLayoutParams deleteBtnParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            deleteBtnParams.bottomMargin = stopBtnMarginBottom;
            deleteAddressIcon.setLayoutParams(deleteBtnParams);
            deleteAddressIcon.requestLayout();
            ViewGroup.MarginLayoutParams addStopParams = (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            addStopParams.bottomMargin = stopBtnMarginBottom;
            addAddressView.setLayoutParams(addStopParams);
        }
        addAddressView.requestLayout();

        // The first arrival row never shows the delete icon; INVISIBLE keeps its space so the
        // layout does not shift between rows.
        if (arrivalIndex == 0) {
            OrderManager.getInstance().getOrderDraft().getRoutePointsCount();
            deleteAddressIcon.setVisibility(View.INVISIBLE);
        } else {
            deleteAddressIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each branch ends in one of three layouts: a placeholder in the holder in the secondary
     * colour, a title and subtitle pair, or a single title in the holder in the primary colour.
     * Favourites use the favourite title, falling back to the plain title when it is empty, and
     * their favourite subtitle decides between the pair and the holder.
     */
    private void updateTitles() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE: {
                    // The departure row reads getDestinationAddress, the same address that
                    // isEntranceEmpty, updateEntranceNumber and updateEntranceLabelMargin read.
                    Address2 departurePoint = OrderManager.getInstance().getDestinationAddress();
                    // Wraps the order address with its confirmed flag so favourite and title data
                    // can be read through Address; it stays null when there is no point.
                    Address departure = departurePoint != null ? new Address(departurePoint, departurePoint.isConfirmed()) : null;
                    // Placeholder case: the text is the delivery or the departure label from
                    // getDepartureString, and the title pair is cleared and hidden.
                    if (departure == null || TextUtils.isEmpty(departure.getTitle())) {
                        titleHolderView.setText(getDepartureString());
                        titleHolderView.setVisibility(View.VISIBLE);
                        titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolderView.post(() -> onDepartureHintLayout());
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                    } else {
                        if (departure.isFavorite()) {
                            String title = !TextUtils.isEmpty(departure.getFavoriteTitle()) ? departure.getFavoriteTitle() : departure.getTitle();
                            String subTitle = departure.getFavoriteSubtitle();
                            if (!TextUtils.isEmpty(subTitle)) {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                                titleView.setText(title);
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setText(subTitle);
                                subtitleView.setVisibility(View.VISIBLE);
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setText(title);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else {
                            // Non-favourite addresses are converted to a ListItem; an address that
                            // has only coordinates gets the address_view_only_coordinates string
                            // as its title.
                            ListItem address = new ListItem(departure);
                            if (address.hasOnlyCoordinates()) {
                                address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }
                            if (!TextUtils.isEmpty(address.getSubtitle())) {
                                // GONE rather than INVISIBLE here, so the holder takes no space
                                // while the title pair is shown.
                                titleHolderView.setVisibility(View.GONE);
                                titleHolderView.setText(null);
                                titleView.setText(address.getTitle());
                                subtitleView.setText(address.getSubtitle());
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setVisibility(View.VISIBLE);
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setText(address.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.post(() -> {
                                    onDepartureTitleLayout();
                                });
                            }
                        }
                    }
                    break;
                }
                case STOP:
                case ARRIVAL: {
                    // STOP and ARRIVAL rows read the draft arrival at arrivalIndex; a missing
                    // index or an empty title shows the arrival placeholder.
                    Address2 arrivalPoint = OrderManager.getInstance().getOrderDraft().getArrivalAddress(arrivalIndex);
                    Address arrival = arrivalPoint != null ? new Address(arrivalPoint, arrivalPoint.isConfirmed()) : null;
                    if (arrival == null || TextUtils.isEmpty(arrival.getTitle())) {
                        titleHolderView.setText(getContext().getString(R.string.arrival_address_lable));
                        titleHolderView.setVisibility(View.VISIBLE);
                        titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolderView.post(() -> onArrivalLabelLayout());
                        titleView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                    } else {
                        if (arrival.isFavorite()) {
                            String title = !TextUtils.isEmpty(arrival.getFavoriteTitle()) ? arrival.getFavoriteTitle() : arrival.getTitle();
                            String subTitle = arrival.getFavoriteSubtitle();
                            if (!TextUtils.isEmpty(subTitle)) {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                                titleView.setText(title);
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setText(subTitle);
                                subtitleView.setVisibility(View.VISIBLE);
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setText(title);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else {
                            // Same conversion and coordinates-only title as the departure branch.
                            ListItem address = new ListItem(arrival);
                            if (address.hasOnlyCoordinates()) {
                                address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }
                            if (!TextUtils.isEmpty(address.getSubtitle())) {
                                titleHolderView.setVisibility(View.GONE);
                                titleHolderView.setText(null);
                                titleView.setText(address.getTitle());
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setText(address.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.post(() -> {
                                    onArrivalTitleLayout();
                                });
                            }
                            // These two lines run after either outcome of the subtitle check, so
                            // the subtitle text and visibility are set in both cases.
                            subtitleView.setText(address.getSubtitle());
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                // A null suggested item leaves every title view in its previous state.
                case SUGGESTED: {
                    if (suggestedAddress != null) {
                        if (suggestedAddress.isFavorite()) {
                            String favouritesTitle = !TextUtils.isEmpty(suggestedAddress.getFavoriteTitle()) ? suggestedAddress.getFavoriteTitle() : suggestedAddress.getTitle();
                            String subtitle = suggestedAddress.getFavoriteSubtitle();
                            if (!TextUtils.isEmpty(subtitle)) {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                                titleView.setText(favouritesTitle);
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(View.VISIBLE);
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setText(favouritesTitle);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                            titleView.setVisibility(View.VISIBLE);
                            subtitleView.setVisibility(View.VISIBLE);
                            titleView.setText(suggestedAddress.getTitle());
                            subtitleView.setText(suggestedAddress.getSubtitle());
                            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            titleHolderView.setText(null);
                            titleHolderView.setVisibility(View.INVISIBLE);
                        } else {
                            titleView.setVisibility(View.INVISIBLE);
                            subtitleView.setVisibility(View.INVISIBLE);
                            titleHolderView.setText(suggestedAddress.getTitle());
                            titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            titleHolderView.setVisibility(View.VISIBLE);
                            titleHolderView.post(() -> {
                                onSuggestedTitleLayout();
                            });
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the delivery label when the selected crew type is a delivery type; a null crew type
     * or any other type gives the departure label.
     */
    private String getDepartureString() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return (currentCrewType != null && currentCrewType.isDelivery()) ?
                getContext().getString(R.string.delivery_addr_label) : getContext().getString(R.string.departure_address_lable);
    }

    /**
     * For a non-delivery order the first match wins: entrance required, entrance enabled,
     * apartment editable, then entrance editable, which gives the comment hint. When none match,
     * it hides the entrance click area and returns an empty string.
     */
    private String getEntranceHint() {
        String entranceString = getContext().getString(R.string.address_editable_entrance);
        String entranceRequiredString = getContext().getString(R.string.address_editable_entrance_required);
        String apartmentString = getContext().getString(R.string.apartment_label);
        String commentString = getContext().getString(R.string.address_editable_entrance_comment);
        OrderManager instance = OrderManager.getInstance();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isDeliveryOrder = (currentCrewType != null && currentCrewType.isDelivery());
        if (!isDeliveryOrder) {
            if (instance.isEntranceRequired()) {
                return entranceRequiredString;
            } else if (instance.isEntranceEnabled()) {
                return entranceString;
            } else if (instance.isApartmentEditable()) {
                return apartmentString;
            } else if (instance.isEntranceEditable() || instance.isApartmentEditable()) {
                return commentString;
            } else {
                // Side effect inside a string getter: the entrance click area is set to GONE, and
                // nothing in this class sets it visible again.
                entranceClickableArea.setVisibility(View.GONE);
                return "";
            }
        } else {
            // For a delivery order, both fields editable joins the entrance and apartment hints on
            // two lines, entrance alone gives the entrance hint, and apartment alone gives the
            // comment hint. When neither is editable it returns an empty string without hiding the
            // click area.
            if (instance.isEntranceEditable() && instance.isApartmentEditable()) {
                return String.format("%1$s\n%2$s", entranceString, apartmentString);
            } else if (instance.isEntranceEditable()) {
                return entranceString;
            } else if (instance.isEntranceEditable() || instance.isApartmentEditable()) {
                return commentString;
            } else {
                return "";
            }
        }
    }

    /**
     * Every row type first gets the SMALL icon size, then its own icon; SUGGESTED replaces that
     * size with LARGE inside updateSuggestedIcon.
     */
    private void updateIconsAndEntrance() {
        if (displayingType != null) {
            setImageSize(ImageSize.SMALL);
            switch (displayingType) {
                case STOP: {
                    entranceLabelView.setText(null);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    entranceSeparatorView.setVisibility(View.GONE);
                    break;
                }
                case DEPARTURE: {
                    // The entrance hint appears only on a departure row whose entrance is empty
                    // while entrance or apartment data is editable.
                    if (isEntranceEmpty() && isAddressEditable()) {
                        entranceLabelView.setText(getEntranceHint());
                    } else {
                        entranceLabelView.setText(null);
                    }
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                    CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                    boolean isDeliveryOrder = currentCrewType != null && currentCrewType.isDelivery();
                    boolean isUndefinedCrewType = currentCrewType != null && currentCrewType.isUndefined();
                    // Dividers appear only when stops are enabled, SybeRaManager is not active,
                    // and the crew type is neither delivery nor undefined; a null crew type passes
                    // both crew checks.
                    if (OrderManager.getInstance().isStopsEnabled() && !SybeRaManager.getInstance().isActive() && !isDeliveryOrder && !isUndefinedCrewType) {
                        if (isAddressEditable()) {
                            departureDividerView.setVisibility(View.VISIBLE);
                            entranceSeparatorView.setVisibility(View.VISIBLE);
                        } else {
                            // In the non-editable case the separator is removed and title and
                            // subtitle get small_margin top and bottom spacing; this branch leaves
                            // the departure divider's visibility unchanged.
                            entranceSeparatorView.setVisibility(View.GONE);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
                            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            subtitleView.setLayoutParams(params);
                            ViewGroup.MarginLayoutParams titleViewParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                            titleViewParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            titleView.setLayoutParams(titleViewParams);
                        }
                    } else {
                        // INVISIBLE keeps the dividers' space, unlike the GONE used for arrival
                        // and suggested rows.
                        departureDividerView.setVisibility(View.INVISIBLE);
                        entranceSeparatorView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case ARRIVAL: {
                    entranceLabelView.setText(null);
                    // Only the ARRIVAL branch sets the stops label text; updateStopsLabel decides
                    // whether that label is visible.
                    stopsLabelView.setText(R.string.address_editable_stops);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    departureDividerView.setVisibility(View.GONE);
                    entranceSeparatorView.setVisibility(View.GONE);
                    break;
                }
                case SUGGESTED: {
                    entranceLabelView.setText(null);
                    updateSuggestedIcon();
                    departureDividerView.setVisibility(View.GONE);
                    entranceSeparatorView.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    /**
     * Shows the entrance of the getDestinationAddress value only on DEPARTURE rows; every other
     * case clears the text, which also prevents a reused row from keeping an old entrance.
     */
    private void updateEntranceNumber() {
        Address2 actOrder = OrderManager.getInstance().getDestinationAddress();
        if (actOrder != null && displayingType == AddressDisplayType.DEPARTURE) {
            String entrance = actOrder.getEntrance();
            if (!TextUtils.isEmpty(entrance)) {
                entranceNumberView.setText(entrance);
            } else {
                entranceNumberView.setText(null);
            }
        } else {
            entranceNumberView.setText(null);
        }
    }

    /**
     * Top margin of the entrance label: normal_margin when the departure entrance is non-empty,
     * otherwise 0. This runs for every row type, not only for DEPARTURE.
     */
    private void updateEntranceLabelMargin() {
        Address2 departureAddress = OrderManager.getInstance().getDestinationAddress();
        ViewGroup.MarginLayoutParams marginLayoutParams;
        if (departureAddress != null && departureAddress.getEntrance() != null && !departureAddress.getEntrance().isEmpty()) {
            if (departureAddress.getEntrance() != null && !departureAddress.getEntrance().isEmpty()) {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
                marginLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            } else {
                return;
            }
        } else {
            marginLayoutParams = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
            marginLayoutParams.topMargin = 0;
        }
        entranceLabelView.setLayoutParams(marginLayoutParams);
        entranceLabelView.requestLayout();
    }

    /**
     * DEPARTURE shows the entrance views only while data is editable and removes them otherwise.
     * STOP and ARRIVAL set them INVISIBLE in both cases. SUGGESTED only removes them when nothing
     * is editable and otherwise keeps their previous visibility.
     */
    private void updateEntranceVisibility() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE: {
                    entranceNumberView.setVisibility(View.VISIBLE);
                    entranceLabelView.setVisibility(View.VISIBLE);

                    if (!isAddressEditable()) {
                        entranceNumberView.setVisibility(View.GONE);
                        entranceLabelView.setVisibility(View.GONE);
                    }
                    break;
                }
                case STOP:
                case ARRIVAL: {
                    if (!isAddressEditable()) {
                        entranceNumberView.setVisibility(View.INVISIBLE);
                        entranceLabelView.setVisibility(View.INVISIBLE);
                    } else {
                        entranceNumberView.setVisibility(View.INVISIBLE);
                        entranceLabelView.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case SUGGESTED: {
                    if (!isAddressEditable()) {
                        entranceNumberView.setVisibility(View.GONE);
                        entranceLabelView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The stops label is shown only when stops are enabled and the draft has at least 2 arrivals;
     * with 1 arrival it is GONE.
     */
    private void updateStopsLabel() {
        if (!OrderManager.getInstance().isStopsEnabled()) {
            stopsLabelView.setVisibility(View.GONE);
            return;
        }
        int arrivalsCount = OrderManager.getInstance().getOrderDraft().getArrivalAddressesCount();
        stopsLabelView.setVisibility(arrivalsCount >= 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Half of this view's current width, for example 720 px gives 360 px; before the first layout
     * pass getWidth returns 0, so the width set here is 0.
     */
    private void setEntranceHalfWidth() {
        int fullWidth = getWidth();
        entranceNumberView.setWidth(fullWidth / 2);
    }

    /**
     * Links the end of the click area, title, holder and subtitle to the parent's end with no
     * margin, replacing the icons_barrier link that USUAL display sets.
     */
    private void resetTitleConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(addressViewGroup);
        set.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.applyTo(addressViewGroup);
        requestLayout();
    }

    /**
     * DEPARTURE uses the fixed entrance width when editable and half width otherwise. ARRIVAL
     * before the order starts uses half width and full-width titles. After the order starts, only
     * the last arrival row changes: for example, with 3 arrivals only index 2 acts, using the
     * fixed width if its address exists, or half width and reset constraints if not. STOP rows are
     * not handled here.
     */
    private void updateLayoutByType() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE: {
                    if (isAddressEditable()) {
                        setEntranceWidthResource();
                    } else {
                        setEntranceHalfWidth();
                    }
                    break;
                }
                case ARRIVAL: {
                    if (!OrderManager.getInstance().isOrderStarted()) {
                        setEntranceHalfWidth();
                        resetTitleConstraints();
                    } else {
                        ActiveOrder order = OrderManager.getInstance().getOrderDraft();
                        int entryIndex = order.getArrivalAddressesCount() - 1;
                        if (arrivalIndex == entryIndex) {
                            Address2 arrivalPoint = order.getArrivalAddress(arrivalIndex);
                            if (arrivalPoint != null) {
                                setEntranceWidthResource();
                            } else {
                                setEntranceHalfWidth();
                                resetTitleConstraints();
                            }
                        }
                    }
                    break;
                }
                case SUGGESTED:
                    setEntranceHalfWidth();
                    break;
            }
        }
    }

    @Override
    public void updateContent() {
        // Order matters: the icon step may hide the entrance click area through getEntranceHint,
        // and updateAddButton sets the add button's visibility before updateDeleteButtonMargin
        // reads it. The background is applied last, selectable for SUGGESTED and plain white for
        // the other types.
        if (isViewReady()) {
            updateTitles();
            updateIconsAndEntrance();
            updateEntranceVisibility();
            updateEntranceNumber();
            updateEntranceLabelMargin();
            updateStopsLabel();
            updateAddButton();
            updateLayoutByType();
            if (displayingType == AddressDisplayType.SUGGESTED) {
                setSelectableBackground();
            } else {
                setPlainBackground();
            }
        }
    }

    @Keep
    public enum DisplayType {
        LIST,
        USUAL
    }

    /**
     * Sizes for setImageSize: SMALL adds padding around a small icon, while LARGE and NORMAL show
     * the icon with no padding.
     */
    @Keep
    private enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }
}
