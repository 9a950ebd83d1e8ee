package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card the payment gateway answers a card check with: a new CardForGate still to be
 * authorized, or an already bound BankCard.
 */
public interface GateCard {
}
