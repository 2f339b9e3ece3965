package com.garravan.irt.config;

import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.service.LicensePersistenceService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * The development counterpart of RootConfig's production web application id supplier: the id of
 * the organization's stored licence as well (no licence, no id).
 */
@Configuration
public class DevelopmentWebApplicationIdConfig {

    @Bean("webApplicationIdSupplier")
    @Profile("development")
    public WebApplicationIdSupplier developmentWebAppIdSupplier(LicensePersistenceService licensePersistenceService) {
        return (organizationId, batchMode) -> licensePersistenceService.getProductLicense(organizationId, batchMode).getWebApplicationId();
    }
}
