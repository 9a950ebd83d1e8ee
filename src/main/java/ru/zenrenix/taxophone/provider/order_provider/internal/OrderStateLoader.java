/*
 * Fetches the user's current orders from the order-state endpoint, turns the JSON into
 * OrderForStateResponse objects and narrows them through a fixed chain of filters. Some filters
 * also change app state: finished ignored orders are released, finished orders that need no rating
 * are wrapped up with analytics and payment bookkeeping, and an empty result clears OrderManager's
 * orders. pollOrders repeats fetchOrders every ten seconds as a Flowable. The loader keeps no
 * fields of its own; everything it reads or writes lives in singletons such as OrderManager,
 * PaymentManager, OrderIgnoreList and GarlaVexManager.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import analytics.Analytics;
import api.OrderApi;
import flags.AppFlags;
import app.flags.OrderIgnoreList;
import auth.AuthProvider;
import cost.OrderCost;
import errors.ApiErrorException;
import io.reactivex.Flowable;
import logging.ErrorLogger;
import app.order.OrderManager;
import app.payments.PaymentManager;
import referral.ReferralInfo;
import app.state.ToggleStore;
import app.garlavex.GarlaVexManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class OrderStateLoader
{
    public List<OrderForStateResponse> fetchOrders( String timestamp ) throws IOException
    {
        String token = AuthProvider.getInstance().getToken();
        String garlaVexName = GarlaVexManager.getInstance().getSelectedGroupName();

        // validate params
        if( token == null || token.isEmpty() )
            throw new IllegalArgumentException( "auth token cannot be null" );
        if( garlaVexName == null || garlaVexName.isEmpty() )
            throw new IllegalArgumentException( "VtmKey cannot be null" );

        // The flag sent to the API is the negation of OrderManager's cashless permission.
        boolean cashless = !OrderManager.getInstance().isCashlessAllowed();

        // request to backend api
        Response<JsonObject> response =
                OrderApi.getInstance().getOrdersState( token, cashless, timestamp, garlaVexName );

        // The HTTP result is checked before any parsing. ToggleStore is enabled as soon as a body
        // arrives, even if its code later turns out to be an error.
        if( response == null || response.isSuccessful() == false || response.body() == null )
        {
            throw new IOException();
        }
        JsonObject body = response.body();
        ToggleStore.getInstance().enable();

        try
        {
            // Code 0 parses data.orders. A fatal code throws ApiErrorException, which the catch
            // below does not intercept. Any other code falls through to the IOException at the
            // end.
            int code = body.get( "code" ).getAsInt();
            if( code == 0 )
            {
                JsonArray orderJsonData = body
                        .get( "data" )
                        .getAsJsonObject()
                        .get( "orders" )
                        .getAsJsonArray();

                Type type = new TypeToken<ArrayList<OrderForStateResponse>>()
                {
                }.getType();
                // Fields that are final, transient or static are excluded, so Gson leaves them at
                // their Java values instead of filling them from the JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        )
                        .create();

                List<OrderForStateResponse> orders = gson.fromJson( orderJsonData, type );
                // The order of the filters matters. filterByCurrentKey fills blank keys before
                // anything compares them, and filterIgnoredOrders settles finished ignored orders
                // before dropping them. processPendingOrders runs before the crew and car check,
                // so a finished order is completed whatever crew data it carries.
                orders = filterByCurrentKey( orders );
                orders = filterIgnoredOrders( orders );
                orders = filterByAvailability( orders );
                orders = processPendingOrders( orders );
                orders = filterInvalidOrders( orders );
                orders = filterHiddenOrders( orders );

                if( orders.isEmpty() )
                {
                    // Stored orders are cleared when nothing survives the filters, and the empty
                    // list is still returned.
                    OrderManager.getInstance().clearOrders();
                }

                // only one order (the one with the smallest id) is kept unless multiple orders are enabled
                if( !AppFlags.isMultipleOrdersEnabled() )
                {
                    // Example: surviving ids 12, 7 and 30 leave a one-element list holding order
                    // 7.
                    if( orders.size() > 1 )
                    {
                        OrderForStateResponse latestOrder = null;

                        for( OrderForStateResponse order : orders )
                        {
                            if( latestOrder == null || order.getOrderId() < latestOrder.getOrderId() )
                            {
                                latestOrder = order;
                            }
                        }

                        orders = new ArrayList<>();
                        orders.add( latestOrder );
                    }
                }

                return orders;
            }
            else if( ApiErrorException.isFatalCode( code ) )
            {
                throw new ApiErrorException();
            }
        }
        catch( JsonParseException | IllegalStateException | IndexOutOfBoundsException e )
        {
            // Malformed JSON, a missing or mistyped structure that Gson reports as
            // IllegalStateException, or an IndexOutOfBoundsException from the filters is logged
            // and then reported as IOException below.
            ErrorLogger.getInstance().logError( e );
        }

        throw new IOException();
    }

    // internal api
    private List<OrderForStateResponse> filterByCurrentKey( List<OrderForStateResponse> orders )
    {
        // An order without a key is assigned the selected group name and is therefore kept; an
        // order with a different key is removed. With no selected name, the list is returned
        // untouched.
        String garlaVexName = GarlaVexManager.getInstance().getSelectedGroupName();

        if( TextUtils.isEmpty( garlaVexName ) )
        {
            return orders;
        }

        Iterator<OrderForStateResponse> iter = orders.listIterator();
        while( iter.hasNext() )
        {
            OrderForStateResponse order = iter.next();
            if( TextUtils.isEmpty( order.getVtmKey() ) )
            {
                order.setVtmKey( garlaVexName );
            }

            if( !garlaVexName.equals( order.getVtmKey() ) )
            {
                iter.remove();
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterInvalidOrders( List<OrderForStateResponse> orders )
    {
        if( !OrderManager.getInstance().isTripStarted() )
        {
            Iterator<OrderForStateResponse> iter = orders.listIterator();
            while( iter.hasNext() )
            {
                OrderForStateResponse order = iter.next();
                if( !isEmptyOrder( order ) )
                {
                    iter.remove();
                }
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterHiddenOrders( List<OrderForStateResponse> orders )
    {
        // These ids come from OrderManager, a separate set from OrderIgnoreList used in
        // filterIgnoredOrders. Ids are compared as decimal strings.
        Set<String> hiddenOrderIds = OrderManager.getInstance().getIgnoredOrderIds();
        if( !( hiddenOrderIds == null || hiddenOrderIds.isEmpty() ) )
        {
            Iterator<OrderForStateResponse> iter = orders.listIterator();
            while( iter.hasNext() )
            {
                OrderForStateResponse order = iter.next();
                if( order != null && hiddenOrderIds.contains( String.valueOf( order.getOrderId() ) ) )
                {
                    iter.remove();
                }
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterByAvailability( List<OrderForStateResponse> orders )
    {
        // filter by availability
        Iterator<OrderForStateResponse> iter = orders.listIterator();
        while( iter.hasNext() )
        {
            OrderForStateResponse order = iter.next();
            // The flag is read for each order. When multiple orders are enabled, nothing is
            // removed here.
            if( !AppFlags.isMultipleOrdersEnabled() && !order.isAvailable() )
            {
                iter.remove();
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> processPendingOrders( List<OrderForStateResponse> orders )
    {
        Iterator<OrderForStateResponse> iter = orders.listIterator();

        while( iter.hasNext() )
        {
            OrderForStateResponse order = iter.next();
            // Only orders with a finish time are considered. A finished order still awaiting a
            // rating stays in the list; the others are completed and removed.
            if( !TextUtils.isEmpty( order.getFinishTime() ) )
            {
                if( !OrderManager.getInstance().isRatingRequired( order ) )
                {
                    handleOrderCompletion( order );
                    iter.remove();
                }
            }
        }

        return orders;
    }

    private boolean isEmptyOrder( OrderForStateResponse order )
    {
        // An order counts as empty when it is null or has neither crew info nor car info.
        return order == null || ( order.getCrewInfo() == null && order.getCarInfo() == null );
    }

    private List<OrderForStateResponse> filterIgnoredOrders( List<OrderForStateResponse> orders )
            throws IndexOutOfBoundsException
    {
        // filter by ignore list
        Set<String> ignoreOrdersSet = new HashSet<>( OrderIgnoreList.getIgnoredOrderIds() );
        // The set is a copy taken before handleFinishedOrders edits OrderIgnoreList. An order
        // released there is therefore still removed from this poll's result by the loop below.
        handleFinishedOrders( orders, ignoreOrdersSet );

        Iterator<OrderForStateResponse> iter = orders.listIterator();
        while( iter.hasNext() )
        {
            OrderForStateResponse order = iter.next();
            if( ignoreOrdersSet.contains( String.valueOf( order.getOrderId() ) ) )
            {
                iter.remove();
            }
        }

        return orders;
    }

    private void handleFinishedOrders(
            List<OrderForStateResponse> orders,
            Set<String> ignoreOrdersSet
    )
    {
        // First pass: an ignored order that the server reports as "finished" is taken off the
        // ignore list, has its card data stored and is removed from the active orders.
        for( OrderForStateResponse order : orders )
        {
            String orderIdString = String.valueOf( order.getOrderId() );
            if( ignoreOrdersSet.contains( orderIdString ) &&
                    "finished".equals( order.getState() ) )
            {
                OrderIgnoreList.remove( Long.valueOf( orderIdString ) );
                PaymentManager.getInstance().storeCardAll( orderIdString );
                OrderManager.getInstance().removeActiveOrder( order.getOrderId() );
            }
        }

        // Second pass: any ignored id absent from this response is also taken off the ignore list,
        // with its card data stored. Example: ignore set {5, 9} with fetched ids {9} releases 5
        // here.
        List<String> orderForLoadOrdersIds = new ArrayList<>();
        for( OrderForStateResponse order : orders )
        {
            orderForLoadOrdersIds.add( String.valueOf( order.getOrderId() ) );
        }
        for( String orderId : ignoreOrdersSet )
        {
            if( orderForLoadOrdersIds.contains( orderId ) == false )
            {
                OrderIgnoreList.remove( Long.valueOf( orderId ) );
                PaymentManager.getInstance().storeCardAll( orderId );
            }
        }
    }

    private void handleOrderCompletion( OrderForStateResponse order )
    {
        String vtmKey = GarlaVexManager.getInstance().getSelectedGroupName();

        // Records analytics first, then stores and clears the order's payment and active-order
        // data. It then sets each shown, rated and notified flag keyed by order id and the
        // selected group name, and finally logs the detailed finish event.
        Analytics.getInstance().logOrderFinished();
        Analytics.getInstance().logTripCompleted();
        Analytics.getInstance().logPurchase( order.getOrderCost().getSum() );
        OrderManager.getInstance().removeOrderData( order.getOrderId() );
        PaymentManager.getInstance().storeOrderSum( order.getOrderId() );
        PaymentManager.getInstance().storeOrderTips( order.getOrderId() );
        PaymentManager.getInstance().storeOrderClient( order.getOrderId() );
        PaymentManager.getInstance().storeOrderCardId( String.valueOf( order.getOrderId() ) );
        OrderManager.getInstance().removeActiveOrder( order.getOrderId() );

        OrderManager.getInstance().markArrivalShown( order.getOrderId(), vtmKey );
        OrderManager.getInstance().markFeedbackShown( order.getOrderId(), vtmKey );
        OrderManager.getInstance().markPaymentShown( order.getOrderId(), vtmKey );
        OrderManager.getInstance().markCancelShown( order.getOrderId(), vtmKey );

        OrderManager.getInstance().markOrderRated( order.getOrderId(), vtmKey );
        OrderManager.getInstance().markOrderTipsShown( order.getOrderId(), vtmKey );
        OrderIgnoreList.setFinishNotified( String.valueOf( order.getOrderId() ), vtmKey );

        PaymentManager.getInstance().storeOrderToken( order.getOrderId(), vtmKey );
        PaymentManager.getInstance().storeClientToken( order.getOrderId(), vtmKey );
        PaymentManager.getInstance().saveOrderClient( order.getOrderId() );
        PaymentManager.getInstance().saveOrderTips( order.getOrderId() );

        trackOrderFinish( order );
    }

    private List<OrderForStateResponse> loadOrdersForPoll(
            String timestamp,
            Long tick
    )
            throws Exception
    {
        // The tick value is not used; each call fetches with the same timestamp that was given to
        // pollOrders.
        return fetchOrders( timestamp );
    }

    public Flowable<List<OrderForStateResponse>> pollOrders( final String timestamp )
    {
        // Emits immediately and then every 10000 ms, and each tick runs a blocking fetchOrders. By
        // default, Flowable.interval ticks on RxJava's computation scheduler. Any exception from
        // fetchOrders, including IOException, ends the stream with an error, so a subscriber has
        // to resubscribe to keep polling.
        return Flowable
                .interval( 0L, 10000L, TimeUnit.MILLISECONDS )
                .map( tick -> loadOrdersForPoll( timestamp, tick ) );
    }


    private void trackOrderFinish( final OrderForStateResponse order )
    {
        if( order != null )
        {
            OrderCost orderCost = order.getOrderCost();
            if( orderCost != null )
            {
                // analytics
                Bundle bundle = new Bundle();
                bundle.putDouble( "cost", orderCost.getSum() );
                ReferralInfo info = AuthProvider.getInstance().getReferralInfo();
                // The string "null", not a null value, is logged when there is no referral info or
                // no code.
                String referralCode = info != null && info.hasCode()
                        ? info.getCode() : "null";
                bundle.putString( "referral_code", referralCode );
                Analytics
                        .getInstance()
                        .logEvent( "on_order_finish", bundle );
            }

            AutoPaymentForState autoPayment = order.getAutoPayment();
            // The QR event is sent only when the order's auto-payment used the QR pay system,
            // whether or not a cost was present.
            if( autoPayment != null &&
                    autoPayment.getPaySystem() == OrdersHistoryItem.PaySystem.QR )
            {
                Analytics.getInstance().logEvent( "on_pay_by_qr", new Bundle() );
            }
        }
    }
}
