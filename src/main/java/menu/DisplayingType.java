package menu;

/**
 * What the bottom menu shows.
 * <p>
 * MainMenuView2 switches on the ordinals, so the order of the constants is part of the contract:
 * 0 to 4 are the main screen and its tabs, 6 to 12 and 21 the special transport steps, 13 to 15
 * the text inputs, 16 the crew choice, 17 and 18 the partners, 19 and 20 bonuses and promo code.
 */
public enum DisplayingType {
    NOTHING_SELECTED,
    SELECTING_CREW_TYPE,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_PRE_ORDER_TIME,
    SELECTING_REQUIREMENTS,
    EDITING_ALL_ADDRESS,
    SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
    SELECTING_SPECIAL_TRANSPORT_REQUEST,
    ADDING_SPECIAL_TRANSPORT,
    SELECTING_SPECIAL_TRANSPORT_WORK_TYPE,
    SELECTING_SPECIAL_TRANSPORT_ATTRS,
    SELECTING_SPECIAL_TRANSPORT_OPTIONS,
    SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
    ADDING_COMMENT,
    ADDING_PHONE,
    ADDING_ENTRANCE,
    SELECTING_CREW,
    PARTNER,
    FRAME_PARTNER,
    BONUS_SELECT,
    CODE_INPUT,
    SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT
}
