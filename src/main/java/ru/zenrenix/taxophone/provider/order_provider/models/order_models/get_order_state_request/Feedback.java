package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * The client's feedback on a finished order: rating, comment, the requirements ticked as
 * feedback attributes and the numbers of the attached photos.
 */
@Keep
public class Feedback implements Serializable {

    private int rating;
    private String comment;
    private List<Attributes> attributes;
    private List<Photos> photos;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    public List<Photos> getPhotos() {
        return photos;
    }

    /** A ticked feedback attribute: the requirement's id. */
    @Keep
    public static class Attributes implements Serializable {
        private int id;

        public int getId() {
            return id;
        }
    }

    /** An attached photo, by its number within the order. */
    @Keep
    public static class Photos implements Serializable {
        private int number;
        private boolean available;

        public int getNumber() {
            return number;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
