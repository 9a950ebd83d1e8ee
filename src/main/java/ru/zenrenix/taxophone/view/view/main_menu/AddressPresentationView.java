/*
 * Abstract base for views that show one address row in the main menu. It holds the address in
 * three forms (list item, initial and selected), the row's role, a stop number and a work mode,
 * and leaves drawing to subclasses through refreshContent, updateState and getAddressTitle. All
 * setters except setInteractable only store a field, so a change appears only when a subclass
 * method reads it. isCrewTypeAllowed reads shared state from OrderManager and CrewTypeManager to
 * decide whether the current crew type may be used.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import address.Address;

import addresslist.ListItem;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import crewtypes.CrewTypeManager;

import app.order.OrderManager;

import address.Address2;

public abstract class AddressPresentationView extends BaseView {
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView iconView;
    protected View dividerView;

    protected ListItem address;
    protected Address2 initialAddress;
    protected Address selectedAddress;
    /**
     * Starts as NONE until setAddressType is called; toggleAddressType leaves NONE unchanged.
     */
    protected AddressType addressType = AddressType.NONE;

    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;

    /**
     * Set to true whenever the view is attached to a window, and otherwise written only through
     * the setFocusable override below.
     */
    protected boolean focusable;
    protected boolean interactable;

    /**
     * Filled into the stop label format string by getStopTypeString.
     */
    protected int stopIndex;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    abstract public void refreshContent();

    public void resetAddresses() {
        this.address = null;
        this.initialAddress = null;
        this.selectedAddress = null;
    }

    abstract protected void onInteractableChanged();

    abstract public void updateState();

    /**
     * Swaps only DEPARTURE and ARRIVAL; STOP and NONE stay as they are.
     */
    public void toggleAddressType() {
        if (addressType == AddressType.DEPARTURE) {
            addressType = AddressType.ARRIVAL;
        } else if (addressType == AddressType.ARRIVAL) {
            addressType = AddressType.DEPARTURE;
        }
    }

    protected String getStopTypeString() {
        // stopIndex is formatted into the localized label with the default locale, so setStopIndex
        // must run before this for the right number to appear.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    abstract public String getAddressTitle();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        focusable = true;
    }

    public void setAddress(ListItem address) {
        this.address = address;
    }

    /**
     * In ORDER_EDIT mode with a created order that carries a crew type id, the answer is whether
     * that crew type exists and is allowed; a missing order or a null id becomes -1 and falls
     * through to the manager's general isAllowed.
     */
    protected boolean isCrewTypeAllowed() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            int crewTypeId = -1;
            CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
            if (order != null) {
                crewTypeId = order.getCrewTypeId() != null ? order.getCrewTypeId() : -1;
            }

            if (crewTypeId != -1) {
                CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
                return crewType != null && crewType.isAllowed();
            }
        }

        return CrewTypeManager.getInstance().isAllowed();
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    @Override
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setInitialAddress(Address2 initialAddress) {
        this.initialAddress = initialAddress;
    }

    public void setInteractable(boolean interactable) {
        // The field is stored before the callback so the subclass reads the new value in
        // onInteractableChanged.
        this.interactable = interactable;
        onInteractableChanged();
    }

    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setSubtitle(String subtitle) {
        // subtitleView is not assigned in this class, so a subclass has to bind it before this is
        // called.
        subtitleView.setText(subtitle);
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }

    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        NONE
    }
}
