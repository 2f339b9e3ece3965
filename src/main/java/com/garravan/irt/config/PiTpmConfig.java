/*
 * Wires the SOAP clients for the partner-management web services. A SAAJ message factory and a
 * JAXB marshaller bound to the DTO package are combined in one template factory with the injected
 * TLS strategy, HTTP client factory and SOAP-action flag. Each of the six client beans gets its
 * own new extractor and shares that template factory. Because this is a full @Configuration class,
 * Spring proxies it. Calls to webServiceMessageFactory(), marshaller() and
 * basicAuthWebServiceTemplateFactory() from other bean methods therefore return the single
 * container beans rather than new objects.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.integration.tpm.PiTpmAgreementPiTpmClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCertificateProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCodelistClient;
import com.garravan.irt.pro.integration.tpm.PiTpmFunctionalProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmPartnerClient;
import com.garravan.irt.pro.integration.tpm.PiTpmTemplateClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

@Slf4j
@Configuration
public class PiTpmConfig {

    private final TlsSocketStrategy tlsSocketStrategy;
    private final HttpClientsFactory httpClientsFactory;
    private final boolean removeSoapActionHeader;

    /**
     * The on-premise HTTP client factory is selected by its bean name through the qualifier. The
     * SOAP-action flag defaults to false, which leaves the header on requests.
     */
    public PiTpmConfig(
            TlsSocketStrategy tlsSocketStrategy,
            @Qualifier("httpClientsFactoryForOnPremiseIntegration")
            HttpClientsFactory httpClientsFactory,
            @Value("${irt.config.soap-client.remove-soap-action-header-from-requests-to-pi-system:false}") boolean removeSoapActionHeader
    ) {
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.httpClientsFactory = httpClientsFactory;
        this.removeSoapActionHeader = removeSoapActionHeader;
    }

    @Bean(name = "TpmMessageFactory")
    public WebServiceMessageFactory webServiceMessageFactory() {
        return new SaajSoapMessageFactory();
    }

    @Bean(name = "TpmMarshaller")
    public Jaxb2Marshaller marshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // Only the types bound through this package's JAXB context path can be marshalled or
        // unmarshalled by the TPM templates.
        marshaller.setContextPaths("com.garravan.irt.pro.integration.tpm.dto");
        return marshaller;
    }

    @Bean(name = "TpmWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory basicAuthWebServiceTemplateFactory() {
        // The constructor can throw checked exceptions. Wrapping them unchecked lets the bean
        // method keep a plain signature, and any failure here aborts context startup.
        try {
            return new BasicAuthWebServiceTemplateFactory(
                    webServiceMessageFactory(),
                    marshaller(),
                    tlsSocketStrategy,
                    httpClientsFactory,
                    removeSoapActionHeader
            );
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Bean
    public PiTpmAgreementPiTpmClient piTpmAgreementPiTpmClient() {
        // Each client receives a fresh SpringWebServiceExtractor. The template factory argument
        // resolves to the one shared bean through the configuration proxy.
        return new PiTpmAgreementPiTpmClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmCertificateProfileClient certificateProfileClient() {
        return new PiTpmCertificateProfileClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmCodelistClient codelistClient() {
        return new PiTpmCodelistClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmFunctionalProfileClient functionalProfileClient() {
        return new PiTpmFunctionalProfileClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmPartnerClient partnerClient() {
        return new PiTpmPartnerClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }

    @Bean
    public PiTpmTemplateClient templateClient() {
        return new PiTpmTemplateClient(new SpringWebServiceExtractor(), basicAuthWebServiceTemplateFactory());
    }
}
