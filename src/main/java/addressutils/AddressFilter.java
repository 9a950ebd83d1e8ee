package addressutils;

import address.Address;
import history.HistoryAddress;

/**
 * Which addresses may be used for an order point. With filtering on (always for a departure)
 * only places with coordinates pass, and a bare street is not enough; while a point of an
 * existing order is edited only confirmed places pass.
 */
public class AddressFilter {

    /**
     * Not a bare street when filtering.
     */
    public static boolean isSuitable(Address address, boolean filter) {
        return !filter || address.getType() != Address.AddressType.STREET;
    }

    public static boolean isAllowed(Address address, boolean filter, boolean editing) {
        return (!filter || address.hasCoordinates()) && (!editing || address.isConfirmed());
    }

    /**
     * History and favourites are places the client used before, so only coordinates matter.
     */
    public static boolean isAllowed(HistoryAddress address, boolean filter, boolean editing) {
        return !filter || address.hasCoordinates();
    }

    /**
     * A point the client may not edit takes only a confirmed place.
     */
    public static boolean isAllowed(Address address, boolean editable) {
        return editable || address.isConfirmed();
    }

    /**
     * A place with coordinates, or any text while the point may still be edited freely.
     */
    public static boolean isValid(Address address, boolean editable, boolean editing) {
        return address.hasCoordinates() || (editable && !editing);
    }
}
