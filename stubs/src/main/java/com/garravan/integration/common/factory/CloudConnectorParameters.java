// Stands in for the maker's client library (com.garravan.integration): SAP BTP services bound to the application.
package com.garravan.integration.common.factory;

import com.garravan.integration.common.enums.TypeOfService;

import java.util.EnumMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class CloudConnectorParameters {

    private CloudConnectorParameters() {
    }

    /**
     * Which BTP services are bound (entries of the VCAP_SERVICES environment variable); null when the
     * variable is not set.
     */
    public static EnumMap<TypeOfService, Boolean> checkServicesExistence() {
        String vcapServices = System.getenv("VCAP_SERVICES");
        if (StringUtils.isBlank(vcapServices)) {
            return null;
        }
        JSONObject services = new JSONObject(vcapServices);
        EnumMap<TypeOfService, Boolean> presence = new EnumMap<>(TypeOfService.class);
        for (TypeOfService typeOfService : TypeOfService.values()) {
            presence.put(typeOfService, services.has(typeOfService.getServiceName()));
        }
        return presence;
    }
}
