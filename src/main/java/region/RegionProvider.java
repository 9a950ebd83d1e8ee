package region;

import app.garlavex.GarlaVexManager;

import cities.City;

/**
 * The region the rider works in is the city selected in the company list.
 */
public class RegionProvider {

    private static RegionProvider instance;

    public static RegionProvider getInstance() {
        if (instance == null) {
            instance = new RegionProvider();
        }
        return instance;
    }

    public City getCurrentRegion() {
        return GarlaVexManager.getInstance().getSelectedItem();
    }
}
