package presenter;

import menustate.ScreenState;

/**
 * What the bottom menu asks its presenter while it animates between states: whether the crew type
 * row and the additional group are to be shown, and which state the menu has just settled in.
 */
public interface MainMenuPresenter {
    boolean isCrewTypesShown();

    boolean isAdditionalGroupShown();

    void onDisplayingTypeChanged(ScreenState displayingType);
}
