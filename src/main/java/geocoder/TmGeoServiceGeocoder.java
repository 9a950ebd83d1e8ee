/*
 * Reverse-geocodes one map point through the geoservice client. reverseGeocode reads latitude and
 * longitude from the point, and fetchAddressJson passes them with the radius to the client's
 * forwardGeocode. parseAddress turns the reply's "address" object into one GeocodedAddressImpl
 * tagged TM_GEO_SERVICE. A missing reply, a missing "address" object or any parse error gives
 * null.
 */
package geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lookup.AddressLookup;

import address.Address;
import geo.GeocodedAddressImpl;
import geo.MapPoint;

import logging.ErrorLogger;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoserviceClient;

import origin.AddressOrigin;

public class TmGeoServiceGeocoder {
    public static Address reverseGeocode(MapPoint geoPoint, int radius) {
        // geoPoint must not be null, because its coordinates are read before any request is sent.
        JsonObject jsonAddress = fetchAddressJson(geoPoint.getLatitude(), geoPoint.getLongitude(), radius);
        return parseAddress(jsonAddress);
    }

    private static JsonObject fetchAddressJson(double latitude, double longitude, int radius) {
        GeoserviceClient client = GeoserviceClient.getInstance();
        Response<JsonObject> response = client.forwardGeocode(latitude, longitude, radius);

        if (response == null || response.body() == null) {
            // The error is logged against the AddressLookup class, not this one.
            ErrorLogger.getInstance().logError(AddressLookup.class,
                    "geocoder_api",
                    "response или response.body = null"
            );
            return null;
        }

        return response.body();
    }

    private static Address parseAddress(JsonObject jsonAddress) {
        if (jsonAddress == null) {
            return null;
        }

        // A field that fails to convert, such as a lat that is not a number, sends the whole
        // result to the catch and returns null. Missing fields instead default to empty strings or
        // 0.
        try {
            JsonObject addressObject = jsonAddress.getAsJsonObject("address");
            if (addressObject == null) {
                return null;
            }

            JsonElement kindElement = addressObject.get("kind");
            String addressKindString = kindElement != null ? kindElement.getAsString() : "";

            JsonElement cityElement = addressObject.get("city");
            String city = cityElement != null ? cityElement.getAsString() : "";

            JsonElement streetElement = addressObject.get("street");
            String street = streetElement != null ? streetElement.getAsString() : "";

            JsonElement houseElement = addressObject.get("house");
            String house = houseElement != null ? houseElement.getAsString() : "";

            JsonElement pointElement = addressObject.get("point");
            String point = pointElement != null ? pointElement.getAsString() : "";

            JsonElement latElement = addressObject.get("lat");
            double lat = latElement != null ? latElement.getAsDouble() : 0;

            JsonElement lonElement = addressObject.get("lon");
            double lon = lonElement != null ? lonElement.getAsDouble() : 0;

            Address.AddressType addressType;
            switch (addressKindString) {
                case "street":
                    addressType = Address.AddressType.STREET;
                    break;
                case "house":
                    addressType = Address.AddressType.HOUSE;
                    break;
                case "point":
                    addressType = Address.AddressType.POINT;
                    break;
                default:
                    addressType = Address.AddressType.UNKNOWN;
                    break;
            }
            // A map point is built for every kind, including STREET and UNKNOWN, so an address
            // without lat and lon comes back at (0, 0).
            MapPoint mapPoint = new MapPoint(lat, lon);
            return new GeocodedAddressImpl(street, house, city, point,
                    mapPoint, addressType, AddressOrigin.GeocoderSource.TM_GEO_SERVICE);

        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }
}
