package ru.zenrenix.taxophone.provider.client_info_provider.internal;

/**
 * What a family member may pay with: the company's cashless account, bonuses, a card of the owner
 * (cardId, masked), and which bonuses are passed on. familyAvailable tells whether that card stays
 * open to the family.
 */
public class ChangeFamilyAccountRequest {
    private final int employeeId;
    private final boolean useCash;
    private final boolean useBonus;
    private final boolean useBankCard;
    private final boolean giftBonus;
    private final boolean specialBonus;
    private final String cardId;
    private final boolean familyAvailable;

    public ChangeFamilyAccountRequest(int employeeId, boolean useCash, boolean useBonus, boolean useBankCard,
                                      boolean giftBonus, boolean specialBonus, String cardId,
                                      boolean familyAvailable) {
        this.employeeId = employeeId;
        this.useCash = useCash;
        this.useBonus = useBonus;
        this.useBankCard = useBankCard;
        this.giftBonus = giftBonus;
        this.specialBonus = specialBonus;
        this.cardId = cardId;
        this.familyAvailable = familyAvailable;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }
}
