package xi;

/**
 * Converts distances on the ground to degrees.
 */
public class GeoMath {

    private GeoMath() {
    }

    /**
     * Degrees of latitude spanning the metres north or south of the given latitude. A degree of
     * latitude is about 110574 m at the equator and 111694 m at the poles.
     */
    public static double metersToDegrees(int meters, double latitude) {
        double phi = Math.toRadians(latitude);
        double metersPerDegree = 111132.92 - 559.82 * Math.cos(2 * phi) + 1.175 * Math.cos(4 * phi);
        return meters / metersPerDegree;
    }
}
