package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * Placeholder entries appended to the client list. Their ids are the ones the list checks for:
 * -100 adds a family account, -200 links an unassigned one.
 */
public class AdditionalClientItems {

    private static final ClientInfo FAMILY_ITEM = new ClientInfo(-100);
    private static final ClientInfo UNASSIGNED_ITEM = new ClientInfo(-200);

    public static ClientInfo getFamilyItem() {
        return FAMILY_ITEM;
    }

    public static ClientInfo getUnassignedItem() {
        return UNASSIGNED_ITEM;
    }
}
