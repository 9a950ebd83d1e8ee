/*
 * Tracks a 60-second wait after a code request by storing the request time in AuthStorage and
 * measuring it against the current clock. It also declares the exception types that AuthRequests
 * throws for specific server codes.
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import storage.AuthStorage;

public class AuthCodeTimer {
    private static final int TIMER_DURATION_SECONDS = 60;

    /**
     * Whole seconds since the stored request, truncated by integer division; null when no request
     * time is stored.
     */
    public Long getElapsedSeconds() {
        Date requestSavedDate = AuthStorage.getCodeRequestDate();
        if (requestSavedDate == null) {
            return null;
        }

        return (new Date().getTime() - requestSavedDate.getTime()) / 1000;
    }

    public String getRemainingTimeText() {
        Long elapsedSeconds = getElapsedSeconds();

        if (elapsedSeconds == null) {
            return "";
        }

        // Example: 15 s elapsed leaves 45, giving 0 minutes and 45 seconds, shown as "00:45".
        long minutes = (TIMER_DURATION_SECONDS - elapsedSeconds) / 60;
        long seconds = (TIMER_DURATION_SECONDS - elapsedSeconds) % 60;

        return String.format(Locale.US,
                "%1$02d:%2$02d",
                minutes,
                seconds);
    }

    public boolean isTimerRunning() {
        Long elapsedSeconds = getElapsedSeconds();

        // A stored time in the future gives a negative elapsed value and counts as not running.
        return elapsedSeconds != null
                && elapsedSeconds >= 0
                && getElapsedSeconds() < TIMER_DURATION_SECONDS;
    }

    public void startTimer() {
        AuthStorage.setCodeRequestDate(new Date());
    }

    public Single<Boolean> observeIsRunning() {
        // Single.just evaluates the state now, at call time, not when a subscriber arrives.
        return Single.just(isTimerRunning());
    }

    public static class AuthCodeWrongException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AuthGenericException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AuthTokenInvalidException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AuthLimitExceededException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AuthBlockedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }

    public static class AuthRejectedException extends RuntimeException {
        static final long serialVersionUID = 1L;
    }
}
