/*
 * Stand-in for "native-lib", the device library that TaxophoneApiParamsKeeper and GoogleMapView load
 * with System.loadLibrary("native-lib"). That library is not in the tree and no device build of it
 * would load on the JVM, so this one is built on the host with gcc and put on java.library.path.
 *
 * Every native getter answers with its own Java method name (getAuthorizationRequest() returns
 * "getAuthorizationRequest"), so the server stand-in in stubs/ can dispatch on those names. It decodes
 * nothing and restores no hidden text: it knows no endpoint or header beyond the getter's name.
 *
 * The JVM ties a loaded library to one class loader: under Robolectric every test that reaches these
 * classes must run in the same sandbox (same SDK, shadows and looper/graphics modes) in one JVM.
 */
#include <jni.h>

/* public static native String NAME() in ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper */
#define KEEPER_GETTER(NAME) \
    JNIEXPORT jstring JNICALL \
    Java_ru_zenrenix_taxophone_api_zenrenix_helpers_TaxophoneApiParamsKeeper_##NAME(JNIEnv *env, jclass cls) \
    { \
        (void) cls; \
        return (*env)->NewStringUTF(env, #NAME); \
    }

/* private native String NAME() in ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView */
#define MAP_VIEW_GETTER(NAME) \
    JNIEXPORT jstring JNICALL \
    Java_ru_zenrenix_taxophone_view_view_map_maps_GoogleMapView_##NAME(JNIEnv *env, jobject self) \
    { \
        (void) self; \
        return (*env)->NewStringUTF(env, #NAME); \
    }

KEEPER_GETTER(calcOrderCostRequest)
KEEPER_GETTER(getCheckAuthRequest)
KEEPER_GETTER(getAuthorizationRequest)
KEEPER_GETTER(getStartAuthRequest)
KEEPER_GETTER(getFinishAuthRequest)
KEEPER_GETTER(getFastAuthRequest)
KEEPER_GETTER(getOptionsRequest)
KEEPER_GETTER(getServerTimeRequest)
KEEPER_GETTER(createSybeRaRequest)
KEEPER_GETTER(getOrderBundlesRequest)
KEEPER_GETTER(findVehiclesForSybeRaRequest)
KEEPER_GETTER(getSybeRaTypesRequest)
KEEPER_GETTER(updateClientInfoRequest)
KEEPER_GETTER(getFinishAuthorizeCardRequest)
KEEPER_GETTER(getCancelOrderPenaltyRequest)
KEEPER_GETTER(getOrderCancelReasonsRequest)
KEEPER_GETTER(getGroupRequest)
KEEPER_GETTER(getNewsVersionRequest)
KEEPER_GETTER(getNewsRequest)
KEEPER_GETTER(getCrewsCoordsRequest)
KEEPER_GETTER(getCrewsTracksRequest)
KEEPER_GETTER(getOptimalCrewsRequest)
KEEPER_GETTER(getCrewGroupsRequest)
KEEPER_GETTER(getTaxiInfoRequest)
KEEPER_GETTER(getAddressesInRadiusRequest)
KEEPER_GETTER(getAddressesLikeRequest)
KEEPER_GETTER(getOrdersHistoryRequest)
KEEPER_GETTER(getOrdersByBundleRequest)
KEEPER_GETTER(getOrderBundlesHistoryRequest)
KEEPER_GETTER(getChatMessagesByOrderRequest)
KEEPER_GETTER(sendChatMessageByOrderRequest)
KEEPER_GETTER(setReadChatMessageIdRequest)
KEEPER_GETTER(getClientInfoRequest)
KEEPER_GETTER(getMyOrdersRequest)
KEEPER_GETTER(getOrderStateRequest)
KEEPER_GETTER(getCreateOrderRequest)
KEEPER_GETTER(geocoderSearchMethod)
KEEPER_GETTER(requestIdHeader)
KEEPER_GETTER(keyHeader)
KEEPER_GETTER(groupKeyHeader)
KEEPER_GETTER(platformIdHeader)
KEEPER_GETTER(platformIdHeaderValue)
KEEPER_GETTER(applicationIdHeader)
KEEPER_GETTER(clientTypeIdHeader)
KEEPER_GETTER(clientTypeTaxophoneValue)
KEEPER_GETTER(requestKeyHeader)
KEEPER_GETTER(requestAlgHeader)
KEEPER_GETTER(requestAlgHeaderValue)
KEEPER_GETTER(optionsRequest)
KEEPER_GETTER(setOrderPaymentDetailsRequest)
KEEPER_GETTER(updateOrderRequest)
KEEPER_GETTER(connectClientAndDriverRequest)
KEEPER_GETTER(cancelSybeRaRequest)
KEEPER_GETTER(getRequirementsRequest)
KEEPER_GETTER(createRoadEventRequest)
KEEPER_GETTER(getRoadEventTypesRequest)
KEEPER_GETTER(getRoadEventsRequest)
KEEPER_GETTER(getAccountOperationsHistoryRequest)
KEEPER_GETTER(getFactOrderRouteRequest)
KEEPER_GETTER(getCarPhotoRequest)
KEEPER_GETTER(getDriverPhotoRequest)
KEEPER_GETTER(clientIsComingRequest)
KEEPER_GETTER(getChangeEmployeeRequest)
KEEPER_GETTER(getCardsRequest)
KEEPER_GETTER(setFamilyAccountOptionsRequest)
KEEPER_GETTER(checkCodeRequest)
KEEPER_GETTER(feedBackRequest)
KEEPER_GETTER(feedBackPhotoRequest)
KEEPER_GETTER(getDeleteAccountRequest)
KEEPER_GETTER(getFeedBackPhotoRequest)
KEEPER_GETTER(setCrewRequest)
KEEPER_GETTER(clientFinishOrderRequest)
KEEPER_GETTER(cancelOrderRequest)
KEEPER_GETTER(deleteOrderFromHistoryRequest)

MAP_VIEW_GETTER(getWatermark)
MAP_VIEW_GETTER(getCopyrights)
