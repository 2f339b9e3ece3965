// Stands in for the SAP system: the API packages that a user of the SAP API Business Hub marked as favorites, in memory.
package com.garravan.integration.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The favorite API packages of one API hub user: technical name, display name and description of each.
 */
public class ApiHubState {

    private final List<Map<String, String>> favoritePackages = new ArrayList<>();

    public static ApiHubState of(String systemKey) {
        return SystemStandIns.state(systemKey, ApiHubState.class, ApiHubState::new);
    }

    public synchronized void addFavoritePackage(String technicalName, String displayName, String description) {
        favoritePackages.add(Map.of("TechnicalName", technicalName, "DisplayName", displayName, "Description", description));
    }

    public synchronized List<Map<String, String>> getFavoritePackages() {
        return new ArrayList<>(favoritePackages);
    }
}
