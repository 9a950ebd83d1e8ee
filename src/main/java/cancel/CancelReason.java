package cancel;

import com.google.gson.annotations.SerializedName;

/**
 * A reason the user can give for cancelling an order, as the server lists it, or one the user
 * typed.
 */
public class CancelReason {

    @SerializedName("name")
    private String name;
    @SerializedName("selected")
    private boolean selected;

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
