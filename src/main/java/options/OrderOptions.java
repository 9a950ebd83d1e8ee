package options;

import androidx.annotation.Keep;

/**
 * What the client adds to the departure of an order: entrance, apartment and a comment for the
 * driver.
 */
@Keep
public class OrderOptions {

    private String entrance;
    private String apartment;
    private String comment;

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
