package pricing;

/**
 * Remembers whether the selected tariff is priced in advance (a preliminary cost) or by meter.
 */
public class PricingManager {

    private static PricingManager instance;

    private boolean preliminaryCost;

    public static PricingManager getInstance() {
        if (instance == null) {
            instance = new PricingManager();
        }
        return instance;
    }

    public void setPreliminaryCost(boolean preliminaryCost) {
        this.preliminaryCost = preliminaryCost;
    }
}
