/*
 * Static setters that fill the five provider fields of a FundsFillingPresenter: payments, error
 * logging, client info, analytics and orders. Each call overwrites one field with the given value.
 */
package app.funds;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import app.order.OrderManager;

import analytics.Analytics;

import logging.ErrorLogger;

public final class ProviderFieldSetter {

    /**
     * Sets paymentProvider from the PaymentManager.
     */
    public static void injectCrewStore(FundsFillingPresenter target, PaymentManager value) {
        target.paymentProvider = value;
    }

    /**
     * Sets loggingProvider from the ErrorLogger.
     */
    public static void injectTariffStore(FundsFillingPresenter target, ErrorLogger value) {
        target.loggingProvider = value;
    }

    public static void injectClientStore(FundsFillingPresenter target, ClientInfoRepository value) {
        target.clientInfoProvider = value;
    }

    public static void injectOdometer(FundsFillingPresenter target, Analytics value) {
        target.analyticsProvider = value;
    }

    public static void injectOrderStore(FundsFillingPresenter target, OrderManager value) {
        target.orderProvider = value;
    }
}
