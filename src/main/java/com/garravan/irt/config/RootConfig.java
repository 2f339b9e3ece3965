/*
 * Declares application-wide beans and turns on Spring's @Async support. It provides a
 * web-application id supplier backed by stored licenses, active under two profiles. It also
 * provides two HTTP client factories, one for on-premise integration and one for cloud
 * integration. Both factories read the same proxy flag, timeout and key properties. Only the
 * on-premise factory also takes a connector location id. Consumers choose between the two
 * factories by bean name; for example, PiTpmConfig asks for the on-premise one by qualifier.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.service.LicensePersistenceService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@Configuration
@Slf4j
public class RootConfig {

    /**
     * Defined under the production and development profiles; other profiles have no bean by this
     * name unless they define one. The license is looked up on every call, so the returned id
     * follows the stored license.
     */
    @Bean("webApplicationIdSupplier")
    @Profile({"production", "development"})
    public WebApplicationIdSupplier productionWebAppIdSupplier(LicensePersistenceService licensePersistenceService) {
        return (organizationId, batchMode) -> licensePersistenceService.getProductLicense(organizationId, batchMode).getWebApplicationId();
    }

    /**
     * The proxy flag defaults to true and each timeout defaults to 300000. The location id and the
     * key default to empty strings when unset.
     */
    @Bean("httpClientsFactoryForOnPremiseIntegration")
    public HttpClientsFactory httpClientsFactoryForOnPremiseIntegration(
            @Value("${irt.use-proxy-for-connections:true}") boolean useProxyForConnections,
            @Value("${irt.config.http-client.connection-request-timeout:300000}") int connectionRequestTimeout,
            @Value("${irt.config.http-client.connect-timeout:300000}") int connectTimeout,
            @Value("${irt.config.http-client.socket-timeout:300000}") int socketTimeout,
            @Value("${irt.cloud-connector.locationId:}") String locationId,
            @Value("${irt.config.sap-air-key:}") String sapAirKey
    ) {
        // Logs only whether the key is present, never its value. With the empty default the log
        // shows false.
        log.info("irt.config.sap-air-key is set: {}", sapAirKey != null && !sapAirKey.isEmpty());
        return HttpClientsFactory.getForOnPremiseIntegration(
                useProxyForConnections,
                connectionRequestTimeout,
                connectTimeout,
                socketTimeout,
                locationId,
                sapAirKey
        );
    }

    /**
     * Takes the same properties as the on-premise factory except the connector location id, which
     * this factory method does not accept.
     */
    @Bean("httpClientsFactoryForCloudIntegration")
    public HttpClientsFactory httpClientsFactoryForCloudIntegration(
            @Value("${irt.use-proxy-for-connections:true}") boolean useProxyForConnections,
            @Value("${irt.config.http-client.connection-request-timeout:300000}") int connectionRequestTimeout,
            @Value("${irt.config.http-client.connect-timeout:300000}") int connectTimeout,
            @Value("${irt.config.http-client.socket-timeout:300000}") int socketTimeout,
            @Value("${irt.config.sap-air-key:}") String sapAirKey
    ) {
        // Same presence-only check as the on-premise factory, so the key value itself is never
        // written to the log.
        log.info("irt.config.sap-air-key is set: {}", sapAirKey != null && !sapAirKey.isEmpty());
        return HttpClientsFactory.getForCloudIntegration(
                useProxyForConnections,
                connectionRequestTimeout,
                connectTimeout,
                socketTimeout,
                sapAirKey
        );
    }
}
