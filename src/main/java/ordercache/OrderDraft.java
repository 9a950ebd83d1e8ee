/*
 * Holds one shared draft of an order being composed: crew type, order details, requirements,
 * notes, contact and a flag. The setters can be chained, and clearInstance drops the shared draft
 * so the next getInstance starts an empty one.
 */
package ordercache;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderDraft {
    private static OrderDraft instance;
    private ActiveOrder orderDetails;
    private CrewType crewType;
    private List<Requirement> requirements;
    private String notes;
    private String contact;
    private boolean flagged;

    public static OrderDraft getInstance() {
        if (instance == null) {
            synchronized (OrderDraft.class) {
                if (instance == null) {
                    instance = new OrderDraft();
                }
            }
        }
        return instance;
    }

    /**
     * Only the static reference is cleared. Objects obtained earlier keep their values.
     */
    public void clearInstance() {
        instance = null;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public ActiveOrder getOrderDetails() {
        return orderDetails;
    }

    public String getNotes() {
        return notes;
    }

    public String getContact() {
        return contact;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Setters return the static instance rather than this. After clearInstance, a setter called on
     * an older reference returns null until getInstance runs again.
     */
    public OrderDraft setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return instance;
    }

    public OrderDraft setOrderDetails(ActiveOrder orderDetails) {
        this.orderDetails = orderDetails;
        return instance;
    }

    public OrderDraft setNotes(String notes) {
        this.notes = notes;
        return instance;
    }

    public OrderDraft setContact(String contact) {
        this.contact = contact;
        return instance;
    }

    public OrderDraft setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return instance;
    }

    public OrderDraft setFlagged(boolean flagged) {
        this.flagged = flagged;
        return instance;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
