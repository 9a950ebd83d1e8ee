/*
 * Cleans and reshapes phone numbers against the country sign and mask held by AuthProvider, where
 * each '#' in the mask marks one digit the user must enter. It counts missing digits, keeps only
 * phone characters, cuts input at the opening bracket, and keeps as many trailing digits as the
 * mask has markers.
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import android.text.TextUtils;

import auth.AuthProvider;

public class PhoneNumberFormatter {
    public static final CharSequence underscoreSeparator = "_";
    public static final CharSequence hashSymbol = "#";

    public String normalizePhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return phone;
        }

        AuthProvider authProvider = AuthProvider.getInstance();
        String phoneCountrySign = authProvider.getPhoneCountrySign(authProvider.getSelectedCountry());
        String phoneMask = authProvider.getPhoneMask();

        // Only a number that passes validatePhone and lacks the sign gets its first character
        // replaced by the sign; for example sign "+1" and "81234" give "+11234".
        if (phoneCountrySign != null && !phoneCountrySign.isEmpty()
                && phoneMask != null && !phoneMask.isEmpty()
                && !phone.startsWith(phoneCountrySign)
                && authProvider.validatePhone(phone) == 0) {
            phone = String.format("%1$s%2$s",
                    phoneCountrySign,
                    phone.substring(1));
        }
        return phone;
    }

    public int countMissingDigits(String phone, String phoneMask) {
        String digitMarker = hashSymbol.toString();
        if (phoneMask == null || phoneMask.isEmpty() || digitMarker.isEmpty()) {
            return 0;
        }

        // Example: mask "+7 (###) ###-##-##" keeps "7" and ten '#', so 11 digits are asked; the
        // entry "+7 (900) 12" has 6, so 5 are missing.
        String maskPattern = "[^0-9" + digitMarker + "]"; // оставляем цифры и маркеры цифр маски

        // находим количество цифр, на которое ожидает от нас маска
        int digitsAskedByMask = phoneMask.replaceAll(maskPattern, "").length();

        // находим количество введенных цифр
        int numberDigitsEntered = phone.replaceAll("[^0-9]", "").length();

        if (digitsAskedByMask > numberDigitsEntered) {
            return digitsAskedByMask - numberDigitsEntered;
        }

        return 0;
    }

    public String extractPhoneChars(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        return phoneNumber.replaceAll("[^0-9+]", "");
    }

    public String cutAfterOpenParen(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Everything from the first '(' onwards becomes a single '(': "+7 (900) 123" gives "+7
            // (".
            return phoneNumber.replaceAll("\\(.*", "\\(");
        } else {
            return "";
        }
    }

    public String lastDigits(String rawPhone) {
        String condenseRawPhone = rawPhone.replaceAll("[\\D]+", "");
        if (TextUtils.isEmpty(condenseRawPhone)) {
            return "";
        }

        String phoneMask = AuthProvider.getInstance().getPhoneMask();

        int digitMarkersCount = countHashes(phoneMask);
        int phoneLength = condenseRawPhone.length();
        // With mask "(###) ###" only the last 6 digits stay; an empty mask gives 0 markers and so
        // an empty result.
        if (phoneLength > digitMarkersCount) {
            condenseRawPhone = condenseRawPhone.substring(phoneLength - digitMarkersCount);
        }

        return condenseRawPhone;
    }

    private int countHashes(String phoneMask) {
        if (TextUtils.isEmpty(phoneMask)) {
            return 0;
        }

        return phoneMask.length() - phoneMask.replace(PhoneNumberFormatter.hashSymbol, "").length();
    }
}
