package settings;

/**
 * The radius, in kilometres, within which a point counts as near the driver. Zero or less turns
 * the check off, which is the default.
 */
public class DistanceSettings {
    private static final double RADIUS_KM = 0.0;

    public static double getRadiusKm() {
        return RADIUS_KM;
    }
}
