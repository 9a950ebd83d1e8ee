/*
 * Static filtering of taxi companies by the city they serve; the private constructor means it is
 * used only through filterByCity.
 */
package groupdata;

import java.util.ArrayList;
import java.util.List;

import cities.City;

import companies.TaxiCompany;

public class GroupFilter {

    private GroupFilter() {
    }

    /**
     * The companies that serve the city, in the given order.
     */
    public static List<TaxiCompany> filterByCity(City city, List<TaxiCompany> companies) {
        List<TaxiCompany> result = new ArrayList<>();
        for (TaxiCompany company : companies) {
            // A company whose city list is null is skipped; contains relies on City's equals.
            if (company.getCities() != null && company.getCities().contains(city)) {
                result.add(company);
            }
        }
        return result;
    }
}
