package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * What is known about the order being created: the draft state OrderUtils.fillCreationState fills
 * in from the server's create result.
 */
public class OrderCreationInfo extends OrderDraft {
}
