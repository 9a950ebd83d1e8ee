/*
 * Declares four no-argument callbacks for the main menu's open, close, refresh and dismiss events.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

public interface MainMenuCallbacks {
    void onMenuOpened();
    void onMenuClosed();
    void onMenuRefresh();
    void onMenuDismiss();
}
