/*
 * Sends order feedback, ratings and photos to the order API and reads back a photo string, each as
 * one blocking request authenticated with the current token from AuthProvider. Private builders
 * turn the arguments into JSON bodies; each public method posts its body and then checks the
 * reply. A failed HTTP status, an empty body or a non-zero "code" becomes an IOException, whose
 * message is the code when one was read. Gson parse and state errors are logged through
 * ErrorLogger and rethrown as an IOException, so success returns true (or the photo string) and
 * these failures surface as IOException.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.order.OrderManager;

import api.OrderApi;

import logging.ErrorLogger;

import crews.Crew;

import auth.AuthProvider;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderFeedbackApi
{
    /**
     * Builds the "attribute_values" array from non-null requirements whose value is logical and
     * that are selected for feedback. Because the selection flag is the filter, every emitted
     * bool_value is true. Returns null both for null or empty input and when no entry passes, so
     * an empty array is never returned. Example: of three requirements, one selected logical value
     * yields a single {"id", "bool_value": true} object.
     */
    private static JsonArray buildAttributeValues( List<Requirement> requirementsList )
    {
        if( requirementsList == null || requirementsList.isEmpty() )
        {
            return null;
        }

        JsonArray attributeValues = new JsonArray();
        for( Requirement requirement : requirementsList )
        {
            if( requirement != null )
            {
                Requirement.Value value = requirement.getValue();

                if( value != null && value.isLogicalValue() && requirement.isSelectedFeedback() )
                {
                    JsonObject attributeValue = new JsonObject();
                    attributeValue.addProperty( "id", requirement.getRequirementId() );
                    attributeValue.addProperty( "bool_value", requirement.isSelectedFeedback() );

                    attributeValues.add( attributeValue );
                }
            }
        }

        return attributeValues.isEmpty() ? null : attributeValues;
    }

    /**
     * Unlike buildFeedbackBody, reads the order id and crew list type from OrderManager's current
     * order. With no current order it sends order_id 0 and the list type of a new Crew. "usual" is
     * sent only when the current order has no crew.
     */
    private static JsonObject buildRatingBody( int rating, String message )
    {
        JsonObject json = new JsonObject();

        json.addProperty( "rating", rating );

        Order order = OrderManager.getInstance().getCurrentOrder();
        json.addProperty( "order_id", order != null ? order.getId() : 0L );
        json.addProperty( "text", message );

        Crew crew = order != null ? order.getCrew() : new Crew();
        String favourite = crew != null ? crew.getListType() : "usual";
        json.addProperty( "favourite_kind", favourite );

        return json;
    }

    private static JsonObject buildFeedbackBody(
            List<Requirement> requirementsList,
            int rating,
            String message,
            long orderId,
            String favourite
    )
    {
        JsonObject json = new JsonObject();

        json.addProperty( "rating", rating );
        json.addProperty( "order_id", orderId );
        json.addProperty( "text", message );
        json.addProperty( "favourite_kind", favourite );

        // With a requirement list whose entries all fail the filter, attributes is null, and
        // Gson's JsonObject.add stores JsonNull, so the key is still present. With a null list the
        // key is left out entirely.
        if( requirementsList != null )
        {
            JsonArray attributes = buildAttributeValues( requirementsList );
            json.add( "attribute_values", attributes );
        }

        return json;
    }

    private static JsonObject buildPhotoBody( int index, String photoPath, long orderId )
    {
        JsonObject json = new JsonObject();

        json.addProperty( "number", index );
        json.addProperty( "order_id", orderId );
        json.addProperty( "photo", photoPath );

        return json;
    }

    public static boolean sendRating(
            int rating,
            String message
    ) throws IOException
    {
        String authToken = AuthProvider.getInstance().getToken();
        JsonObject requestBody = buildRatingBody( rating, message );
        Response<JsonObject> response = OrderApi.getInstance().postFeedback( authToken, requestBody );

        if( response == null || !response.isSuccessful() )
        {
            throw new IOException();
        }

        try
        {
            JsonObject result = response.body();
            if( result == null )
            {
                throw new IOException();
            }

            // Code 0 is the only success value. Any other value becomes the exception message; for
            // example, code 12 gives IOException("12").
            int code = result.get( "code" ).getAsInt();
            if( code != 0 )
            {
                throw new IOException( String.valueOf( code ) );
            }

            return true;
        }
        catch( JsonParseException | IllegalStateException e )
        {
            // Here the IOException is thrown inside the catch. The other methods fall through to a
            // throw after the catch, which has the same effect for the caller.
            ErrorLogger.getInstance().logError( e );
            throw new IOException();
        }
    }

    public static boolean sendFeedback(
            List<Requirement> reqList,
            int rating,
            String message,
            long orderId,
            String favourite
    ) throws IOException
    {
        String authToken = AuthProvider.getInstance().getToken();
        JsonObject requestBody = buildFeedbackBody( reqList, rating, message, orderId, favourite );

        Response<JsonObject> response = OrderApi.getInstance().postFeedback( authToken, requestBody );

        if( response == null || !response.isSuccessful() )
        {
            throw new IOException();
        }

        try
        {
            JsonObject result = response.body();
            if( result == null )
            {
                throw new IOException();
            }

            int code = result.get( "code" ).getAsInt();
            if( code != 0 )
            {
                throw new IOException( String.valueOf( code ) );
            }

            return true;
        }
        catch( JsonParseException | IllegalStateException e )
        {
            ErrorLogger.getInstance().logError( e );
        }
        // Reached only after a caught Gson error, because every successful path returns and every
        // IOException thrown inside the try passes by the catch.
        throw new IOException();
    }

    public static boolean uploadPhoto( int index, String photoUrl, long orderId ) throws IOException
    {
        String token = AuthProvider.getInstance().getToken();
        JsonObject requestBody = buildPhotoBody( index, photoUrl, orderId );
        Response<JsonObject> response = OrderApi.getInstance().postPhoto( token, requestBody );

        if( response == null || !response.isSuccessful() )
        {
            // The message names the index, for example "photo index 2". The same message is used
            // after a Gson error below, while a non-zero code gives only the code as the message.
            throw new IOException( String.format( "photo index %d", index ) );
        }

        try
        {
            JsonObject result = response.body();
            if( result == null )
            {
                throw new IOException();
            }

            int code = result.get( "code" ).getAsInt();
            if( code != 0 )
            {
                throw new IOException( String.valueOf( code ) );
            }

            return true;
        }
        catch( JsonParseException | IllegalStateException e )
        {
            ErrorLogger.getInstance().logError( e );
        }
        throw new IOException( String.format( "photo index %d", index ) );
    }

    public static String fetchPhotoUrl( long orderId, int photoId ) throws IOException
    {
        String token = AuthProvider.getInstance().getToken();
        Response<JsonObject> response = OrderApi.getInstance().getOrderPhoto(
                token, orderId, photoId
        );

        if( response == null || !response.isSuccessful() )
        {
            throw new IOException();
        }

        try
        {
            JsonObject result = response.body();
            if( result == null )
            {
                throw new IOException();
            }

            int code = result.get( "code" ).getAsInt();
            if( code != 0 )
            {
                throw new IOException( String.valueOf( code ) );
            }

            // A missing "data" or "photo" field returns null, not an exception. A "data" value
            // that is not a JSON object makes getAsJsonObject throw IllegalStateException, which
            // is logged and ends in IOException.
            JsonElement data = result.get( "data" );

            if( data != null )
            {
                JsonObject dataObj = data.getAsJsonObject();
                if( dataObj != null )
                {
                    JsonElement photo = dataObj.get( "photo" );

                    if( photo != null )
                    {
                        return photo.getAsString();
                    }
                }
            }

            return null;
        }
        catch( JsonParseException | IllegalStateException e )
        {
            ErrorLogger.getInstance().logError( e );
        }
        throw new IOException();
    }
}
