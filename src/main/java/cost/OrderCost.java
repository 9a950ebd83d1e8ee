package cost;

/**
 * What an order cost and how it was split among the ways of paying.
 */
public class OrderCost {
    private double sum;
    private double totalSum;
    private double cashSum;
    private double cashlessSum;
    private double cardSum;
    private double bonusSum;
    private boolean clientUseCashless;
    private boolean clientUseBankCard;

    /**
     * The trip cost before bonuses are taken off.
     */
    public double getSum() {
        return sum;
    }

    /**
     * The amount due after bonuses.
     */
    public double getTotalSum() {
        return totalSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public boolean isClientUseCashless() {
        return clientUseCashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }
}
