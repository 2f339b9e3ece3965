/*
 * Registers sixteen client objects as Spring beans. Each is built with its no-argument constructor
 * and nothing else, so this class holds no state and reads no properties. Because the class is a
 * @Configuration, Spring proxies these methods: a call from one bean method to another returns the
 * container's single instance, not a new object. Other beans receive the clients by type, and each
 * method name becomes its bean's name.
 */
package com.garravan.irt.config;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.cpi.client.ConfigurationsClient;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.EventMeshClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Exposes one singleton per Cloud Integration (and API Management) client type; each client
 * reaches the system its request context names.
 */
@Configuration
public class CloudIntegrationConfig {

    /**
     * Built with no arguments; nothing from this configuration is handed to the client.
     */
    @Bean
    public IntegrationPackageClient integrationPackageClient() {
        return new IntegrationPackageClient();
    }

    @Bean
    public CpiIntegrationFlowClient cpiIntegrationFlowClient() {
        return new CpiIntegrationFlowClient();
    }

    @Bean
    public CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient() {
        return new CpiIntegrationFlowExternalConfigurationsClient();
    }

    @Bean
    public CpiValueMappingClient cpiValueMappingClient() {
        return new CpiValueMappingClient();
    }

    @Bean
    public CpiScriptCollectionClient cpiScriptCollectionClient() {
        return new CpiScriptCollectionClient();
    }

    @Bean
    public CpiMessageMappingClient cpiMessageMappingClient() {
        return new CpiMessageMappingClient();
    }

    @Bean
    public CpiFunctionLibrariesClient cpiFunctionLibrariesClient() {
        return new CpiFunctionLibrariesClient();
    }

    @Bean
    public CpiRuntimeArtifactClient cpiRuntimeArtifactClient() {
        return new CpiRuntimeArtifactClient();
    }

    @Bean
    public IntegrationContentClient integrationContentClient() {
        return new IntegrationContentClient();
    }

    /**
     * This is a different type from integrationContentClient above, so both can be injected side
     * by side without a qualifier.
     */
    @Bean
    public IntegrationContentWebApiClient integrationContentWebApiClient() {
        return new IntegrationContentWebApiClient();
    }

    @Bean
    public MessageProcessingLogClient messageProcessingLogClient() {
        return new MessageProcessingLogClient();
    }

    @Bean
    public ConfigurationsClient configurationsClient() {
        return new ConfigurationsClient();
    }

    @Bean
    public EventMeshClient eventMeshClient() {
        return new EventMeshClient();
    }

    /**
     * The only bean here taken from the apimgmt client package; the others come from the cpi and
     * common packages.
     */
    @Bean
    public KeyMapEntriesClient keyMapEntriesClient() {
        return new KeyMapEntriesClient();
    }

    /**
     * Comes from the common client package, not cpi, but is wired the same way as the other
     * clients.
     */
    @Bean
    public HttpMessageSender httpMessageSender() {
        return new HttpMessageSender();
    }

    /**
     * As with every bean here, one instance is shared by every class that injects
     * PartnerDirectoryClient.
     */
    @Bean
    public PartnerDirectoryClient partnerDirectoryClient() {
        return new PartnerDirectoryClient();
    }
}
