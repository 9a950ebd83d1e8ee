package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import address.Address2;

import app.clientinfo.ClientInfoRepository;

import logging.ErrorLogger;

import cost.OrderCost;

import app.order.OrderManager;

import app.payments.PaymentManager;

import preferences.AppPreferences;

import payment.request.FareCalculator;

import promo.PromoCode;

import settings.FeatureFlags;

import store.OrderStore;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * Holds the payment state of the current order: how the total splits into cash, cashless, bonus
 * and card parts, plus commission, tips, Google Pay data and the autopayment and hold statuses
 * from the server. The chosen method, selected card and bonus flag persist in OrderStore, and most
 * is*Payment checks read the method from there. cardSelected, cashlessSelected and
 * cashlessNCashSelected are separate in-memory mode flags. applyAutoPaymentState takes the
 * server's OrderCost and, unless payment is locked, adjusts the split. getPaymentMethod and
 * isBonusUsed first reconcile with what PaymentManager allows, so reading them can write to the
 * store. The bonus choice and sum are also kept per client in a map, and its entries win over the
 * fields.
 */
public class PaymentOptions {

  /**
   * These initializers read OrderStore, but the constructor then forces useBonus to false and
   * writes that back.
   */
  private String selectedCardId = OrderStore.getSelectedCardId();
  private boolean useBonus = OrderStore.isUseBonus();

  private double totalSum;
  private double cashSum;
  private double cashlessSum;
  private double bonusSum;
  private double cardSum;
  private double cardCommission;
  private boolean clientUseBankCard;
  private boolean clientUseCashless;
  private String autoPaymentStatus;
  private String autoPaymentHoldStatus;
  private String clientName;
  private OrdersHistoryItem.PaySystem autoPaymentSystem;
  private GpayTransaction gpayTransaction;

  /**
   * Starts at -1. This class only stores the value and returns it.
   */
  private double bonusLimit = -1;
  /**
   * When true, applyAutoPaymentState still copies the server amounts but skips the adjustments
   * after them. A changed server cost resets it.
   */
  private boolean paymentLocked;

  private boolean cardSelected;
  private boolean cashlessSelected;
  private boolean cashlessNCashSelected;
  private GpayCardInfo gpayCard;
  private String gpayCardId;

  /**
   * Parts of a split payment: the order part and the Google Pay part, besides cardSum.
   */
  private double orderSum;
  private double gpaySum;
  /**
   * What the order server reports as already paid for the order.
   */
  private double prepaidAmount;
  private double tipsAmount;
  private boolean tipsEnabled;
  /**
   * Set once a tips amount has been chosen or calculated, cleared with the tips.
   */
  private boolean tipsUpdated;

  /**
   * Keyed by the id from getClientId. A stored entry overrides useBonus in isBonusUsed and
   * bonusSum in getEffectiveBonusSum.
   */
  private HashMap<Integer, BonusOptions> bonusOptionsByClient = new HashMap<>();

  public PaymentOptions() {
    // Going through setUseBonus keeps the field, OrderStore and the per-client map in step. This
    // already calls getClientId, so OrderManager and ClientInfoRepository must be usable at
    // construction.
    setUseBonus(false);
  }

  public void lockPayment() {
    paymentLocked = true;
  }

  public void unlockPayment() {
    paymentLocked = false;
  }

  /**
   * With no current client the result is 0. With bonus on and no sum set (0), it returns the full
   * getMaxPayableSum. Otherwise it returns bonusSum capped by the balance limit, or by the balance
   * when there is no limit: balance 500 and bonusSum 800 give 500.
   */
  private double getMaxBonusSum() {

    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    if (clientInfo == null) {
      return 0;
    } else if (clientInfo.isBalanceLimited()) {
      final double balanceLimit = clientInfo.getBalanceLimit();
      if (useBonus) {
        if (bonusSum == 0) {
          // Сумма бонусов не задана - берём максимально доступную
          return getMaxPayableSum();
        } else {
          return Math.min(balanceLimit, bonusSum);
        }
      } else {
        return Math.min(balanceLimit, bonusSum);
      }
    } else {
      if (useBonus) {
        if (bonusSum == 0) {
          // Сумма бонусов не задана - берём максимально доступную
          return getMaxPayableSum();
        } else {
          return Math.min(clientInfo.getBalance(), bonusSum);
        }
      } else {
        return Math.min(clientInfo.getBalance(), bonusSum);
      }
    }
  }

  /**
   * At most one extra source is added to the balance. The promo bonus balance is checked first,
   * then the cashless balance when a card hold is pending. With a positive limit the sum is
   * capped: limit 1000, balance 700, bonus 500 gives min(1000, 1200) = 1000. With no positive
   * limit and a non-negative balance it is uncapped. A negative limited balance counts as 0. An
   * unlimited balance plus an extra can come out negative.
   */
  public double getMaxPayableSum() {

    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    if (clientInfo == null) {
      return 0;
    } else {

      if (clientInfo.isBalanceLimited()) {

        final double balanceLimit = clientInfo.getBalanceLimit();
        if (balanceLimit > 0) {
          // Доступная сумма ограничена лимитом
          double maxSum;
          if (hasBonusBalance()) {
            final double totalAvailable = clientInfo.getBalance() + getAvailableBonusBalance();
            maxSum = Math.min(clientInfo.getBalanceLimit(), totalAvailable);
          } else if (hasPendingPayment()) {
            final double totalAvailable = clientInfo.getBalance() + getAvailableCashlessBalance();
            maxSum = Math.min(clientInfo.getBalanceLimit(), totalAvailable);
          } else {
            maxSum = Math.min(clientInfo.getBalanceLimit(), clientInfo.getBalance());
          }
          return maxSum;
        } else if (clientInfo.getBalance() >= 0) {

          double maxSum;
          if (hasBonusBalance()) {
            final double totalAvailable = clientInfo.getBalance() + getAvailableBonusBalance();
            maxSum = totalAvailable;

          } else if (hasPendingPayment()) {
            final double totalAvailable = clientInfo.getBalance() + getAvailableCashlessBalance();
            maxSum = totalAvailable;
          } else {
            maxSum = clientInfo.getBalance();
          }
          return maxSum;

        } else {

          // Отрицательный баланс не учитывается
          if (hasBonusBalance()) {

            return getAvailableBonusBalance();

          } else if (hasPendingPayment()) {

            return getAvailableCashlessBalance();
          } else {

            return 0;
          }
        }

      } else {

        if (hasBonusBalance()) {
          return getAvailableBonusBalance() + clientInfo.getBalance();
        } else if (hasPendingPayment()) {
          return getAvailableCashlessBalance() + clientInfo.getBalance();
        } else {
          return (clientInfo.getBalance() > 0) ? clientInfo.getBalance() : 0;
        }
      }
    }
  }

  /**
   * The check only runs when both arguments are non-null. Total, cash, cashless and bonus are
   * compared exactly as doubles; the card sum is not compared.
   */
  private boolean isAutoPaymentChanged(OrderCost orderCost, AutoPaymentForState autoPayment) {
    if (orderCost != null && autoPayment != null) {
      if (totalSum != orderCost.getTotalSum()) {
        return true;
      } else if (cashSum != orderCost.getCashSum() || cashlessSum != orderCost.getCashlessSum()) {
        return true;
      } else if (bonusSum != orderCost.getBonusSum()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Price 900 with 300 applied leaves 600; an applied 1000 gives 0, never a negative.
   */
  public double getRemainingSum(double orderPrice) {
    double remainingSum = orderPrice - getAppliedSum();
    return Math.max(remainingSum, 0);
  }

  /**
   * orderCost must not be null: the change check tolerates null, but the lines after it
   * dereference orderCost directly.
   */
  public void applyAutoPaymentState(OrderCost orderCost, AutoPaymentForState autoPayment, String clientName) {
    if (isAutoPaymentChanged(orderCost, autoPayment)) {

      // A new server cost unlocks the payment and clears the cashless flags, so the adjustments
      // below run again.
      paymentLocked = false;

      cashlessNCashSelected = false;
      cashlessSelected = false;
    }

    totalSum = orderCost.getTotalSum();
    cashSum = orderCost.getCashSum();
    cashlessSum = orderCost.getCashlessSum();
    cardSum = orderCost.getCardSum();
    clientUseCashless = orderCost.isClientUseCashless();

    // Before the order exists, a card or Google Pay payment with bank cards allowed moves a
    // cash-only part onto the card. For example, cash 500 and card 0 become cash 0 and card 500.
    if (!OrderManager.getInstance().isOrderCreated()
        && ((isCardPayment() && orderCost.isClientUseBankCard()) || (isGpayPayment() && orderCost.isClientUseBankCard()))
        && orderCost.getCashSum() != 0
        && orderCost.getCardSum() == 0
    ) {
      // Переносим наличную часть в карточную
      cashSum = 0;
      cardSum = orderCost.getCashSum();
    }

    bonusSum = orderCost.getBonusSum();

    if (autoPayment != null) {
      autoPaymentStatus = autoPayment.getStatus();
      autoPaymentHoldStatus = autoPayment.getHoldStatus();
      autoPaymentSystem = autoPayment.getPaySystem();
    }
    this.clientName = clientName;
    clientUseBankCard = orderCost.isClientUseBankCard();
    // These reads replace the in-memory card and bonus flag with what OrderStore holds.
    selectedCardId = OrderStore.getSelectedCardId();
    useBonus = OrderStore.isUseBonus();

    if (paymentLocked) {
      return;
    }

    // Example: method "cashless_n_cash", limit 1500, total 2000 and cashless 0 give cashless 1500
    // in cashless mode. A limit of 0 or less leaves the split as it is. getPaymentMethod may first
    // switch the method to cash or turn bonus off.
    double maxCardSum = FeatureFlags.getCashlessLimit();
    String currentPaymentMethod = getPaymentMethod();
    if (currentPaymentMethod.equals("cashless_n_cash") && (maxCardSum < getTotalSum() && this.cashlessSum == 0)) {

      if (maxCardSum > 0) {
        this.cashlessSum = maxCardSum;
        setCashlessSum(maxCardSum);
        selectCashlessMode();
      }
    }

    // A card commission is kept only while the method is "card".
    if (!getPaymentMethod().equals("card")) {
      setCardCommission(0);
    }

    // A Google Pay transaction is restored from the store only when none is held yet.
    if (getPaymentMethod().equals("gPay") && gpayTransaction == null) {
      loadGpayTransaction();
    }
  }

  /**
   * Reads the JSON saved in OrderStore under the current order's id. Gson skips final, transient
   * and static fields when restoring it. Parse errors are logged and leave gpayTransaction
   * unchanged, and with no current order nothing happens.
   */
  private void loadGpayTransaction() {
    ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      try {
        String savedGpayTransaction = OrderStore.getGpayTransaction(String.valueOf(order.getId()));
        if (savedGpayTransaction != null && !savedGpayTransaction.isEmpty()) {
          JsonObject jsonGpayTransaction = JsonParser.parseString(savedGpayTransaction).getAsJsonObject();
          Gson gson = new GsonBuilder()
              .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
          GpayTransaction restoredGpayTransaction = gson.fromJson(jsonGpayTransaction, GpayTransaction.class);
          if (restoredGpayTransaction != null) {
            gpayTransaction = restoredGpayTransaction;
          }
        }
      } catch (JsonParseException | IllegalStateException e) {
        ErrorLogger.getInstance().logError(e);
      }
    }
  }

  /**
   * cardId must be non-null. The method comes from the store, not from cardSelected.
   */
  public boolean isSelectedCard(String cardId) {
    return OrderStore.getPaymentMethod().equals("card")
        && cardId.equals(selectedCardId);
  }

  public void setBonusSum(double bonusSum) {
    this.bonusSum = bonusSum;
    // The sum is also recorded for the current client, and getEffectiveBonusSum prefers that copy.
    updateBonusSum(bonusSum);
  }

  /**
   * Each of the three select*Mode methods sets exactly one flag and clears the other two; none of
   * them touches OrderStore.
   */
  public void selectCashlessNCashMode() {
    cashlessNCashSelected = true;
    cashlessSelected = false;
    cardSelected = false;
  }

  public void selectCardMode() {
    cardSelected = true;
    cashlessSelected = false;
    cashlessNCashSelected = false;
  }

  public void selectCashlessMode() {
    cashlessSelected = true;
    cashlessNCashSelected = false;
    cardSelected = false;
  }

  // Распределяет сумму за вычетом бонусов по выбранному способу оплаты
  public void distributeSums() {
    // All three parts are zeroed first, so "gPay", "cashless_n_cash" or any other method leaves
    // them at 0. "qr" counts as cash. Example: total 1000, bonus 200 and method "card" give
    // cardSum 800 and turn card mode on.
    cashSum = 0;
    cashlessSum = 0;
    cardSum = 0;
    String paymentMethod = OrderStore.getPaymentMethod();
    switch (paymentMethod) {
      case "qr":
      case "cash":
        cashSum = totalSum - bonusSum;
        break;
      case "card":
        cardSum = totalSum - bonusSum;
        selectCardMode();
        break;
      case "cashless":
        cashlessSum = totalSum - bonusSum;
        selectCashlessMode();
        break;
      default:
        break;
    }
  }

  public double getSplitSum() {
    // Returns the first positive part in the order cash, cashless, card: cash 300 with card 500
    // returns 300.
    if (cashSum > 0) return cashSum;
    if (cashlessSum > 0) return cashlessSum;
    if (cardSum > 0) return cardSum;
    return 0;
  }

  public double getCashSum() {
    return cashSum;
  }

  public double getBonusLimit() {
    return bonusLimit;
  }

  public void setBonusLimit(double bonusLimit) {
    this.bonusLimit = bonusLimit;
  }

  public double getBonusSum() {
    return bonusSum;
  }

  public double getCashlessSum() {
    return cashlessSum;
  }

  public void setCashlessSum(double cashlessSum) {
    this.cashlessSum = cashlessSum;
  }

  public double getTotalSum() {
    return totalSum;
  }

  public void setTotalSum(double totalSum) {
    this.totalSum = totalSum;
  }

  public double getOrderSum() {
    return orderSum;
  }

  public void setOrderSum(double orderSum) {
    this.orderSum = orderSum;
  }

  public double getGpaySum() {
    return gpaySum;
  }

  public void setGpaySum(double gpaySum) {
    this.gpaySum = gpaySum;
  }

  public double getPrepaidAmount() {
    return prepaidAmount;
  }

  public void setPrepaidAmount(double prepaidAmount) {
    this.prepaidAmount = prepaidAmount;
  }

  /**
   * Clears every sum of the payment; the chosen method and card stay.
   */
  public void resetAmounts() {
    // Tips and the chosen method stay as they are; clearTips resets the tips.
    totalSum = 0;
    cashSum = 0;
    cashlessSum = 0;
    bonusSum = 0;
    cardSum = 0;
    cardCommission = 0;
    orderSum = 0;
    gpaySum = 0;
    prepaidAmount = 0;
  }

  /**
   * Takes the amounts the order server reports once the order is paid.
   */
  public void updateAmounts(double bonusSum, double prepaidAmount, double totalSum) {
    this.bonusSum = bonusSum;
    this.prepaidAmount = prepaidAmount;
    this.totalSum = totalSum;
  }

  public double getTipsAmount() {
    return tipsAmount;
  }

  public void setTipsAmount(double tipsAmount) {
    this.tipsAmount = tipsAmount;
    // The flag is set even when the amount is 0.
    tipsUpdated = true;
  }

  /**
   * Caps the chosen tips at the limit.
   */
  public void setTipsLimit(double tipsLimit) {
    // tipsUpdated is not touched here. Example: tips 150 with a limit of 100 gives 100.
    tipsAmount = Math.min(tipsAmount, tipsLimit);
  }

  public boolean isTipsEnabled() {
    return tipsEnabled;
  }

  public void setTipsEnabled(boolean tipsEnabled) {
    this.tipsEnabled = tipsEnabled;
  }

  public boolean isTipsUpdated() {
    return tipsUpdated;
  }

  public boolean hasTips() {
    return tipsEnabled && tipsAmount > 0;
  }

  public void clearTips() {
    tipsAmount = 0;
    tipsUpdated = false;
  }

  public void setCashSum(double cashSum) {
    this.cashSum = cashSum;
  }

  /**
   * Returns null when the card list is null or empty, the id is empty, or no id matches. Ids are
   * compared case-sensitively here, unlike in findCard.
   */
  public BankCard getSelectedCard() {
    List<BankCard> cards = PaymentManager.getInstance().getCardList();
    String cardId = getSelectedCardId();
    if (cards != null && !cards.isEmpty() && !TextUtils.isEmpty(cardId)) {
      for (BankCard card : cards) {
        if (card != null && card.getId().equals(cardId)) {
          return card;
        }
      }
    }
    return null;
  }

  /**
   * cardIndex is first mapped to a card id saved in OrderStore, which is then matched ignoring
   * case. The list for clientId must be non-null, because isEmpty is called on it.
   */
  public BankCard findCard(String clientId, String cardIndex) {
    List<BankCard> cards = PaymentManager.getInstance().getCardsForClient(clientId);
    String storedFor = OrderStore.getCardIdForOrder(cardIndex);
    if (!cards.isEmpty() && !TextUtils.isEmpty(storedFor)) {
      for (BankCard card : cards) {
        if (card != null && card.getId().equalsIgnoreCase(storedFor)) {
          return card;
        }
      }
    }
    return null;
  }

  /**
   * Both the store and the field are updated; cardSelected is left as it is.
   */
  public void selectCard(String cardId) {
    OrderStore.setPaymentMethod("card");
    selectedCardId = cardId;
    OrderStore.setSelectedCardId(cardId);
  }

  /**
   * Card with the selected card when it is still among the cards, otherwise cash.
   */
  public void setDefaultPayment() {
    if (getSelectedCard() != null) {
      // This rewrites the method as "card" and stores the same id again.
      selectCard(selectedCardId);
    } else {
      selectCashPayment();
    }
  }

  /**
   * The stored method differs from the one saved in slot "0" when the order was made.
   */
  public boolean isPaymentChanged() {
    return !OrderStore.getPaymentMethod().equals(OrderStore.getSavedPaymentMethod("0"));
  }

  /**
   * Drops the selected card when the options belong to that client.
   */
  public void removeClientCard(int clientId) {
    // getClientId prefers the current order's client over the current client. A null id leaves the
    // card in place.
    Integer currentClientId = getClientId();
    if (currentClientId != null && currentClientId == clientId) {
      selectedCardId = null;
    }
  }

  /**
   * The order is paid online, by bank card or from the cashless account.
   */
  public boolean isPaymentsEnabled() {
    return clientUseBankCard || clientUseCashless;
  }

  public boolean isPaidByCorporate() {
    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    return clientInfo != null && clientInfo.getType() == ClientInfo.ClientType.ENTITY;
  }

  /**
   * Any way to pay is open to the current client: cash, a card, the cashless account or Google Pay.
   */
  public boolean hasAvailablePaymentMethods() {
    PaymentManager paymentManager = PaymentManager.getInstance();
    return paymentManager.isCashAllowed() || paymentManager.isCardAllowed()
        || paymentManager.isCashlessEnabled() || paymentManager.canUseGpayNow();
  }

  public void selectGpayPayment() {
    PaymentManager paymentManager = PaymentManager.getInstance();
    // The stored method stays unchanged unless Google Pay is both enabled and usable right now.
    if (paymentManager.isGpayEnabled() && paymentManager.canUseGpayNow()) {
      OrderStore.setPaymentMethod("gPay");
    }
  }

  public void selectCashPayment() {
    OrderStore.setPaymentMethod("cash");
  }

  public void selectCashlessPayment() {
    OrderStore.setPaymentMethod("cashless");
  }

  public void selectQrPayment() {
    OrderStore.setPaymentMethod("qr");
  }

  /**
   * Reading this can change stored state. A cashless method is switched to cash when cashless is
   * not allowed, and bonus use is turned off when bonuses are not allowed.
   */
  public String getPaymentMethod() {
    syncCashMethod();
    syncBonusUsage();
    return OrderStore.getPaymentMethod();
  }

  private void syncCashMethod() {
    boolean cashlessSelected = OrderStore.getPaymentMethod().equals("cashless");
    // Cashless stays selected when either PaymentManager check allows it.
    boolean cashbackEnabled = PaymentManager.getInstance().isCashlessEnabled() ||
        PaymentManager.getInstance().canUseCashless();
    if (cashlessSelected && !cashbackEnabled) {
      selectCashPayment();
    }
  }

  public boolean isNonCashPayment() {
    // These are the in-memory mode flags and can disagree with the method held in OrderStore.
    return cardSelected || cashlessSelected || cashlessNCashSelected;
  }

  public boolean isCardPayment() {
    // Unlike isCashlessPayment, this and isCashPayment, isGpayPayment and isQrPayment read the
    // store without syncing it first.
    return OrderStore.getPaymentMethod().equals("card");
  }

  public boolean isCardSelected() {
    return cardSelected;
  }

  public boolean isCashPayment() {
    return OrderStore.getPaymentMethod().equals("cash");
  }

  public boolean isCashlessPayment() {
    syncCashMethod();
    return OrderStore.getPaymentMethod().equals("cashless");
  }

  public boolean isCashlessSelected() {
    return cashlessSelected;
  }

  public boolean isCashlessNCashPayment() {
    syncCashMethod();
    return OrderStore.getPaymentMethod().equals("cashless_n_cash");
  }

  public boolean isGpayPayment() {
    return OrderStore.getPaymentMethod().equals("gPay");
  }

  public boolean isQrPayment() {
    return OrderStore.getPaymentMethod().equals("qr");
  }

  public boolean isSplitPayment() {
    return cashlessNCashSelected;
  }

  public void setCardSum(double cardSum) {
    this.cardSum = cardSum;
  }

  public double getCardSum() {
    return cardSum;
  }

  /**
   * The card part already holds the cash part: together they come to more than the total less
   * bonuses (total 800, cash 300, card 800).
   */
  public boolean isCardSumIncludingCash() {
    return cashSum > 0 && cardSum + cashSum > totalSum - bonusSum;
  }

  public boolean isPaidInFull() {
    // Doubles are compared exactly: total 500 with bonus 500 is true, and 499.99 is false.
    return bonusSum == totalSum;
  }

  /**
   * A bonus sum above 0, stored or set, is returned as it is. Otherwise a bonus part (when bonus
   * is on) and a card part (with promo bonus or a pending hold) are each passed through
   * FareCalculator.limitPrice against the payable maximum and floored at 0. Their sum is then
   * capped: parts of 400 and 300 with a maximum of 600 give 600.
   */
  private double getAppliedSum() {

    final double specifiedBonusSum = getEffectiveBonusSum();

    if (specifiedBonusSum > 0) {
      return specifiedBonusSum;
    } else {
      double maxPayableSum = getMaxPayableSum();

      // getMaxPayableSum can be negative for an unlimited negative balance, so it is floored here.
      if (maxPayableSum < 0) {
        maxPayableSum = 0;
      }

      double bonusAppliedSum = 0;
      if (useBonus) {
        double maxBonusSum = getMaxBonusSum();

        bonusAppliedSum = Math.max(0, FareCalculator.limitPrice(maxBonusSum, maxPayableSum));
      }

      double cardAppliedSum = 0;
      if (hasBonusBalance() || hasPendingPayment()) {
        double availableCardSum = getAvailableCardBalance();
        cardAppliedSum = Math.max(0, FareCalculator.limitPrice(availableCardSum, maxPayableSum));
      }
      // Возвращаем минимум из покрываемой суммы и доступной
      return Math.min(bonusAppliedSum + cardAppliedSum, maxPayableSum);
    }
  }

  /**
   * Entity clients get 0. A pending hold amount comes first, parsed from preferences; otherwise,
   * with promo enabled, the promo code's payment amount is used. A value that fails to parse is
   * logged and gives 0.
   */
  private double getAvailableCardBalance() {

    // Для юрлица возвращаем 0
    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    if (clientInfo != null && clientInfo.getType() == ClientInfo.ClientType.ENTITY) {
      return 0;
    }

    AppPreferences appPreferences = AppPreferences.getInstance();
    String holdInfo = appPreferences.getHoldAmount();

    // Проверяем, нет ли вхолде на карте?
    if (appPreferences.isHoldEnabled() && !appPreferences.isHoldCompleted() && !TextUtils.isEmpty(holdInfo)) {
      try {
        return Double.parseDouble(holdInfo);
      } catch (Exception e) {
        ErrorLogger.getInstance().logError(e);
      }
    } else if (appPreferences.isPromoEnabled()) {

      String clientId = appPreferences.getPromoClientId();
      PromoCode promoCode = appPreferences.getPromoCode(clientId);

      if (promoCode == null) {
        return 0;
      } else {
        String paymentAccount = promoCode.getPaymentAmount();
        if (!TextUtils.isEmpty(paymentAccount)) {
          try {
            return Double.parseDouble(paymentAccount);
          } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
          }
        }
      }
    }
    return 0;
  }

  private double getAvailableCashlessBalance() {
    AppPreferences appPreferences = AppPreferences.getInstance();
    return appPreferences.getCashlessBalance();
  }

  /**
   * This does not check whether promo is enabled; callers check hasBonusBalance first. No promo
   * code gives 0.
   */
  private double getAvailableBonusBalance() {
    AppPreferences appPreferences = AppPreferences.getInstance();
    String clientId = appPreferences.getPromoClientId();
    PromoCode promoCode = appPreferences.getPromoCode(clientId);
    return promoCode != null ? promoCode.getBonusBalance() : 0;
  }

  private boolean hasBonusBalance() {
    AppPreferences appPreferences = AppPreferences.getInstance();
    boolean promoEnabled = appPreferences.isPromoEnabled();
    PromoCode promoCode = appPreferences.getPromoCode(appPreferences.getPromoClientId());
    return promoEnabled && promoCode != null && promoCode.getBonusBalance() > 0;
  }

  /**
   * This is the same test as the hold branch of getAvailableCardBalance.
   */
  private boolean hasPendingPayment() {
    AppPreferences appPreferences = AppPreferences.getInstance();
    String holdInfo = appPreferences.getHoldAmount();
    return appPreferences.isHoldEnabled() && !appPreferences.isHoldCompleted() && !TextUtils.isEmpty(holdInfo);
  }

  public void setCardCommission(double cardCommission) {
    this.cardCommission = cardCommission;
  }

  public double getCardCommission() {
    return cardCommission;
  }

  public void setPaymentType(String paymentMethod) {
    OrderStore.setPaymentMethod(paymentMethod);
  }

  /**
   * Takes the payment of an order's state into the options: its method and card when the state
   * names them, and the bonus sum it pays.
   */
  public void applyOrderPayment(String paymentType, String cardId, double bonusAmount) {
    if (!TextUtils.isEmpty(paymentType)) {
      setPaymentType(paymentType);
    }
    if (!TextUtils.isEmpty(cardId)) {
      setSelectedCardId(cardId);
    }
    // The bonus amount is always applied, even when it is 0, and it replaces the sum stored for
    // the current client.
    setBonusSum(bonusAmount);
  }

  public boolean isBonusApplied() {
    return isBonusUsed() || getEffectiveBonusSum() > 0;
  }

  /**
   * The per-client value wins even when it is 0. An entry created only by updateUseBonus holds 0,
   * so after setUseBonus or toggleUseBonus the effective sum is 0 until setBonusSum runs.
   */
  public double getEffectiveBonusSum() {
    Double storedBonusSum = getStoredBonusSum();
    if (storedBonusSum != null) {
      return storedBonusSum;
    } else {
      return bonusSum;
    }
  }

  public void setUseBonus(boolean useBonus) {
    this.useBonus = useBonus;
    OrderStore.setUseBonus(useBonus);
    updateUseBonus(useBonus);
  }

  public void setGpayCardInfo(GpayCardInfo card) {
    gpayCard = card;
  }

  public void setGpayTransaction(GpayTransaction transaction) {
    gpayTransaction = transaction;
  }

  public GpayCardInfo getGpayCardInfo() {
    return gpayCard;
  }

  public void toggleUseBonus() {
    // This works like setUseBonus(!useBonus): the field, OrderStore and the per-client map all
    // change together.
    useBonus = !useBonus;
    OrderStore.setUseBonus(useBonus);
    updateUseBonus(useBonus);
  }

  public boolean isBonusUsed() {
    syncBonusUsage();
    Boolean saved = getStoredUseBonus();
    // The flag stored for the current client wins over the field.
    return saved != null ? saved : useBonus;
  }

  private void syncBonusUsage() {
    // Если бонусы недоступны, отключаем их использование
    PaymentManager paymentManager = PaymentManager.getInstance();
    boolean bonusAllowed = paymentManager.isBonusAllowed();
    // This only ever turns bonus use off, never on.
    if (useBonus && !bonusAllowed) {
      toggleUseBonus();
    }
  }

  public void setGpayToken(String gpayCardId) {
    this.gpayCardId = gpayCardId;
  }

  public GpayTransaction getGpayTransaction() {
    return gpayTransaction;
  }

  public String getSelectedCardId() {
    return selectedCardId;
  }

  public void setSelectedCardId(String selectedCardId) {
    this.selectedCardId = selectedCardId;
  }

  public String getGpayToken() {
    return gpayCardId;
  }

  public boolean isClientUseBankCard() {
    return clientUseBankCard;
  }

  public boolean isClientUseCashless() {
    return clientUseCashless;
  }

  public boolean hasNoAutoPaymentStatus() {
    // True for a null or empty status.
    return TextUtils.isEmpty(autoPaymentStatus);
  }

  public boolean isCardConfirmed() {
    // The status checks compare against fixed strings with the literal first, so a null status
    // gives false.
    return "success".equals(autoPaymentHoldStatus);
  }

  public boolean isHoldFailed() {
    return "failed".equals(autoPaymentHoldStatus);
  }

  public boolean isHoldMode() {
    return "waiting_confirm".equals(autoPaymentHoldStatus);
  }

  public boolean isPaymentSucceeded() {
    return "success".equals(autoPaymentStatus);
  }

  public boolean isPaymentFailed() {
    return "failed".equals(autoPaymentStatus);
  }

  public boolean isPaymentInProgress() {
    return "waiting_confirm".equals(autoPaymentStatus);
  }

  public boolean isGooglePay() {
    return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
  }

  public boolean isCardAutoPayment() {
    return autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD;
  }

  public boolean isQrPaySystem() {
    return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.QR;
  }

  public boolean hasNoPaySystem() {
    return autoPaymentSystem == null;
  }

  public void clearPaymentSession() {
    OrderStore.clearSession();
  }

  public boolean isPaymentComplete() {
    // True only for a mixed cash-and-card payment whose payment and hold both succeeded.
    return isPaymentSucceeded() && isCardConfirmed() && getCashSum() > 0 && getCardSum() > 0;
  }

  public boolean hasHoldStatus() {
    return autoPaymentHoldStatus != null;
  }

  public void clearCachedOptions() {
    OrderStore.clearCache();
    OrderStore.clearSavedOptions();
  }

  public boolean hasConfirmedCards() {
    // Looks only at the draft's addresses. It is true when there are at least two and both the
    // departure and the last address are confirmed.
    ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
    if (orderDraft != null) {
      List<Address2> stops = orderDraft.getAddresses();
      if (stops != null && stops.size() >= 2) {
        Address2 firstAddress = orderDraft.getDepartureAddress();
        Address2 lastAddress = orderDraft.getLastAddress();
        if (firstAddress != null && lastAddress != null) {
          return firstAddress.isConfirmed() && lastAddress.isConfirmed();
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // Tips, Google Pay data, the hold status and the mode flags are not included.
    return "PaymentOptions{" +
        "selectedCardId='" + selectedCardId + '\'' +
        ", useBonus=" + useBonus +
        ", totalSum=" + totalSum +
        ", cashSum=" + cashSum +
        ", cashlessSum=" + cashlessSum +
        ", bonusSum=" + bonusSum +
        ", cardSum=" + cardSum +
        ", cardCommission=" + cardCommission +
        ", clientUseBankCard=" + clientUseBankCard +
        ", autoPaymentState='" + autoPaymentStatus + '\'' +
        ", clientName='" + clientName + '\'' +
        ", autoPaymentSystem=" + autoPaymentSystem +
        '}';
  }

  public void resetStoredOptions() {
    // Copies the method, card, bonus flag and Google Pay transaction saved in slot "0" back into
    // the current store entries, then removes the slot. The fields of this object are not updated.
    OrderStore.setPaymentMethod(OrderStore.getSavedPaymentMethod("0"));
    OrderStore.setSelectedCardId(OrderStore.getSavedCardId("0"));
    OrderStore.setUseBonus(OrderStore.getSavedUseBonus("0"));
    OrderStore.setGpayTransaction(OrderStore.getGpayTransaction("0"));
    OrderStore.removeSaved("0");
  }

  public void clearBonusOptions() {
    bonusOptionsByClient = new HashMap<>();
  }

  public void storeClientId(int clientId) {
    OrderStore.setClientId(clientId);
  }

  public boolean hasBonusOptions() {
    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    // This uses only the current client's id, while the bonus setters key entries through
    // getClientId, which prefers the order's client.
    return clientInfo != null && bonusOptionsByClient.get(clientInfo.getId()) != null;
  }

  private Integer getClientId() {
    // Null when there is neither a current order nor a current client; every per-client helper
    // then does nothing or returns null.
    Integer clientId = null;
    ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      clientId = order.getClientId();
    } else {
      ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
      if (clientInfo != null) {
        clientId = clientInfo.getId();
      }
    }
    return clientId;
  }

  private void updateUseBonus(boolean newUseBonus) {
    Integer clientId = getClientId();
    if (clientId != null) {
      BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
      // A new entry starts with bonusSum 0; an existing entry keeps its sum.
      if (bonusOptions == null) {
        bonusOptions = new BonusOptions();
      }
      bonusOptions.useBonus = newUseBonus;
      bonusOptionsByClient.put(clientId, bonusOptions);
    }
  }

  private Boolean getStoredUseBonus() {
    Boolean stored = null;
    Integer clientId = getClientId();
    if (clientId != null) {
      BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
      if (bonusOptions != null) {
        stored = bonusOptions.useBonus;
      }
    }
    return stored;
  }

  private void updateBonusSum(double bonusSum) {
    Integer clientId = getClientId();
    if (clientId != null) {
      BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
      if (bonusOptions != null) {
        bonusOptions.bonusSum = bonusSum;
      } else {
        // A new entry takes the current useBonus field, so both values are set.
        bonusOptions = new BonusOptions();
        bonusOptions.bonusSum = bonusSum;
        bonusOptions.useBonus = useBonus;
      }
      bonusOptionsByClient.put(clientId, bonusOptions);
    }
  }

  private Double getStoredBonusSum() {
    Double stored = null;
    Integer clientId = getClientId();
    if (clientId != null) {
      BonusOptions bonusOptions = bonusOptionsByClient.get(clientId);
      if (bonusOptions != null) {
        stored = bonusOptions.bonusSum;
      }
    }
    return stored;
  }

  /**
   * One client's bonus choice and sum, kept across client switches within this object.
   */
  @Keep
  private static class BonusOptions {

    private boolean useBonus;
    private double bonusSum;

  }

  @Keep
  public static class GpayCardInfo {
    @SerializedName("cardDetails") public String cardDetails;
    @SerializedName("cardNetwork") public String cardNetwork;
  }
}
