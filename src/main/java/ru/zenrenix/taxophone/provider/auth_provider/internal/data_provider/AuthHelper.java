package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

public class AuthHelper {

    private AuthHelper() {
    }

    /**
     * Whether the user has finished entering the SMS code: it is present and all digits.
     */
    public static boolean isWorkDone(String authCode) {
        return authCode != null && authCode.matches("\\d+");
    }
}
