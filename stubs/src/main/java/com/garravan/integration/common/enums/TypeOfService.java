// Stands in for the maker's client library (com.garravan.integration): SAP BTP services bound to the application.
package com.garravan.integration.common.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum TypeOfService {
    CONNECTIVITY("connectivity", "Connectivity service"),
    DESTINATION("destination", "Destination service"),
    XSUAA("xsuaa", "Authorization and trust management service");

    /**
     * Name of the service's entry in VCAP_SERVICES.
     */
    private final String serviceName;
    private final String title;
}
