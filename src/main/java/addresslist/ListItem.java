package addresslist;

import android.text.TextUtils;

import address.Address;
import address.Address2;
import history.HistoryAddress;

/**
 * A row of an address list: a search result, a history entry or a favourite. The shown title may
 * differ from the address's own.
 */
public class ListItem {

    public enum AddressKind {
        HOUSE, STREET, POINT
    }

    private final Address address;
    private String title;

    public ListItem(Address address) {
        this.address = address;
        this.title = address.getTitle();
    }

    public ListItem(Address2 address) {
        this(new Address(address, address.isConfirmed()));
    }

    public ListItem(HistoryAddress address) {
        this(new Address(address));
    }

    public Address getAddress() {
        return address;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return address.getSubtitle();
    }

    public boolean isFavorite() {
        return address.isFavorite();
    }

    public String getFavoriteTitle() {
        return address.getFavoriteTitle();
    }

    public String getFavoriteSubtitle() {
        return address.getFavoriteSubtitle();
    }

    /**
     * A point with no text to show for it.
     */
    public boolean hasOnlyCoordinates() {
        return TextUtils.isEmpty(title) && address.hasCoordinates();
    }

    /**
     * The kind of place, or null when the geocoder did not tell.
     */
    public AddressKind getKind() {
        Address.AddressType type = address.getType();
        if (type == Address.AddressType.HOUSE) {
            return AddressKind.HOUSE;
        } else if (type == Address.AddressType.STREET) {
            return AddressKind.STREET;
        } else if (type == Address.AddressType.POINT) {
            return AddressKind.POINT;
        }
        return null;
    }
}
