/*
 * Static helpers that inject dependencies into a ProfilePresenter by assigning its fields
 * directly, so those fields must be reachable from this package. Each method writes exactly one
 * field, and its name does not say which field or type: setRouter stores an ErrorLogger in
 * loggingProvider, and setChat stores an AppPreferences in promotionProvider. Nothing checks for
 * null or for repeated calls, so the last assignment wins.
 */
package app.mainmenu;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import logging.ErrorLogger;

import analytics.Analytics;

import preferences.AppPreferences;

import app.garlavex.GarlaVexManager;

import state.AppState;

import app.sync.DataSyncManager;

import auth.AuthProvider;

public final class MainMenuPresenterSetters {
    public static void setNavigator(ProfilePresenter profilePresenter, Analytics analytics) {
        profilePresenter.analyticsProvider = analytics;
    }

    public static void setProfile(ProfilePresenter profilePresenter, DataSyncManager dataSyncManager) {
        profilePresenter.applicationProvider = dataSyncManager;
    }

    public static void setBottomPanel(ProfilePresenter profilePresenter, AuthProvider authProvider) {
        profilePresenter.authProvider = authProvider;
    }


    public static void setMapView(ProfilePresenter profilePresenter, ClientInfoRepository clientInfoRepository) {
        profilePresenter.clientProvider = clientInfoRepository;
    }


    public static void setRouter(ProfilePresenter profilePresenter, ErrorLogger errorLogger) {
        profilePresenter.loggingProvider = errorLogger;
    }


    public static void setBalanceStore(ProfilePresenter profilePresenter, PaymentManager paymentManager) {
        profilePresenter.paymentProvider = paymentManager;
    }


    public static void setChat(ProfilePresenter profilePresenter, AppPreferences appPreferences) {
        profilePresenter.promotionProvider = appPreferences;
    }


    public static void setLocationTracker(ProfilePresenter profilePresenter, AppState appState) {
        profilePresenter.pushProvider = appState;
    }

    /**
     * Takes the manager as a parameter, so a presenter can be given an instance other than the one
     * getInstance() returns.
     */
    public static void setGarlaVexManager(ProfilePresenter profilePresenter, GarlaVexManager garlaVexManager) {
        profilePresenter.garlaVexProvider = garlaVexManager;
    }
}
