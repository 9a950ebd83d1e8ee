/*
 * Contract bound to a MainMenuUi through MvpView, covering menu control, top bar binding and
 * accessors that return Analytics and AuthProvider.
 */
package app.mainmenu;

import base.ActionCallback;
import mvp.MvpView;

import kotlin.Unit;

import analytics.Analytics;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;

import auth.AuthProvider;

public interface MainMenuView extends MvpView<MainMenuUi> {

    void setTopMenuListener(TopMenuListener topMenuListener);

    Analytics getNavigator();

    AuthProvider getBottomPanel();

    void refreshMenu();

    void bindTopBar(TopBarView topBar, ActionCallback dialogsAction);

    void clearMenu();

    void showMenu();


    interface TopMenuListener {

        void onMenuDismissed();

        void onHideTomMenu(Function0<Unit> cb);

        final class DefaultImpls {
            /**
             * Forwards to onHideTomMenu, replacing the callback with null when bit 0 of mask is
             * set. A non-null superMarker throws UnsupportedOperationException before the listener
             * is called.
             */
            public static void onHideTomMenuDefault(TopMenuListener listener, Function0 callback, int mask, Object superMarker) {
                if (superMarker != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onHideTomMenu");
                } else {
                    if ((mask & 1) != 0) {
                        callback = null;
                    }

                    listener.onHideTomMenu(callback);
                }
            }
        }
    }


}
