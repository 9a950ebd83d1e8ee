package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import java.util.List;

import companies.TaxiCompany;

/**
 * The service group the app belongs to: its taxi companies.
 */
public class GarlaVexInfo {
    private List<TaxiCompany> companies;

    public List<TaxiCompany> getCompanies() {
        return companies;
    }
}
