/*
 * A lazily created singleton that forwards the selected company and the first selected city to
 * GarlaVexManager's singleton, keeping no state of its own.
 */
package groups;

import app.garlavex.GarlaVexManager;

import cities.City;
import companies.TaxiCompany;

/**
 * The menu's view of the company (group) selection kept by GarlaVexManager.
 */
public class GroupManager {

    private static GroupManager instance;

    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    public TaxiCompany getSelectedGroup() {
        return GarlaVexManager.getInstance().getSelectedGroup();
    }

    /**
     * Nothing is cached here, so each call gives GarlaVexManager's current answer.
     */
    public City findFirstSelectedItem() {
        return GarlaVexManager.getInstance().findFirstSelectedItem();
    }
}
