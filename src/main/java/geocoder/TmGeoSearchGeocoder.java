/*
 * Runs an address search through the geoservice client and turns the JSON reply into Address
 * objects. searchAddresses passes every argument unchanged to fetchAddressesJson, which calls the
 * client's reverseGeocode and yields the body or null. parseAddresses then maps each entry of the
 * "addresses" array to a GeocodedAddressImpl tagged with the TAXI_MASTER source. A missing or
 * empty reply gives an empty list, never null.
 */
package geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import address.Address;
import geo.GeocodedAddressImpl;
import geo.MapPoint;

import java.util.ArrayList;

import logging.ErrorLogger;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoserviceClient;

import origin.AddressOrigin;

public class TmGeoSearchGeocoder {
    private static JsonObject fetchAddressesJson(String term, String city, String street,
                                                 boolean searchCity, boolean searchStreet,
                                                 boolean searchHouse, boolean searchPoint,
                                                 int limit, double viewX, double viewY,
                                                 double radius, boolean ignoreRadius, String language) {
        GeoserviceClient client = GeoserviceClient.getInstance();
        Response<JsonObject> response = client.reverseGeocode(term, city, street,
                searchCity, searchStreet, searchHouse,
                searchPoint, limit, viewX, viewY, radius, ignoreRadius, language);

        // A null response or null body is logged and reported as null, which parseAddresses turns
        // into an empty list.
        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(TmGeoSearchGeocoder.class,
                    "geocoder_api",
                    "response или response.body = null"
            );
            return null;
        }

        return response.body();
    }

    private static ArrayList<Address> parseAddresses(JsonObject jsonAddresses) {
        ArrayList<Address> addresses = new ArrayList<>();

        if (jsonAddresses == null) {
            return addresses;
        }

        // One catch wraps the whole loop. If any entry throws, for example one without "kind"
        // where get returns null and getAsString fails, the loop stops and the entries parsed
        // before it are still returned.
        try {
            // getAsJsonArray throws if "addresses" is present but not an array. That lands in the
            // catch below and gives an empty list.
            JsonArray addressesArray = jsonAddresses.getAsJsonArray("addresses");
            if (addressesArray == null) {
                return addresses;
            }

            for (JsonElement element : addressesArray) {
                JsonObject addressJson = element.getAsJsonObject();

                String addressKindString = addressJson.get("kind").getAsString();
                Address.AddressType addressType;

                // Kinds other than street, house and point become UNKNOWN. Such entries keep empty
                // strings and a null map point, because their fields are only read for the three
                // known kinds.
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

                JsonElement cityElement = addressJson.get("city");

                JsonElement streetElement = addressJson.get("street");

                JsonElement houseElement = addressJson.get("house");

                JsonElement pointElement = addressJson.get("point");

                JsonElement latElement = addressJson.get("lat");

                JsonElement lonElement = addressJson.get("lon");

                MapPoint mapPoint = null;
                String city = "";
                String street = "";
                String house = "";
                String point = "";
                if (addressKindString.equals("point") || addressKindString.equals("street") || addressKindString.equals("house")) {
                    city = cityElement != null ? cityElement.getAsString() : "";
                    street = streetElement != null ? streetElement.getAsString() : "";
                    house = houseElement != null ? houseElement.getAsString() : "";
                    point = pointElement != null ? pointElement.getAsString() : "";
                    // A missing lat or lon defaults to 0. A value that cannot be read as a number
                    // is logged and also becomes 0, so one bad coordinate does not drop the entry:
                    // lat "abc" with lon 37.6 yields MapPoint(0, 37.6).
                    double lat;
                    try {
                        lat = latElement != null ? latElement.getAsDouble() : 0;
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                        lat = 0;
                    }
                    double lon;
                    try {
                        lon = lonElement != null ? lonElement.getAsDouble() : 0;
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                        lon = 0;
                    }
                    mapPoint = new MapPoint(lat, lon);
                }
                if (addressKindString.equals("point")) {
                    if (pointElement != null) {
                        point = pointElement.getAsString();
                    }
                }
                // Street results never carry coordinates. The entry
                // {"kind":"street","street":"Main","lat":55.7,"lon":37.6} ends as STREET with
                // street "Main", an empty city, house and point, and a null map point.
                if (addressType == Address.AddressType.STREET) {
                    mapPoint = null;
                }
                GeocodedAddressImpl address = new GeocodedAddressImpl(street, house, city, point,
                        mapPoint, addressType, AddressOrigin.GeocoderSource.TAXI_MASTER);
                addresses.add(address);
            }
            return addresses;
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
        return addresses;
    }

    public static ArrayList<Address> searchAddresses(String term, String city, String street,
                                              boolean searchCity, boolean searchStreet,
                                              boolean searchHouse, boolean searchPoint,
                                              int limit, double viewX, double viewY,
                                              double radius, boolean ignoreRadius, String language) {
        JsonObject jsonAddress = fetchAddressesJson(term, city, street,
                searchCity, searchStreet,
                searchHouse, searchPoint,
                limit, viewX, viewY, radius,
                ignoreRadius, language);
        return parseAddresses(jsonAddress);
    }
}
