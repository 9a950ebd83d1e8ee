/*
 * Assigns a MainMenuView to a UserInfoActivity's presenter field and a MainMenuUi to its view
 * field, writing both directly without checks.
 */
package app.mainmenu;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public final class UserInfoActivitySetters {
    public static void setMainMenuView(UserInfoActivity profileActivity, MainMenuView mainMenuView) {
        profileActivity.presenter = mainMenuView;
    }

    public static void setMainMenuUi(UserInfoActivity profileActivity, MainMenuUi mainMenuUi) {
        profileActivity.view = mainMenuUi;
    }
}
