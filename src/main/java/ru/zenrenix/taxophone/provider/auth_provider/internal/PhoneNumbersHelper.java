package ru.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The company's phone mask marks a digit with '#'; the mask parser wants '_' there.
 */
public class PhoneNumbersHelper {

    public static final char PHONE_MASK_SLOT_TARGET = '#';
    public static final char PHONE_MASK_SLOT_REPLACEMENT = '_';

    private PhoneNumbersHelper() {
    }
}
