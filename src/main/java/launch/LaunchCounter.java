package launch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts app starts across launches until a limit, then starts over.
 */
public class LaunchCounter {

    private static final String FILE_NAME = "launch_counter";
    private static final String KEY_COUNT = "launch_count";
    private static final int LIMIT = 10;

    private static LaunchCounter instance;

    private SharedPreferences preferences;

    public static LaunchCounter getInstance() {
        if (instance == null) {
            instance = new LaunchCounter();
        }
        return instance;
    }

    /**
     * Counts this launch and tells whether the count has reached the limit.
     */
    public boolean isLimitReached(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        int count = preferences.getInt(KEY_COUNT, 0) + 1;
        preferences.edit().putInt(KEY_COUNT, count).apply();
        return count >= LIMIT;
    }

    /**
     * Starts the count over; does nothing before the first isLimitReached.
     */
    public void reset() {
        if (preferences != null) {
            preferences.edit().putInt(KEY_COUNT, 0).apply();
        }
    }
}
