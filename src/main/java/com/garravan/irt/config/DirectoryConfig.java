/*
 * Wires the Spring beans that call the integration directory and related services of an on-premise
 * integration system. One SAAJ message factory and one marshaller feed a shared basic-auth SOAP
 * template factory. Each client from the directory package except IntegrationFlowClient receives
 * that template factory together with fresh SpringWebServiceExtractor instances. The HTTP-based
 * clients instead get the qualified HttpClientsFactory and the shared TLS strategy directly.
 * Because the class is a proxied @Configuration, in-class calls to other @Bean methods return the
 * container's singletons, so all clients share one template factory and one TLS strategy. Where a
 * constructor is wrapped in try, any exception is rethrown unchecked, which aborts context
 * startup.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.IntegrationFlowClient;
import com.garravan.integration.directory.InterfaceDeterminationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.ReceiverDeterminationClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.impl.BusinessComponentClientImpl;
import com.garravan.integration.directory.impl.BusinessSystemClientImpl;
import com.garravan.integration.directory.impl.ChangeListClientImpl;
import com.garravan.integration.directory.impl.CommunicationChannelClientImpl;
import com.garravan.integration.directory.impl.CommunicationPartyClientImpl;
import com.garravan.integration.directory.impl.ConfigurationScenarioClientImpl;
import com.garravan.integration.directory.impl.IntegratedConfiguration750ClientImpl;
import com.garravan.integration.directory.impl.IntegratedConfigurationClientImpl;
import com.garravan.integration.directory.impl.IntegrationFlowClientImpl;
import com.garravan.integration.directory.impl.InterfaceDeterminationClientImpl;
import com.garravan.integration.directory.impl.ReceiverAgreementClientImpl;
import com.garravan.integration.directory.impl.ReceiverDeterminationClientImpl;
import com.garravan.integration.directory.impl.SenderAgreementClientImpl;
import com.garravan.irt.pro.WsdlClient;
import com.garravan.irt.pro.channeladminservlet.ChannelAdminServletClient;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.IntegrationDirectoryWsMarshaller;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

@Configuration
@Slf4j
public class DirectoryConfig {

    /**
     * Limit handed to ProSimpleQueryClient as its third constructor argument, defaulting to 1024
     * when the property is not set; how it is applied is decided inside that client.
     */
    private final Integer maxSimpleQueryResponseSizeForDomParsing;
    /**
     * The qualifier pins which HttpClientsFactory bean is injected. It is passed unchanged to the
     * template factory and to each client below that makes its own HTTP calls.
     */
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Defaults to false and is only forwarded to the template factory. IntegrationConfig reads the
     * same property with the same default, so both sets of template factories follow one setting.
     */
    private final boolean removeSoapActionHeader;

    public DirectoryConfig(
        @Value("${irt.synchronization.max-simplequery-response-size-for-dom-parsing:1024}") Integer maxSimpleQueryResponseSizeForDomParsing,
        @Value("${irt.config.soap-client.remove-soap-action-header-from-requests-to-pi-system:false}") boolean removeSoapActionHeader,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.maxSimpleQueryResponseSizeForDomParsing = maxSimpleQueryResponseSizeForDomParsing;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    /**
     * SAAJ-based SOAP message factory. The explicit name separates it from the
     * IRTProdMessageFactory bean of the same type that IntegrationConfig declares; here it is used
     * only by the template factory below.
     */
    @Bean(name = "IntegrationDirectoryMessageFactory")
    public WebServiceMessageFactory webServiceMessageFactory() {
        return new SaajSoapMessageFactory();
    }

    /**
     * Registered under the name that IntegrationConfig's template beans ask for by qualifier when
     * they unmarshal the bundled channel and configuration XML.
     */
    @Bean(name = "IntegrationDirectoryMarshaller")
    public IntegrationDirectoryWsMarshaller marshaller() {
        return new IntegrationDirectoryWsMarshaller();
    }

    /**
     * Combines the message factory, marshaller, TLS strategy, HTTP factory and SOAP-action flag
     * into the factory that builds basic-auth SOAP templates. Any constructor exception is logged
     * and rethrown as a RuntimeException, so startup fails instead of leaving the clients without
     * a template factory.
     */
    @Bean(name = "IntegrationDirectoryWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory basicAuthWebServiceTemplateFactory() {
        try {
            return new BasicAuthWebServiceTemplateFactory(
                this.webServiceMessageFactory(),
                this.marshaller(),
                tlsSocketStrategy(),
                httpClientsFactory,
                removeSoapActionHeader
            );
        } catch (Exception ex) {
            log.error("Error occurred while creating IntegrationDirectoryWSTemplateFactory bean.", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Classic TLS strategy from HttpClient 5 with builder defaults and no custom trust or key
     * material. It is shared by the clients here and injected by type into the IntegrationConfig
     * template factory methods.
     */
    @Bean
    public TlsSocketStrategy tlsSocketStrategy() {
        return ClientTlsStrategyBuilder.create()
            .buildClassic();
    }

    /**
     * Each SpringWebServiceExtractor argument is a separate new object, so no two constructor
     * slots share an extractor. The template factory call goes through the configuration proxy and
     * returns the shared singleton.
     */
    @Bean
    public ChangeListClient changeListClient() {
        return new ChangeListClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * Besides the SOAP extractors and the template factory, this client receives the TLS strategy
     * and HTTP factory directly. Any exception from its constructor is logged and wrapped in a
     * RuntimeException.
     */
    @Bean
    public CommunicationChannelClient communicationChannelClient() {
        try {
            return new CommunicationChannelClientImpl(new SpringWebServiceExtractor(), new SpringWebServiceExtractor(),
                new SpringWebServiceExtractor(),
                new SpringWebServiceExtractor(),
                basicAuthWebServiceTemplateFactory(),
                tlsSocketStrategy(),
                httpClientsFactory
            );
        } catch (Exception ex) {
            log.error("Error occurred while creating CommunicationChannelClient bean.", ex);
            throw  new RuntimeException(ex);
        }
    }

    /**
     * Takes four fresh extractors plus the shared template factory. There is no try block, so a
     * constructor exception propagates unchanged.
     */
    @Bean
    public IntegratedConfigurationClient integratedConfigurationClient() {
        return new IntegratedConfigurationClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * The 750 variant takes three extractors and, unlike the plain integrated configuration
     * client, also the TLS strategy and HTTP factory.
     */
    @Bean
    public IntegratedConfiguration750Client integratedConfiguration750Client() {
        return new IntegratedConfiguration750ClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory(),
            tlsSocketStrategy(),
            httpClientsFactory
        );
    }

    /**
     * Takes three extractors and the template factory. The interface determination bean below is
     * built with the same shape.
     */
    @Bean
    public ReceiverDeterminationClient receiverDeterminationClient() {
        return new ReceiverDeterminationClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public InterfaceDeterminationClient interfaceDeterminationClient() {
        return new InterfaceDeterminationClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * This bean and the five that follow (system, party, sender and receiver agreement, scenario)
     * share one shape: four fresh extractors and the shared template factory, with no exception
     * wrapping.
     */
    @Bean
    public BusinessComponentClient businessComponentClient() {
        return new BusinessComponentClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public BusinessSystemClient businessSystemClient() {
        return new BusinessSystemClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public CommunicationPartyClient communicationPartyClient() {
        return new CommunicationPartyClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public SenderAgreementClient senderAgreementClient() {
        return new SenderAgreementClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public ReceiverAgreementClient receiverAgreementClient() {
        return new ReceiverAgreementClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    @Bean
    public ConfigurationScenarioClient configurationScenarioClient() {
        return new ConfigurationScenarioClientImpl(
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            new SpringWebServiceExtractor(),
            basicAuthWebServiceTemplateFactory()
        );
    }

    /**
     * Built only from the TLS strategy and HTTP factory, without the SOAP template factory.
     * Failures are wrapped with a message but, unlike the SOAP client beans above, not logged
     * first.
     */
    @Bean
    public IntegrationFlowClient integrationFlowClient() {
        try {
            return new IntegrationFlowClientImpl(tlsSocketStrategy(), httpClientsFactory);
        } catch (Exception ex) {
            throw new RuntimeException("Error occurred while creating integration flow client", ex);
        }
    }

    /**
     * The third argument carries the configured DOM parsing size limit. Any construction exception
     * is wrapped in a RuntimeException.
     */
    @Bean
    public ProSimpleQueryClient proSimpleQueryClient() {
        try {
            return new ProSimpleQueryClient(
                httpClientsFactory,
                tlsSocketStrategy(),
                maxSimpleQueryResponseSizeForDomParsing
            );
        } catch (Exception ex) {
            throw new RuntimeException("Error occurred while creating integration directory client", ex);
        }
    }

    /**
     * Needs only the HTTP factory and TLS strategy. It has no try block, so constructor exceptions
     * propagate as they are.
     */
    @Bean
    public WsdlClient wsdlClient() {
        return new WsdlClient(httpClientsFactory, tlsSocketStrategy());
    }

    /**
     * The bean name comes from the method name, messageOverviewQueryClient, not from the
     * MessageStatisticsQueryClient type name, so injection by name must use that method name.
     */
    @Bean
    public MessageStatisticsQueryClient messageOverviewQueryClient() {
        try {
            return new MessageStatisticsQueryClient(httpClientsFactory, tlsSocketStrategy());
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while creating message overview query client", e);
        }
    }

    /**
     * Plain HTTP client built from the shared factory and TLS strategy, without exception
     * wrapping.
     */
    @Bean
    public ChannelAdminServletClient channelAdminServletClient() {
        return new ChannelAdminServletClient(
            httpClientsFactory,
            tlsSocketStrategy()
        );
    }
}
