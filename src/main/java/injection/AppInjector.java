/*
 * Hands dependencies to presenters and adapters by writing their fields directly. The injector
 * builds one Component from the given context and exposes it; each inject overload, picked by the
 * compile-time type of its argument, fills that object's provider fields from the managers'
 * singletons at the moment of the call, and the adapter overloads also hand over the stored
 * context. Since nothing is cached, two objects injected at different times can receive different
 * instances of a manager whose singleton was replaced in between.
 */
package injection;

import android.content.Context;

import account.delete.AccountDeletePresenter;
import analytics.Analytics;
import app.balancedetail.BalanceDetailPresenter;
import app.clientinfo.ClientInfoRepository;
import app.family.FamilyPresenterImpl;
import app.funds.FundsFillingPresenter;
import app.garlavex.GarlaVexManager;
import app.language.LanguageManager;
import app.mainmenu.ProfilePresenter;
import app.order.OrderManager;
import app.payments.PaymentManager;
import app.sync.DataSyncManager;
import auth.AuthProvider;
import feedback.FeedbackSettings;
import imageviewer.ImageViewerPresenter;
import logging.ErrorLogger;
import preferences.AppPreferences;
import state.AppState;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;

/**
 * The injection root, made once in TaxophoneApplication.onCreate with the application as context.
 * Presenters and adapters call {@code injector.component.inject(this)} on construction.
 */
public class AppInjector {
    /**
     * The only Component of this injector; every caller of getComponent shares it and the context
     * it holds.
     */
    private final Component component;

    public AppInjector(Context context) {
        this.component = new Component(context);
    }

    public Component getComponent() {
        return component;
    }

    /**
     * The managers are taken from their singletons at each injection, not held here: the injector
     * is made before Preferences.init(), and OrderManager.destroy() replaces its instance.
     */
    public static final class Component {
        /**
         * Kept only to be passed to the adapters as their context field, and held for as long as
         * the component lives.
         */
        private final Context context;

        /**
         * Private, so a Component can only be made through AppInjector.
         */
        private Component(Context context) {
            this.context = context;
        }

        /**
         * The fields stay unset until this runs, so the presenter's constructor must call it
         * before any provider is used; each value is read from its singleton now, not later.
         */
        public void inject(AccountDeletePresenter presenter) {
            presenter.analyticsProvider = Analytics.getInstance();
            presenter.clientProvider = ClientInfoRepository.getInstance();
            presenter.applicationProvider = DataSyncManager.getInstance();
            presenter.paymentProvider = PaymentManager.getInstance();
            presenter.authProvider = AuthProvider.getInstance();
            presenter.loggingProvider = ErrorLogger.getInstance();
        }

        public void inject(ImageViewerPresenter presenter) {
            presenter.loggingProvider = ErrorLogger.getInstance();
            // The content provider is filled from the feedback settings singleton.
            presenter.contentProvider = FeedbackSettings.getInstance();
            presenter.analyticsProvider = Analytics.getInstance();
        }

        public void inject(FundsFillingPresenter presenter) {
            presenter.loggingProvider = ErrorLogger.getInstance();
            presenter.clientInfoProvider = ClientInfoRepository.getInstance();
            presenter.orderProvider = OrderManager.getInstance();
            presenter.paymentProvider = PaymentManager.getInstance();
            presenter.analyticsProvider = Analytics.getInstance();
        }

        public void inject(FamilyPresenterImpl presenter) {
            presenter.analyticsProvider = Analytics.getInstance();
            presenter.clientInfoProvider = ClientInfoRepository.getInstance();
            presenter.authProvider = AuthProvider.getInstance();
            presenter.loggingProvider = ErrorLogger.getInstance();
            presenter.applicationProvider = DataSyncManager.getInstance();
            presenter.paymentProvider = PaymentManager.getInstance();
            presenter.orderProvider = OrderManager.getInstance();
        }

        public void inject(BalanceDetailPresenter presenter) {
            presenter.analyticsProvider = Analytics.getInstance();
            presenter.clientProvider = ClientInfoRepository.getInstance();
            // The push provider is filled from AppState, as in the profile presenter's overload.
            presenter.pushProvider = AppState.getInstance();
            presenter.authProvider = AuthProvider.getInstance();
            presenter.loggingProvider = ErrorLogger.getInstance();
        }

        public void inject(ProfilePresenter presenter) {
            presenter.authProvider = AuthProvider.getInstance();
            // The promotion provider is filled from the app preferences singleton.
            presenter.promotionProvider = AppPreferences.getInstance();
            presenter.clientProvider = ClientInfoRepository.getInstance();
            presenter.analyticsProvider = Analytics.getInstance();
            presenter.applicationProvider = DataSyncManager.getInstance();
            presenter.paymentProvider = PaymentManager.getInstance();
            presenter.pushProvider = AppState.getInstance();
            presenter.garlaVexProvider = GarlaVexManager.getInstance();
            presenter.loggingProvider = ErrorLogger.getInstance();
        }

        /**
         * The only adapter overload that sets managers as well; the other two adapters receive
         * just the context.
         */
        public void inject(BalanceDetailAdapter adapter) {
            adapter.localeProvider = LanguageManager.getInstance();
            adapter.loggingProvider = ErrorLogger.getInstance();
            adapter.paymentProvider = PaymentManager.getInstance();
            adapter.context = context;
        }

        public void inject(RequirementsAdapter2 adapter) {
            adapter.context = context;
        }

        public void inject(FinishOrderChoiceAdapter adapter) {
            adapter.context = context;
        }
    }
}
