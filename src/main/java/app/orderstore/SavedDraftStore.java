/*
 * Holds one put-aside draft in a process-wide singleton, in fields only, so the draft lasts only
 * as long as the process. Each setter stores its value and returns the same instance, so a caller
 * can write setDraft(d).setCrewType(c).setUseBonus(true) in one chain. clear resets every field,
 * and useBonus goes back to false.
 */
package app.orderstore;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * An order put aside unfinished, with the crew type, requirements and payment chosen for it, so it
 * can be taken up again. The setters chain.
 */
public class SavedDraftStore {

    /**
     * Created on the first getInstance call and then returned to every caller, so all screens
     * share one draft.
     */
    private static SavedDraftStore instance;

    /**
     * The other fields are set and kept on their own; none of the setters checks that a draft is
     * present.
     */
    private OrderDraft draft;
    private CrewType crewType;
    private List<Requirement> requirements;
    private String paymentType;
    /**
     * Kept apart from paymentType; changing the payment type leaves the card id as it was until it
     * is set again or clear runs.
     */
    private String cardId;
    private boolean useBonus;

    public static SavedDraftStore getInstance() {
        if (instance == null) {
            instance = new SavedDraftStore();
        }
        return instance;
    }

    /** Null when no draft is put aside. */
    public OrderDraft getDraft() {
        return draft;
    }

    public SavedDraftStore setDraft(OrderDraft draft) {
        this.draft = draft;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public SavedDraftStore setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public SavedDraftStore setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public SavedDraftStore setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getCardId() {
        return cardId;
    }

    public SavedDraftStore setCardId(String cardId) {
        this.cardId = cardId;
        return this;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public SavedDraftStore setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        return this;
    }

    public void clear() {
        draft = null;
        crewType = null;
        requirements = null;
        paymentType = null;
        cardId = null;
        useBonus = false;
    }
}
