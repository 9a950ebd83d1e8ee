package lookup;

/**
 * Looking up the address at a point; names the step in error reports.
 */
public class AddressLookup {
}
