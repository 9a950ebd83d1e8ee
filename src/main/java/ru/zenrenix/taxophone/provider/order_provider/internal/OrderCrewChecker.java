package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.order.OrderManager;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

/**
 * Decides whether the crew the user picked in the draft should be requested for the order.
 */
public class OrderCrewChecker {

    public Boolean shouldApplySelectedCrew() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        return draft != null && draft.getSelectedCrew() != null;
    }
}
