package options;

import androidx.annotation.Keep;

import address.Address2;

/**
 * What the client adds to the departure of an order: entrance, apartment and a comment for the
 * driver.
 */
@Keep
public class OrderOptions {

    private String entrance;
    private String apartment;
    private String comment;
    /** The departure that the entrance and comment are written to; null keeps them here only. */
    private Address2 address;

    public OrderOptions() {
    }

    public OrderOptions(Address2 address) {
        this.address = address;
        this.entrance = address.getEntrance();
        this.comment = address.getComment();
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
        if (address != null) {
            address.setEntrance(entrance);
        }
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        if (address != null) {
            address.setComment(comment);
        }
    }
}
