package errors;

import java.io.IOException;

/**
 * The taxi server answered with a code the client cannot recover from by retrying. It is an
 * IOException, so handlers of network failures catch it too.
 */
public class ApiErrorException extends IOException {

    /**
     * 109: the auth token is invalid, 159: the client is blocked, 160: the client is rejected.
     */
    public static boolean isFatalCode(int code) {
        return code == 109 || code == 159 || code == 160;
    }
}
