/*
 * Copies a past order from history back into the current order draft and the shared manager
 * singletons so that it can be placed again. Each restore method writes one part: the selected
 * client, crew type, requirements, payment method, bonus flag, or addresses, and the addresses can
 * be reversed for a return trip. These methods return nothing. Instead they mutate state held by
 * OrderManager, PaymentManager, ClientInfoRepository, CrewTypeManager and RequirementsManager, and
 * AppFlags edit permissions decide whether unconfirmed addresses are kept. restoreAddressFromTitle
 * works on the departure already stored in the draft.
 */
package app.orderhistory;

import addresslist.AddressKind;

import android.text.TextUtils;

import app.clientinfo.ClientInfoRepository;

import crewgroups.CrewGroup;

import crewtypes.CrewTypeManager;

import flags.AppFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import helpers.NumberUtils;

import app.models.OrderRequirement;

import app.order.OrderManager;

import app.payments.PaymentManager;

import address.Address;
import address.Address2;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public class OrderRestorer {
    /**
     * Picks the crew type from the current crew group whose group id matches the history order's.
     * For an unrestricted client the first match wins. For a restricted client a match counts only
     * when the client's group ids contain that id, and the last such match wins. If nothing
     * matched, the method returns the group's first crew type. With no crew group on the order, no
     * current crew group, or an empty list, it returns a fresh ManagedCrewType placeholder.
     * Example: a restricted client with ids [3, 5] and an order in group 7 gets the first crew
     * type of the list.
     */
    private CrewType findCrewType(OrdersHistoryItem paramOrdersHistoryItem) {
        CrewType CT = new ManagedCrewType();

        CrewType CrewT = paramOrdersHistoryItem.getCrewGroup();
        if (CrewT == null) return CT;

        final int GroupID = CrewT.getGroupId();

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // IF is false when there is no current client, so a missing client behaves like an
        // unrestricted one.
        final boolean IF = (info != null) && (info.isCrewGroupRestricted());

        final List<Integer> list = (info != null) ? info.getCrewGroupIds() : new ArrayList<Integer>();
        final CrewGroup crewGroup = CrewTypeManager.getInstance().getCrewGroup();
        if (crewGroup == null) return CT;

        List<CrewType> lst = crewGroup.getCrewTypes();
        // Wrapping the list stops this method from changing the manager's list through this
        // reference.
        lst = Collections.unmodifiableList(lst);
        if (lst.isEmpty()) return CT;

        for (CrewType c : lst) {
            if (!c.getGroupId().equals(GroupID)) continue;

            if (!IF) {
                CT = c;
                break;
            }
            if ((list != null) && (list.contains(GroupID)))
                CT = c;
        }

        // no matching crew type found: fall back to the first one
        if (((CT instanceof ManagedCrewType)) && (!lst.isEmpty())) {
            return lst.get(0);
        }
        return CT;
    }

    /**
     * In draft mode, stops follow the address-edit flag; otherwise they follow the separate
     * stop-edit flag.
     */
    public boolean canEditStops() {
        OrderManager OM = OrderManager.getInstance();
        if (OM.isDraftMode()) {
            return AppFlags.isAddressEditAllowed();
        }
        return AppFlags.isStopEditAllowed();
    }

    public boolean canEditEndpoints() {
        return AppFlags.isAddressEditAllowed();
    }

    /**
     * Returns the active list itself when either list is null or empty. Each pair of active and
     * stored requirements with equal ids gets a copy of the active requirement, with the stored
     * value applied by type. Null entries, acceleration requirements and copies without a value
     * are skipped. The copy is added even when its type's checks reject the stored value, so it
     * keeps its current value. Originals not found by contains are appended afterwards, so updated
     * copies come first.
     */
    public List<Requirement> mergeRequirements(List<Requirement> activeRequirementList, List<OrderRequirement> orderRequirementList) {
        if ((activeRequirementList == null) || (activeRequirementList.isEmpty()) || (orderRequirementList == null) || (orderRequirementList.isEmpty())) {
            return activeRequirementList;
        }

        List<Requirement> list = new ArrayList<>(activeRequirementList.size());

        for (Requirement req : activeRequirementList) {
            for (OrderRequirement demand : orderRequirementList) {
                // Ids are compared with != on the returned values, so each stored requirement is
                // matched against every active one. A duplicate stored id yields one extra copy.
                if ((req == null) || (demand == null) || (req.isAcceleration()) || (req.getRequirementId() != demand.getRequirementId())) {
                    continue;
                }

                // The value is changed on a copy, so the requirement object returned by the
                // manager is not altered here.
                Requirement req2 = new Requirement(req);
                Requirement.Value value = req2.getValue();
                if (value == null) {
                    continue;
                }

                switch (value.getValueType()) {
                    case BOOL: {
                        if (demand.getBoolValue() != null) {
                            value.setCurrentValue(demand.getBoolValue());
                        }
                        break;
                    }
                    case NUM: {
                        if (demand.getValue() != null) {
                            double min = value.getTypeNumMinValue();
                            double max = value.getTypeNumMaxValue();
                            if (value.isDecimalValue()) {
                                // Fraction digits are counted on the float form of the stored
                                // value. When they exceed the type's fraction length, the value is
                                // rounded to that length, for example three digits against a
                                // length of 2.
                                int i = NumberUtils.getFractionDigits(demand.getValue().floatValue());
                                int j = value.getTypeNumFracLen();
                                double num = demand.getValue();
                                if (i > j) {
                                    num = NumberUtils.round(num, j);
                                }

                                // The value is applied only if it differs from the current one and
                                // lies within the inclusive range [min, max].
                                if ((value.getDecimalValue() != num) && (num <= max) && (num >= min)) {
                                    value.setCurrentValue(num);
                                }
                            } else {
                                // Whole-number types truncate the stored double, so 4.9 becomes 4
                                // before the range check.
                                long num2 = demand.getValue().longValue();
                                if ((value.getNumberValue() != num2) && ((double) num2 <= max) && ((double) num2 >= min)) {
                                    value.setCurrentValue(num2);
                                }
                            }
                        }
                        break;
                    }
                    case NUM_LIST: {
                        if (demand.getValue() != null) {
                            double value1 = (demand.getValue() != null) ? demand.getValue() : 0.0D;
                            List<Double> list2 = value.getTypeNumListValues();
                            if ((list2 != null) && (!list2.isEmpty())) {
                                for (Double d : list2) {
                                    // Only an exact double match with one of the allowed list
                                    // values is applied; for example 2.0 is applied when the list
                                    // holds 1.0 and 2.0.
                                    if ((d != null) && (d == value1)) {
                                        value.setCurrentValue(value1);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case ENUM: {
                        if (demand.getValue() != null) {
                            // The stored number is used as an index into the allowed strings after
                            // truncation, so 1.0 selects the second string; an index at or beyond
                            // the list size is ignored.
                            int i = (demand.getValue() != null) ? demand.getValue().intValue() : 0;
                            List<String> list3 = value.getTypeStrListValues();
                            if ((list3 != null) && (list3.size() > i)) {
                                value.setCurrentValue(list3.get(i));
                            }
                        }
                        break;
                    }
                    case STR: {
                        if (demand.getStringValue() != null) {
                            String s = demand.getStringValue();
                            // A stored string is applied only when it is non-null and differs from
                            // the current one.
                            if (!s.equals(value.getStringValue())) {
                                value.setCurrentValue(s);
                            }
                        }
                        break;
                    }
                }

                list.add(req2);
            }
        }

        for (Requirement req : activeRequirementList) {
            // This keeps active requirements that had no stored counterpart, so the result never
            // holds fewer entries than the input when merging runs.
            if (!list.contains(req)) {
                list.add(req);
            }
        }

        return list;
    }

    public ClientInfo findFamilyMemberInfo(OrdersHistoryItem order) {
        if (order == null) {
            return null;
        }

        ClientInfo currentClient = null;
        // A client id of 0 means the order carries no specific client, and the method then returns
        // null without a lookup.
        int clientId = order.getHistoryItemDetails().getClientId();

        if (clientId != 0) {
            ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
            currentClient = clientInfoRepository.findClientById(clientId);
        }

        return currentClient;
    }

    /**
     * Copies the address into an Address2 and splits its normalized house string into section,
     * porch and floor using Address2's helpers. If any part is found, section and porch are set
     * only when parseNumber does not return -1 and OrderManager enables that feature; floor is set
     * whenever it is non-empty. If no part is found but the house string is non-empty, the whole
     * string goes into floor when section or porch is enabled. A null or empty house string leaves
     * the copy as constructed.
     */
    public Address2 buildAddress(Address address) {
        if (address == null) {
            return null;
        }

        OrderManager om = OrderManager.getInstance();
        Address2 restored = new Address2(address);
        String houseStr = restored.normalizeHouse(address.getHouse());
        String section = restored.extractSection(houseStr);
        String porch = restored.extractPorch(houseStr);
        String floor = restored.extractFloor(houseStr);

        if (((section != null) && (!section.isEmpty()))
                || ((porch != null) && (!porch.isEmpty()))
                || ((floor != null) && (!floor.isEmpty()))
                || (houseStr == null)
                || (houseStr.isEmpty())) {
            if (((section != null) && (!section.isEmpty()))
                    || ((porch != null) && (!porch.isEmpty()))
                    || ((floor != null) && (!floor.isEmpty()))) {
                if ((NumberUtils.parseNumber(section) != -1) && om.isSectionEnabled()) {
                    restored.setSection(section);
                }
                if ((NumberUtils.parseNumber(porch) != -1) && om.isPorchEnabled()) {
                    restored.setPorch(porch);
                }
                if ((floor != null) && (!floor.isEmpty())) {
                    restored.setFloor(floor);
                }
            }
        } else {
            if (om.isSectionEnabled() || om.isPorchEnabled()) {
                restored.setFloor(houseStr);
            }
        }

        return restored;
    }

    public String getOptionName(int index) {
        List<String> options = CrewTypeManager.getInstance().getOptionNames();
        // The index goes straight to List.get, so an index outside the option list throws
        // IndexOutOfBoundsException.
        return options.get(index);
    }

    public String[] parseBracketedList(String value) {
        if ((value == null) || (value.isEmpty())) {
            return null;
        }

        // Every [ and ] character is removed, not only the outer pair.
        String addressPart = value.replaceAll("\\[", "");
        addressPart = addressPart.replaceAll("\\]", "");
        // The -1 limit keeps empty fields, so "[2,,15]" gives "2", "" and "15", and "[2,5,]" gives
        // three fields with an empty last one.
        return addressPart.split(",", -1);
    }

    /**
     * Rebuilds the draft route from a history order. Going forward, the order's departure becomes
     * the departure, its stops keep their order, and its arrival is the last point. Going back,
     * the order's arrival becomes the departure, the stops are reversed, and its departure is the
     * last point. A point is kept only when it has a non-empty title and either editing is allowed
     * or the address is confirmed. A null order returns before the draft is touched.
     */
    public void restoreAddresses(OrdersHistoryItem order, boolean forward) {
        if (order == null) {
            return;
        }

        OrderManager om = OrderManager.getInstance();
        ActiveOrder activeOrder = om.getOrderDraft();
        // The draft's stop list is cleared and reused, or a new one is created. It is assigned
        // back at the end, so any earlier stops are replaced even when nothing is restored.
        List<Address2> stopsAddress = activeOrder.getAddresses();
        if (stopsAddress == null) {
            stopsAddress = new ArrayList<>();
        } else {
            stopsAddress.clear();
        }

        if (forward) {
            // forward ordering
            om.setPendingOrder(null);

            // depart address
            Address depart = order.getDepartureAddress();
            if (depart != null) {
                String title = depart.getTitle();
                // The departure uses the endpoint permission, while the arrival point below uses
                // the stop permission.
                if ((title != null) && (!TextUtils.isEmpty(title))
                        && ((canEditEndpoints()) || (!canEditEndpoints() && (depart.isConfirmed())))) {
                    om.setDepartureAddress(buildAddress(depart));
                    SavedAddressesProvider prov = SavedAddressesProvider.getInstance();
                    prov.notifyAddressChanged(AddressKind.DEPARTURE);
                }
            }

            // intermediate stops
            List<Address> stops = order.getStopsAddress();
            // Stops are restored only when OrderManager has stops enabled; the order's stop list
            // is expected to be non-null here.
            if (OrderManager.getInstance().isStopsEnabled() && !stops.isEmpty()) {
                for (Address addr : stops) {
                    if (addr != null) {
                        String title = addr.getTitle();
                        if ((title != null) && (!TextUtils.isEmpty(title))
                                && ((canEditStops()) || (!canEditStops() && (addr.isConfirmed())))) {
                            stopsAddress.add(new Address2(addr));
                        }
                    }
                }
            }

            // arrival address is the last point
            Address arr = order.getArrivalAddress();
            if (OrderManager.getInstance().isArrivalEnabled() && (arr != null)) {
                String title = arr.getTitle();
                if ((title != null) && (!TextUtils.isEmpty(title))
                        && ((canEditStops()) || (!canEditStops() && (arr.isConfirmed())))) {
                    // clearDetails is called on the history order's own address object before it
                    // is copied.
                    arr.clearDetails();
                    Address2 edit = new Address2(arr);
                    // With no restored stops the point becomes the draft's arrival; otherwise it
                    // is appended as the last stop. Example: A, [B], C gives the stop list [B, C],
                    // while A, [], C gives arrival C.
                    if (stopsAddress.isEmpty()) {
                        activeOrder.setArrival(edit);
                    } else {
                        stopsAddress.add(edit);
                    }
                }
            }
        } else {
            // rear ordering
            OrderManager.getInstance().setPendingOrder(null);

            // arrival address is the new depart address
            Address arr = order.getArrivalAddress();
            if (arr != null) {
                String title = arr.getTitle();
                if ((title != null) && (!TextUtils.isEmpty(title))
                        && ((canEditEndpoints()) || (!canEditEndpoints() && (arr.isConfirmed())))) {
                    arr.clearDetails();
                    om.setDepartureAddress(buildAddress(arr));
                    SavedAddressesProvider prov = SavedAddressesProvider.getInstance();
                    prov.notifyAddressChanged(AddressKind.DEPARTURE);
                }
            }

            // intermediate stops
            List<Address> addresses = new ArrayList<>(order.getStopsAddress());
            if (OrderManager.getInstance().isStopsEnabled() && !addresses.isEmpty()) {
                Collections.reverse(addresses);
                for (Address addr : addresses) {
                    if (addr != null) {
                        String title = addr.getTitle();
                        if ((title != null) && (!TextUtils.isEmpty(title))
                                && ((canEditStops())
                                || (!canEditStops() && (addr.isConfirmed())))) {
                            stopsAddress.add(new Address2(addr));
                        }
                    }
                }
            }

            // depart address is the last point
            Address depart = order.getDepartureAddress();
            if (OrderManager.getInstance().isArrivalEnabled() && (depart != null)) {
                String title = depart.getTitle();
                // The old departure must be confirmed here whatever the edit permission, unlike
                // the other points.
                if ((title != null) && (!TextUtils.isEmpty(title)) && (depart.isConfirmed())) {
                    if ((canEditStops()) || (!canEditStops() && (depart.isConfirmed()))) {
                        Address2 edit = new Address2(depart);
                        // The section is cleared so the final point does not carry the section of
                        // the old pickup.
                        edit.setSection(null);
                        if (stopsAddress.isEmpty()) {
                            activeOrder.setArrival(edit);
                        } else {
                            stopsAddress.add(edit);
                        }
                    }
                }
            }
        }

        // The list is always written back, so the draft ends up with exactly the stops restored
        // above.
        activeOrder.setStops(stopsAddress);
    }

    /**
     * Expects a non-null order. When the order has payment options, use-bonus is set to true only
     * if the old order spent a positive bonus and canUseGpay returns true, and to false otherwise.
     * The bonus sum is reset to 0 in both cases. Without payment options nothing changes.
     */
    public void restoreTipOptions(OrdersHistoryItem order) {
        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions pmo = pm.getPaymentOptions();

        if ((order.getPaymentOptions() != null)) {
            boolean bonusRestored = (order.getPaymentOptions().getBonus() > 0.0D);
            boolean googlePayUsed = (pm.canUseGpay());

            if ((bonusRestored) && (googlePayUsed)) {
                pmo.setUseBonus(true);
            } else {
                pmo.setUseBonus(false);
            }

            pmo.setBonusSum(0.0D);
        }
    }

    public void restoreClientInfo(OrdersHistoryItem order) {
        ClientInfo clientInfo = findFamilyMemberInfo(order);
        // When no matching client is found, the current selection is left as it is.
        if (clientInfo != null) {
            ClientInfoRepository.getInstance().selectClient(clientInfo);
        }
    }

    public void restoreCrewType(OrdersHistoryItem order) {
        // The result may be the ManagedCrewType placeholder from findCrewType, and it is selected
        // all the same.
        CrewType crewType = findCrewType(order);
        CrewTypeManager.getInstance().selectCrewType(crewType);
    }

    /**
     * The departure title may carry extra details after "*" as a bracketed list of three fields.
     * For example "X*[2,5,14]" yields "2", "5" and "14". The first field is set as section when it
     * is numeric and sections are enabled. The second is set as porch when it is numeric and
     * porches are enabled. The third is set as floor when it is non-empty and sections are
     * enabled, or whenever porches are enabled. Lists with a field count other than 3 are ignored.
     */
    public void restoreAddressFromTitle(OrdersHistoryItem order) {
        if (order == null) {
            return;
        }

        // the address details are stored in the title after "*" as a bracketed list
        OrderManager om = OrderManager.getInstance();
        ActiveOrder activeOrder = om.getOrderDraft();
        Address depart = order.getDepartureAddress();

        if (depart != null && depart.hasDetailsInTitle()) {
            String title = depart.getTitle();
            if ((title != null) && (!title.isEmpty()) && title.contains("*")) {
                int indexFrom = title.indexOf("*");
                String addressPart = title.substring(indexFrom + 1);
                String[] params = parseBracketedList(addressPart);
                if ((params != null) && (params.length == 3)) {
                    String porch = params[0];
                    String floor = params[1];
                    String flat = params[2];
                    Address2 restored = activeOrder.getDepartureAddress();
                    if (restored != null) {
                        if ((NumberUtils.isNumber(porch)) && (om.isSectionEnabled())) {
                            restored.setSection(porch);
                        }
                        if ((NumberUtils.isNumber(floor)) && (om.isPorchEnabled())) {
                            restored.setPorch(floor);
                        }
                        if (((flat != null) && (!flat.isEmpty())
                                && (om.isSectionEnabled()))
                                || (om.isPorchEnabled())) {
                            restored.setFloor(flat);
                        }
                    }
                    // The draft departure is stored back even when it was null, after any changes
                    // above.
                    om.setDepartureAddress(restored);
                }
            }
        }
    }

    /**
     * Maps the stored payment type onto the methods available now, then selects one in
     * PaymentOptions. Paths that leave the switch with break end in selecting cash. Paths that
     * return leave the result from the branch, and the default branch keeps the existing
     * selection.
     */
    public void restorePaymentMethod(OrdersHistoryItem historyItem) {
        if (historyItem == null) return;
        if (historyItem.getPaymentOptions() == null) return;

        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions paymentOptions = pm.getPaymentOptions();

        boolean cashlessAllowed = PaymentManager.getInstance().canUseCashless();

        String paymentMethod = historyItem.getPaymentOptions().getPaymentType();
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        final boolean isLoggedOut = PaymentManager.getInstance().isLoggedOut();

        List<BankCard> cards;

        // A family-member order uses the cards of that client's card client id; other orders use
        // the general card list.
        if (historyItem.isFamilyMemberOrder() && currentClient != null) {
            cards = PaymentManager.getInstance().getCardsForClient(currentClient.getCardClientId());
        } else {
            cards = PaymentManager.getInstance().getCardList();
        }

        if (paymentMethod.equalsIgnoreCase("cash")
                && (!isLoggedOut)
                && (currentClient != null)) {
            // For a logged-in current client a stored "cash" becomes an empty type, which falls to
            // the default branch and keeps the existing selection.
            paymentMethod = "";
        }

        // The two family-member conversions run in this order. Cashless becomes card when the
        // client may not use cashless but has cards. Card becomes cashless when card payment is
        // not allowed or there are no cards, and cashless is allowed. The second step requires
        // cashless to be allowed, which the first step required to be false, so a converted value
        // is not switched back.
        if (historyItem.isFamilyMemberOrder() && currentClient != null) {
            if (paymentMethod.equalsIgnoreCase("cashless")
                    && !currentClient.isCashlessAllowed()
                    && !(pm.getCardsForClient(currentClient.getCardClientId()).isEmpty())) {
                paymentMethod = "card";
            }
        }

        if (historyItem.isFamilyMemberOrder() && currentClient != null) {
            if (paymentMethod.equalsIgnoreCase("card")
                    && (!currentClient.isCardPaymentAllowed()
                    || pm.getCardsForClient(currentClient.getCardClientId()).isEmpty())
                    && (currentClient.isCashlessAllowed())) {
                paymentMethod = "cashless";
            }
        }

        switch (paymentMethod) {
            case "cashless_n_cash":
            case "cashless": {
                // Parsed as (client present and limited) ? limit > 0 : client present. So a
                // limited client with a limit of 0 falls through to cash, and a missing client
                // also falls through to cash.
                if (currentClient != null && currentClient.isCashlessLimited()
                        ? pm.getPaymentsLimit() > 0.0D
                        : currentClient != null) {
                    paymentOptions.selectCashlessPayment();
                    return;
                }
                break;
            }
            case "cash":
                // Stored cash is reselected only when cashless is not allowed; otherwise the
                // current selection is kept.
                if (!cashlessAllowed)
                    break;
                return;
            case "qr":
                paymentOptions.selectQrPayment();
                return;
            case "card": {
                if (historyItem.isGooglePayUsed()) {
                    // The gpay branch selects gpay only when payments are available and test mode
                    // is on; in every other case it falls through to cash.
                    if (!pm.isPaymentsAvailable() || !pm.isTestMode()) {
                        break;
                    }
                    paymentOptions.selectGpayPayment();
                    return;
                } else {
                    if (historyItem.isApplePayUsed()) {
                        break;
                    }
                    // When cashless is allowed, the card branch returns before any card is chosen.
                    if (cashlessAllowed) {
                        return;
                    }

                    String cardId = historyItem.getPaymentOptions().getCardId();
                    BankCard bankCard = null;

                    for (BankCard card : cards) {
                        if (card.getId().equals(cardId)) {
                            bankCard = card;
                            break;
                        }
                    }

                    // If the stored card id is not in the list, the first available card is used;
                    // with no cards the method falls through to cash.
                    if (bankCard == null && !cards.isEmpty()) {
                        bankCard = cards.get(0);
                    }

                    if (bankCard != null) {
                        paymentOptions.selectCard(bankCard.getId());
                        return;
                    }
                    break;
                }
            }
            default:
                return;
        }

        paymentOptions.selectCashPayment();
    }

    public void restoreRequirements(OrdersHistoryItem order) {
        final List<OrderRequirement> paramsByGroup = order.getRequirements();

        final RequirementsManager rm = RequirementsManager.getInstance();
        // The crew type is computed here with findCrewType, separately from restoreCrewType, so
        // both methods arrive at the same type from the same shared state.
        final CrewType ct = findCrewType(order);
        final List<Requirement> list = rm.getRequirements(ct);

        // Nothing is written when there are no requirements for the type or the order stored none.
        if ((list != null) && (!list.isEmpty()) && (paramsByGroup != null) && (!paramsByGroup.isEmpty())) {
            final List<Requirement> requirements = mergeRequirements(list, paramsByGroup);

            if (requirements != null) {
                rm.setRequirements(ct, requirements);
            }
        }
    }
}
