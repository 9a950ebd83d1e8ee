/*
 * Holds only string constants, one per screen, and a private constructor, so the values are read
 * through the static fields and the class is never instantiated.
 */
package screens;

/**
 * Screen names reported to analytics when a screen opens.
 */
public class Screens {

    /**
     * Each value is the constant's own name in lower case, with words split by underscores.
     */
    public static final String LEGAL = "legal";
    public static final String ACCOUNT_DELETE = "account_delete";
    public static final String AUTH = "auth";
    public static final String BALANCE_DETAIL = "balance_detail";
    public static final String FAMILY = "family";
    public static final String MEDIA_VIEWER = "media_viewer";
    public static final String SETTINGS = "settings";
    public static final String TARIFFS = "tariffs";
    public static final String USER_INFO = "user_info";
    public static final String ORDERS = "orders";
    public static final String ADD_CARD = "add_card";
    public static final String BUNDLES_HISTORY = "bundles_history";
    public static final String FAVORITE_ADDRESSES = "favorite_addresses";
    public static final String FINISH_ORDER = "finish_order";
    public static final String GUIDES = "guides";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String PAYMENT_AUTH = "payment_auth";
    public static final String PAYMENT_OPTIONS = "payment_options";
    public static final String PRIVACY_VERSION_UPDATED = "privacy_version_updated";
    public static final String SELECT_CITY = "select_city";
    public static final String SELECT_LANG = "select_lang";
    public static final String SELECT_VTM = "select_vtm";
    public static final String about = "about";

    /**
     * Private and empty, so no code outside the class can create an instance.
     */
    private Screens() {
    }
}
