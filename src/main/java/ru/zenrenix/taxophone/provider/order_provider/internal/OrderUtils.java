/*
 * Stateless helpers for order screens. They cover route checks over Order and ActiveOrder address
 * lists, change detection between two snapshots of an order, the fixed choice lists for a feedback
 * form and a reorder time-window test. fillCreationState copies the active order, the selected
 * crew type's requirements and the payment permissions into an OrderDraft after a create request.
 * Null orders or arrays count as "no change" in every comparison helper.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import app.order.OrderManager;
import app.payments.PaymentManager;
import app.garlavex.GarlaVexManager;

import crewtypes.CrewTypeManager;
import geo.MapPoint;
import ordercache.IndexedItem;
import dates.DateFormatter;
import utils.DateUtils;
import helpers.NumberUtils;
import address.Address;
import address.Address2;
import requirements.RequirementsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderUtils
{
    public static boolean hasConfirmedRoute( Order order )
    {
        // A route needs at least two addresses, and every non-null one must be confirmed; null
        // entries are skipped. Example: [confirmed, null] gives true, while a single confirmed
        // address gives false.
        if( order != null )
        {
            List<Address> addresses = order.getAddresses();
            if( addresses != null &&
                    addresses.size() >= 2 )
            {
                for( Address address : addresses )
                {
                    if( address != null && !address.isConfirmed() )
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }


    public static boolean hasConfirmedRouteDraft( ActiveOrder order )
    {
        // Same rule as hasConfirmedRoute, applied to the Address2 list of an ActiveOrder.
        if( order != null )
        {
            List<Address2> addresses = order.getAddresses();
            if( addresses != null &&
                    addresses.size() >= 2 )
            {
                for( Address2 address : addresses )
                {
                    if( address != null && !address.isConfirmed() )
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    private static List<Address2> copyOptions( List<Address2> connectedOptions )
    {
        // Builds new Address2 objects through its copy constructor, so the draft holds its own
        // list. Null or empty input gives a new empty list, never null.
        if( !( connectedOptions == null || connectedOptions.isEmpty() ) )
        {
            List<Address2> dateOptions = new ArrayList<>();
            for( Address2 option : connectedOptions )
            {
                dateOptions.add( new Address2( option ) );
            }
            return dateOptions;
        }
        return new ArrayList<>();
    }

    private static List<Requirement> copyRequirements( List<Requirement> requirements )
    {
        // Unlike copyOptions, null or empty input gives null here, which leaves the draft's
        // requirements unset as isUnset sees them.
        if( requirements == null || requirements.isEmpty() )
        {
            return null;
        }
        List<Requirement> finalRequirements = new ArrayList<>();
        for( Requirement requirement : requirements )
        {
            finalRequirements.add( new Requirement( requirement ) );
        }
        return finalRequirements;
    }

    public static List<IndexedItem> badRatingChoices()
    {
        // Each call returns a new mutable list of four string-resource items, all unselected. The
        // list is an anonymous ArrayList subclass filled by an instance initializer.
        return new ArrayList<IndexedItem>()
        {
            {
                this.add( new IndexedItem( R.string.finish_order_choice_0_bad_msg, false ) );
                this.add( new IndexedItem( R.string.finish_order_choice_1_bad_msg, false ) );
                this.add( new IndexedItem( R.string.finish_order_choice_2_bad_msg, false ) );
                this.add( new IndexedItem( R.string.finish_order_choice_3_bad_msg, false ) );
            }
        };
    }

    public static List<IndexedItem> goodRatingChoices()
    {
        return new ArrayList<IndexedItem>()
        {
            {
                this.add( new IndexedItem( R.string.finish_order_choice_0_good_msg, false ) );
                this.add( new IndexedItem( R.string.finish_order_choice_1_good_msg, false ) );
                this.add( new IndexedItem( R.string.finish_order_choice_2_good_msg, false ) );
                this.add( new IndexedItem( R.string.finish_order_choice_3_good_msg, false ) );
            }
        };
    }

    public static OrderDraft fillCreationState(
            OrderForCreatingResponse result,
            ActiveOrder orders,
            OrderDraft preset
    )
    {
        // Returns null without touching preset if any argument is null. Otherwise preset itself is
        // filled and returned, so the caller's object is changed in place.
        if( result == null || orders == null || preset == null )
        {
            return null;
        }

        List<Address2> address2List = copyOptions( orders.getAddresses() );
        preset.setSelectedOptions( address2List );

        preset.setRating( CrewTypeManager.getInstance().getSelectedCrewTypeId() );
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

        preset.setRequirements( copyRequirements(
                RequirementsManager.getInstance().getRequirements( crewType, false, true ) )
        );

        preset.setComment( orders.getComment() );
        preset.setFeedbackText( orders.getFeedbackText() );
        preset.setCancelReason( orders.getCancelReason() );
        // A null order date becomes the current time inside setSourceTime.
        preset.setSourceTime( orders.getDate() );
        preset.setCreateResult( result.data );
        OrderForCreatingResponse.Data data = result.data;
        // canCreateOrder falls back to false when the response carries no data.
        preset.setCanCreateOrder( data != null && data.canCreateOrder );
        preset.setFavourite( orders.getFavourite() );

        PaymentOptions options = PaymentManager
                .getInstance()
                .getPaymentOptions();
        // Payment permissions are written only when PaymentManager has options; otherwise the
        // draft keeps whatever flags it already had.
        if( options != null )
        {
            preset.setQrAllowed( PaymentManager.getInstance().isQrAllowed() );
            preset.setCashAllowed( PaymentManager.getInstance().isCashAllowed() );
            preset.setCardAllowed( PaymentManager.getInstance().isCardAllowed() );
            preset.setPaymentMethod( options.getPaymentMethod() );
            preset.setBonusAllowed( PaymentManager.getInstance().isBonusAllowed() );
        }

        preset.setVtmKey(
                GarlaVexManager
                        .getInstance()
                        .getSelectedGroupName()
        );
        return preset;
    }


    public static boolean hasCoordinatesChanged(
            Order oldOrder,
            Order newOrder
    )
    {
        // Null orders count as unchanged. A list that appears or disappears, or a change in
        // length, counts as changed.
        if( oldOrder == null || newOrder == null ) return false;
        List<Address> oldAddresses = oldOrder.getAddresses();
        List<Address> newAddresses = newOrder.getAddresses();

        if( oldAddresses == null && newAddresses == null ) return false;
        // the first arrived
        if( oldAddresses == null && newAddresses != null ) return true;
        // the new one deleted
        if( newAddresses == null && oldAddresses != null ) return true;
        // count is different
        if( oldAddresses.size() != newAddresses.size() ) return true;

        // compare existing, rounded to 6 decimal places
        for( int i = 0, length = newAddresses.size(); i < length; ++i )
        {
            Address oldData = oldAddresses.get( i );
            Address newData = newAddresses.get( i );

            // Null and unconfirmed entries are skipped, so moving an unconfirmed point never
            // reports a change.
            if( oldData == null || newData == null ) continue;
            if( oldData.isConfirmed() == false || newData.isConfirmed() == false )
                continue;

            // Rounding ignores small drifts: 55.7512341 and 55.7512344 both become 55.751234 and
            // compare equal, while 55.751234 and 55.751236 differ.
            double oldLat = NumberUtils.round(
                    oldData.getLatitude(), 6
            );
            double oldLng = NumberUtils.round(
                    oldData.getLongitude(), 6
            );
            double newLat = NumberUtils.round(
                    newData.getLatitude(), 6
            );
            double newLng = NumberUtils.round(
                    newData.getLongitude(), 6
            );

            int latCompare = Double.compare( oldLat, newLat );
            int lngCompare = Double.compare( oldLng, newLng );

            if( latCompare != 0 || lngCompare != 0 )
                return true;
        }

        return false;
    }


    public static boolean hasRouteChanged( Order o1, Order o2 )
    {
        if( o1 == null || o2 == null )
        {
            return false;
        }

        List<Address> addresses1 = o1.getAddresses();
        List<Address> addresses2 = o2.getAddresses();

        // A null first list is reported as a change whatever the second holds. An empty list
        // against a non-empty one also counts as a change.
        if( addresses1 == null ||
                ( addresses1.isEmpty() &&
                        addresses2 != null &&
                        !addresses2.isEmpty() ) )
        {
            return true;
        }

        if( addresses2 == null ||
                ( addresses2.isEmpty() &&
                        !addresses1.isEmpty() ) )
        {
            return true;
        }

        int length = addresses1.size();
        if( length != addresses2.size() )
        {
            return true;
        }

        for( int i = 0; i < length; ++i )
        {
            Address address1 = addresses1.get( i );
            Address address2 = addresses2.get( i );

            // Pairs are compared with Address.isSameAs. A null on either side at an index is
            // skipped rather than counted as a difference.
            if( address1 != null && address2 != null &&
                    address1.isSameAs( address2 ) == false )
            {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExtrasChanged( final MapPoint[] stops1, final MapPoint[] stops2 )
    {
        // Either array being null means no change. Otherwise the arrays must have equal length,
        // and each pair of MapPoints must be equal under equals.
        if( stops1 == null || stops2 == null )
        {
            return false;
        }

        if( stops1.length != stops2.length )
        {
            return true;
        }

        for( int i = 0, length = stops1.length; i < length; ++i )
        {
            if( !stops1[ i ].equals( stops2[ i ] ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The server hands out a review code for an order the client is asked to rate.
     */
    public static boolean isRatingRequired( final String reviewCode )
    {
        // Null and empty codes both mean no rating is required.
        return !TextUtils.isEmpty( reviewCode );
    }

    public static boolean isWithinReorderWindow( final String timeString )
    {
        // An empty time string, or a retry count of 0, always counts as inside the window.
        if( !TextUtils.isEmpty( timeString ) )
        {
            int retryCount = OrderManager
                    .getInstance()
                    .getOrderRetryCount();

            if( retryCount == 0 )
            {
                return true;
            }

            // The window ends retryCount minutes after the source time and is compared with the
            // current time converted to server time. Example: a source time of 10:00 with 5
            // retries ends the window at 10:05. At server time 10:03 the result is true; at
            // exactly 10:05 it is false, because before is strict.
            Calendar srcTimeCalendar = DateUtils.toCalendar( timeString );
            srcTimeCalendar.add( Calendar.MINUTE, retryCount );
            Calendar today = Calendar.getInstance();
            today.setTime(
                    DateFormatter
                            .getInstance()
                            .toServerTime( new Date() )
            );
            return today.before( srcTimeCalendar );
        }
        return true;
    }
}
