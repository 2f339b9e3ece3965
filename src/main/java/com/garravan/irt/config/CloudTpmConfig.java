/*
 * Creates twelve client beans, one per client class, each built from the same HttpClientsFactory
 * bean named httpClientsFactoryForCloudIntegration. Spring resolves that factory once and passes
 * the same singleton to every method, so all these clients depend on that one bean. If no bean of
 * that name exists, none of them can be created and context startup fails.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.BusinessDocumentsClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.OrphanedInterchangesClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CloudTpmConfig {

    @Bean
    public CompanyProfileClient companyProfileClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CompanyProfileClient(httpClientsFactory);
    }

    @Bean
    public TradingPartnerClient tradingPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new TradingPartnerClient(httpClientsFactory);
    }

    @Bean
    public CommunicationPartnerPartnerClient communicationPartnerPartnerClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CommunicationPartnerPartnerClient(httpClientsFactory);
    }

    /**
     * None of these clients depends on another, so Spring is free to create them in any order.
     */
    @Bean
    public AgreementClient agreementClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementClient(httpClientsFactory);
    }

    @Bean
    public AgreementTemplateClient agreementTemplateClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new AgreementTemplateClient(httpClientsFactory);
    }

    /**
     * MigClient and MagClient follow the same pattern: no setup beyond the constructor, and one
     * singleton per type that other beans receive by type.
     */
    @Bean
    public MigClient migClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new MigClient(httpClientsFactory);
    }

    @Bean
    public MagClient magClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new MagClient(httpClientsFactory);
    }

    @Bean
    public B2BScenarioClient b2BScenarioClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new B2BScenarioClient(httpClientsFactory);
    }

    @Bean
    public BusinessDocumentsClient businessDocumentsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new BusinessDocumentsClient(httpClientsFactory);
    }

    @Bean
    public OrphanedInterchangesClient orphanedInterchangesClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new OrphanedInterchangesClient(httpClientsFactory);
    }

    @Bean
    public CrossActionsClient crossActionsClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new CrossActionsClient(httpClientsFactory);
    }

    @Bean
    public TpmInfrastructureClient tpmInfrastructureClient(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        return new TpmInfrastructureClient(httpClientsFactory);
    }
}
