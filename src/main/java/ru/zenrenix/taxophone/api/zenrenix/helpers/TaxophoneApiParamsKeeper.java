/*
 * Supplies the request method names, header names and fixed header values that the app's API
 * clients send. Almost all of them come from native methods backed by the library loaded in the
 * static block. Only the User-Agent header name and the User-Agent string itself are built in
 * Java. Every getter is static and keeps no state, so callers can read them whenever they build a
 * request, as GeoserviceClient does for its static header fields.
 */
package ru.zenrenix.taxophone.api.zenrenix.helpers;

import java.util.Locale;

public class TaxophoneApiParamsKeeper {

    static {
        // Runs on first use of the class, before any native getter can be called; if the library
        // cannot be loaded, the UnsatisfiedLinkError surfaces there and none of the getters can be
        // used.
        System.loadLibrary("native-lib");
    }

    /**
     * The value of every native getter lives only in the loaded library; the Java side adds
     * nothing to it and caches nothing.
     */
    public static native String calcOrderCostRequest();

    public static native String getCheckAuthRequest();

    public static native String getAuthorizationRequest();

    public static native String getStartAuthRequest();

    public static native String getFinishAuthRequest();

    public static native String getFastAuthRequest();

    public static native String getOptionsRequest();

    public static native String getServerTimeRequest();

    public static native String createSybeRaRequest();

    public static native String getOrderBundlesRequest();

    public static native String findVehiclesForSybeRaRequest();

    public static native String getSybeRaTypesRequest();

    public static native String updateClientInfoRequest();

    public static native String getFinishAuthorizeCardRequest();

    public static native String getCancelOrderPenaltyRequest();

    public static native String getOrderCancelReasonsRequest();

    public static native String getGroupRequest();

    public static native String getNewsVersionRequest();

    public static native String getNewsRequest();

    public static native String getCrewsCoordsRequest();

    public static native String getCrewsTracksRequest();

    public static native String getOptimalCrewsRequest();

    public static native String getCrewGroupsRequest();

    public static native String getTaxiInfoRequest();

    public static native String getAddressesInRadiusRequest();

    public static native String getAddressesLikeRequest();

    public static native String getOrdersHistoryRequest();

    public static native String getOrdersByBundleRequest();

    public static native String getOrderBundlesHistoryRequest();

    public static native String getChatMessagesByOrderRequest();

    public static native String sendChatMessageByOrderRequest();

    public static native String setReadChatMessageIdRequest();

    public static native String getClientInfoRequest();

    public static native String getMyOrdersRequest();

    public static native String getOrderStateRequest();

    public static native String getCreateOrderRequest();

    public static native String geocoderSearchMethod();

    /**
     * Getters ending in Header give header names and those ending in HeaderValue or Value give
     * matching values; GeoserviceClient reads three of them into static fields once.
     */
    public static native String requestIdHeader();

    public static native String keyHeader();

    public static native String groupKeyHeader();

    public static native String platformIdHeader();

    public static native String platformIdHeaderValue();

    public static native String applicationIdHeader();

    /**
     * The only header name kept in Java; it is the standard HTTP header that carries the string
     * buildUserAgent produces.
     */
    public static String userAgentHeader() {
        return "User-Agent";
    }

    public static native String clientTypeIdHeader();

    public static native String clientTypeTaxophoneValue();

    public static native String requestKeyHeader();

    public static native String requestAlgHeader();

    public static native String requestAlgHeaderValue();

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale, and %.02f prints the
     * scale with two decimals. Example: ("5.1", "Maker", "M1", "13", 2.5f) gives "TMTaxiCaller/5.1
     * (Maker M1; Android 13; Scale/2.50)".
     */
    public static String buildUserAgent(String appVersion, String deviceManufacturer, String deviceModel,
                                        String androidVersion, float densityScale) {
        return String.format(
                Locale.US,
                "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)",
                appVersion,
                deviceManufacturer,
                deviceModel,
                androidVersion,
                densityScale);
    }

    public static native String optionsRequest();

    public static native String setOrderPaymentDetailsRequest();

    public static native String updateOrderRequest();

    public static native String connectClientAndDriverRequest();

    public static native String cancelSybeRaRequest();

    public static native String getRequirementsRequest();

    public static native String createRoadEventRequest();

    public static native String getRoadEventTypesRequest();

    public static native String getRoadEventsRequest();

    public static native String getAccountOperationsHistoryRequest();

    public static native String getFactOrderRouteRequest();

    public static native String getCarPhotoRequest();

    public static native String getDriverPhotoRequest();

    public static native String clientIsComingRequest();

    public static native String getChangeEmployeeRequest();

    public static native String getCardsRequest();

    public static native String setFamilyAccountOptionsRequest();

    public static native String checkCodeRequest();

    public static native String feedBackRequest();

    public static native String feedBackPhotoRequest();

    public static native String getDeleteAccountRequest();

    public static native String getFeedBackPhotoRequest();

    public static native String setCrewRequest();

    public static native String clientFinishOrderRequest();

    public static native String cancelOrderRequest();

    public static native String deleteOrderFromHistoryRequest();
}
