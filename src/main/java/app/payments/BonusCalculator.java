/*
 * Validates and settles the bonus amount in the current payment options against the current
 * client's balances, bonus limit, rounding step and the trip's preliminary cost. applyBonus is the
 * only public entry point. It keeps a requested bonus that passes canApplyBonus and turns bonus
 * off for a missing or non-bonus client. Otherwise it replaces a used but invalid request with
 * getBonusAmount's rounded value. Every helper reads the client, order, crew type and payment
 * singletons afresh, so results depend on their state at call time.
 */
package app.payments;

import app.clientinfo.ClientInfoRepository;

import java.math.BigDecimal;

import app.order.OrderManager;

import crewtypes.CrewTypeManager;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public class BonusCalculator {
    /**
     * A request passes only if the client allows bonuses, the amount does not exceed the spendable
     * balance, and it is a whole multiple of the rounding step. Example: step 10, balance 500,
     * trip cost 347: 150 passes, 155 fails on the remainder, and 350 fails on the cap of 347.
     */
    private static boolean canApplyBonus(double maxBonusValue) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            boolean isBonusAllowed = clientInfo.isBonusAllowed();
            double availableBalance = clientInfo.isCashlessAllowed() ? clientInfo.getCashlessBalance() : clientInfo.getCashBalance();
            OrderPreliminaryInfo preliminaryCost = OrderManager.getInstance().getPreliminaryInfo();

            if (preliminaryCost != null) {
                CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                // This cap reads the cost whether or not the trip is finished, unlike
                // getPreliminaryCost.
                availableBalance = Math.min(availableBalance, preliminaryCost.getCostFor(crewType).getCost());
            }

            // BigDecimal keeps the remainder check exact for decimal steps such as 0.5, and a step
            // of zero or less skips the check.
            BigDecimal roundingStep =  BigDecimal.valueOf(clientInfo.getRoundingStep());
            BigDecimal bonusValue =  BigDecimal.valueOf(maxBonusValue);

            return isBonusAllowed
                && !(maxBonusValue > availableBalance)
                && (roundingStep.doubleValue() <= 0 || bonusValue.remainder(roundingStep).doubleValue() == 0);
        }

        return false;
    }

    /**
     * Uses the cash balance even for cashless clients, and returns 0 without a current client,
     * which makes every derived amount 0.
     */
    private static double getBalanceLimit() {
        double result= 0;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            double clientCashBalance = clientInfo.getCashBalance();
            double maxCashlessBalance = clientInfo.getBonusLimit();
            result = Math.min(clientCashBalance, maxCashlessBalance);
        }

        return result;
    }

    private static double getRoundingStep() {
        double roundingStep = 1;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            roundingStep = clientInfo.getRoundingStep();
        }

        return roundingStep;
    }

    /**
     * Rounds the capped amount down to a step multiple. Example: cost 347, limit 400, step 10
     * gives min 347, remainder 7, result 340.
     */
    private static double getRoundedBalance() {
        double calculateCostValue = getPreliminaryCost();
        BigDecimal cost = BigDecimal.valueOf(Math.min(BigDecimal.valueOf(calculateCostValue).doubleValue(), getBalanceLimit()));
        BigDecimal roundingStep = BigDecimal.valueOf(getRoundingStep());
        BigDecimal balance = roundingStep.doubleValue() > 0 ? cost.subtract(cost.remainder(roundingStep)) : BigDecimal.valueOf(cost.doubleValue());
        return balance.doubleValue();
    }

    private static double getPreliminaryCost() {
        double preliminaryCost = 0;

        // Before the trip is finished, or without cost info or a crew type, the cost is 0, so any
        // amount capped by it is 0 too.
        if (OrderManager.getInstance().isTripFinished()) {
            OrderPreliminaryInfo preliminaryCostInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            if (preliminaryCostInfo != null && crewType != null) {
                preliminaryCost = preliminaryCostInfo.getCostFor(crewType).getCost();
            }
        }

        return preliminaryCost;
    }

    private static double getBonusAmount() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (clientInfo == null || options == null) {
            return 0;
        }

        if (!clientInfo.isBonusAllowed()) {
            return 0;
        }

        boolean isBonusUsed = options.isBonusUsed();

        if (!isBonusUsed && options.getEffectiveBonusSum() <= 0) {
            return 0;
        }

        double preliminaryCost = getPreliminaryCost();
        double balanceLimit =  getBalanceLimit();
        BigDecimal result = BigDecimal.valueOf(Math.min(preliminaryCost, balanceLimit));
        BigDecimal roundingStep = BigDecimal.valueOf(clientInfo.getRoundingStep());

        if (roundingStep.doubleValue() > 0) {
            return BigDecimal.valueOf(getRoundedBalance()).doubleValue();
        } if (result.doubleValue() == 0) {
            return 0;
        }

        return result.doubleValue();
    }

    public static void applyBonus() {
        if (PaymentManager.getInstance().isPaymentsEnabled()) {
            return;
        }

        PaymentOptions paymentOptions =PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            boolean isBonusUsed = paymentOptions.isBonusUsed();
            double optionsBonusSum = paymentOptions.getEffectiveBonusSum();
            boolean canApplyBonus = isBonusUsed && optionsBonusSum > 0;

            if (canApplyBonus && canApplyBonus(optionsBonusSum)) {
                paymentOptions.setBonusSum(optionsBonusSum);
            }
            else if (clientInfo == null || !clientInfo.isBonusAllowed()) {
                paymentOptions.setUseBonus(false);
                paymentOptions.setBonusSum(0);
            }
            else if (canApplyBonus) {
                paymentOptions.setBonusSum(getBonusAmount());
            }
        }
    }
}
