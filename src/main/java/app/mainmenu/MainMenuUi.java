/*
 * Display operations that a main-menu screen implements. It is MainMenuView's MvpView type
 * argument and the type of the view field that UserInfoActivitySetters.setMainMenuUi writes.
 * Callbacks are Kotlin Function0<Unit> values, which Java callers run with invoke(). The four
 * banner methods share one signature: a visibility flag, text, a background Drawable and action
 * button text.
 */
package app.mainmenu;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import base.ActionCallback;

import kotlin.Unit;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;

public interface MainMenuUi {

    void setMenuVisible(boolean isVisible);

    void bindTopBarMenu(TopBarView topBar, ActionCallback dialogsAction, TopBarView.ActionClickListener onActionClick);

    void showAvatar(Bitmap avatar, String infoName, String infoPhone, Function0<Unit> onClickAction);

    void showMessage(String message);

    void showInfoBanner(boolean isVisible, String text, Drawable backgroundRes, String actionButtonText);

    void showDialog(boolean cancelOnTouchOutside, boolean dismissDialogOnActionClick, Function0<Unit> dismissHandler, Function0<Unit> actionClick);

    void showStatusBanner(boolean isVisible, String text, Drawable backgroundRes, String actionButtonText);

    void showBanner(boolean isVisible, String text, Drawable backgroundRes, String actionButtonText);

    void showWarningBanner(boolean isVisible, String text, Drawable backgroundRes, String actionButtonText);

    void setCommonLoadProgress(boolean isVisible);
}
