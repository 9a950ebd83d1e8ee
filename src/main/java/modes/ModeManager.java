package modes;

import branding.CustomizationManager;

/**
 * The company's display mode. In simple mode crew cards show no rating, seats or favourite mark.
 */
public class ModeManager {

    private static ModeManager instance;

    public static ModeManager getInstance() {
        if (instance == null) {
            instance = new ModeManager();
        }
        return instance;
    }

    public boolean isSimpleMode() {
        return CustomizationManager.getInstance().getBoolean("simple_mode");
    }
}
