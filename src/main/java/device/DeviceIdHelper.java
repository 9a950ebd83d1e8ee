package device;

import android.content.Context;
import android.provider.Settings;

/**
 * The id of this device itself, as Android gives it to the app.
 */
public class DeviceIdHelper {

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
