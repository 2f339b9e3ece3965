/*
 * Builds the SOAP plumbing for several integration runtime services and loads prototype directory
 * objects from bundled XML. Each service gets its own JAXB marshaller bound to its generated
 * packages and a matching basic-auth template factory. All of these factories share one SAAJ
 * message factory, the injected TLS strategy, the qualified HTTP factory and the SOAP-action flag.
 * Each client bean then takes the template factory for its own service. The template beans
 * unmarshal classpath read-outs with the IntegrationDirectoryMarshaller bean and return the first
 * entry. This gives other beans starting objects for an integrated configuration, a business
 * component and communication channels.
 */
package com.garravan.irt.config;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessComponentReadOut;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelReadOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReadOut;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.bpm.BpmClient;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.supporttool.AlertRetrieveClient;
import com.garravan.irt.pro.integration.transferring.IrtTransferringOldServiceClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

@Configuration
@Slf4j
public class IntegrationConfig {

    /**
     * Classpath XML read-outs used as templates. Each one is opened by its template bean only
     * once, at bean creation, and the stream is passed to the unmarshaller.
     */
    @Value("classpath:xi-channel-config/ico.xml")
    private Resource xiICOXml;
    @Value("classpath:xi-channel-config/component.xml")
    private Resource xiComponentXml;
    @Value("classpath:xi-channel-config/sender-channel.xml")
    private Resource xiSenderChannelXml;
    @Value("classpath:xi-channel-config/receiver-channel.xml")
    private Resource xiReceiverChannelXml;
    @Value("classpath:garravan-be-channel-config/receiver-channel.xml")
    private Resource beReceiverChannelXml;

    @Value("${irt.config.soap-client.remove-soap-action-header-from-requests-to-pi-system:false}")
    private boolean removeSoapActionHeader;

    /**
     * Selected by the same qualifier as in DirectoryConfig, so both classes build their templates
     * on one HttpClientsFactory bean.
     */
    private final HttpClientsFactory httpClientsFactory;

    public IntegrationConfig(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory
    ) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Shared by all six template factories below. Through the configuration proxy, each
     * this.webServiceMessageFactory() call returns this single instance rather than a new one.
     */
    @Bean(name = "IRTProdMessageFactory")
    public WebServiceMessageFactory webServiceMessageFactory() {
        return new SaajSoapMessageFactory();
    }

    /**
     * Binds JAXB to the recording WS package. The IRTProdWSTemplateFactory built from it serves
     * both RecordingClient and StoredMessageClient.
     */
    @Bean(name = "IRTProdMarshaller")
    public Jaxb2Marshaller irtProdMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.recording.ws");
        return marshaller;
    }

    /**
     * JAXB context for the directory utils WS package, used only by the
     * IRTProdDirectoryUtilsWSTemplateFactory.
     */
    @Bean(name = "IRTProdDirectoryUtilsMarshaller")
    public Jaxb2Marshaller irtProdDirectoryUtilsMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.directoryutils.ws");
        return marshaller;
    }

    /**
     * JAXB context for the transferring WS package, feeding the
     * IrtTransferringOldServiceTemplateFactory.
     */
    @Bean(name = "IrtTransferringOldServiceMarshaller")
    public Jaxb2Marshaller irtTransferringOldService() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.transferring.ws");
        return marshaller;
    }

    /**
     * JAXB context for the alerting package, feeding the AlertRetrieveTemplateFactory.
     */
    @Bean(name = "AlertRetrieveMarshaller")
    public Jaxb2Marshaller alertRetrieveMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.integration.supporttool.alerting");
        return marshaller;
    }

    /**
     * Lists every generated package of the adapter message monitor service, because a JAXB context
     * only knows classes reachable from its context paths. A type from a package left off this
     * list could not be marshalled or unmarshalled.
     */
    @Bean(name = "AdapterMessageMonitorMarshaller")
    public Jaxb2Marshaller adapterMessageMonitorMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths(
            "com.garravan.irt.pro.adaptermessagemonitor.ws",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.data",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.esiextdata",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.esiextserver",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.exception",
            "com.garravan.irt.pro.adaptermessagemonitor.ws.lang"
        );
        return marshaller;
    }

    /**
     * JAXB context for the BPM DTO package, feeding the BpmWSTemplateFactory.
     */
    @Bean(name = "BpmMarshaller")
    public Jaxb2Marshaller bpmMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPaths("com.garravan.irt.pro.bpm.dto");
        return marshaller;
    }

    /**
     * The TLS strategy arrives as a method parameter that Spring resolves by type, rather than
     * through a local method call. The other five factories follow the same pattern and differ
     * only in their marshaller.
     */
    @Bean(name = "IRTProdWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory basicAuthWebServiceTemplateFactory(TlsSocketStrategy tlsSocketStrategy) {
        return new BasicAuthWebServiceTemplateFactory(
            this.webServiceMessageFactory(),
            this.irtProdMarshaller(),
            tlsSocketStrategy,
            this.httpClientsFactory,
            removeSoapActionHeader
        );
    }

    @Bean(name = "IRTProdDirectoryUtilsWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory irtProdDirectoryUtilsWebServiceTemplateFactory(TlsSocketStrategy tlsSocketStrategy) {
        return new BasicAuthWebServiceTemplateFactory(
            this.webServiceMessageFactory(),
            this.irtProdDirectoryUtilsMarshaller(),
            tlsSocketStrategy,
            this.httpClientsFactory,
            removeSoapActionHeader
        );
    }

    @Bean(name = "IrtTransferringOldServiceTemplateFactory")
    public BasicAuthWebServiceTemplateFactory irtTransferringOldServiceTemplateFactory(TlsSocketStrategy tlsSocketStrategy) {
        return new BasicAuthWebServiceTemplateFactory(
            this.webServiceMessageFactory(),
            this.irtTransferringOldService(),
            tlsSocketStrategy,
            this.httpClientsFactory,
            removeSoapActionHeader
        );
    }

    @Bean(name = "AlertRetrieveTemplateFactory")
    public BasicAuthWebServiceTemplateFactory alertRetrieveTemplateFactory(TlsSocketStrategy tlsSocketStrategy) {
        return new BasicAuthWebServiceTemplateFactory(
            this.webServiceMessageFactory(),
            this.alertRetrieveMarshaller(),
            tlsSocketStrategy,
            this.httpClientsFactory,
            removeSoapActionHeader
        );
    }

    @Bean(name = "AdapterMessageMonitorWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory basicAuthAdapterMessageMonitorWebServiceTemplateFactory(TlsSocketStrategy tlsSocketStrategy) {
        return new BasicAuthWebServiceTemplateFactory(
            this.webServiceMessageFactory(),
            this.adapterMessageMonitorMarshaller(),
            tlsSocketStrategy,
            this.httpClientsFactory,
            removeSoapActionHeader
        );
    }

    @Bean(name = "BpmWSTemplateFactory")
    public BasicAuthWebServiceTemplateFactory bpmWSTemplateFactory(TlsSocketStrategy tlsSocketStrategy) {
        return new BasicAuthWebServiceTemplateFactory(
            this.webServiceMessageFactory(),
            this.bpmMarshaller(),
            tlsSocketStrategy,
            this.httpClientsFactory,
            removeSoapActionHeader
        );
    }

    /**
     * Calling the factory method through the configuration proxy returns the existing
     * IRTProdWSTemplateFactory bean, so this client and StoredMessageClient share one factory.
     */
    @Bean
    public RecordingClient recordingClient(TlsSocketStrategy tlsSocketStrategy) {
        return new RecordingClient(basicAuthWebServiceTemplateFactory(tlsSocketStrategy));
    }

    @Bean
    public StoredMessageClient storedMessageClient(TlsSocketStrategy tlsSocketStrategy) {
        return new StoredMessageClient(basicAuthWebServiceTemplateFactory(tlsSocketStrategy));
    }

    /**
     * Uses the directory utils template factory, so requests and responses are bound to the
     * directoryutils.ws package.
     */
    @Bean
    public DirectoryUtilsClient directoryUtilsClient(TlsSocketStrategy tlsSocketStrategy) {
        return new DirectoryUtilsClient(irtProdDirectoryUtilsWebServiceTemplateFactory(tlsSocketStrategy));
    }

    @Bean
    public IrtTransferringOldServiceClient irtTransferringOldServiceClient(TlsSocketStrategy tlsSocketStrategy) {
        return new IrtTransferringOldServiceClient(irtTransferringOldServiceTemplateFactory(tlsSocketStrategy));
    }

    @Bean
    public AlertRetrieveClient alertRetrieveClient(TlsSocketStrategy tlsSocketStrategy) {
        return new AlertRetrieveClient(alertRetrieveTemplateFactory(tlsSocketStrategy));
    }

    @Bean
    public BpmClient bpmClient(TlsSocketStrategy tlsSocketStrategy) {
        return new BpmClient(bpmWSTemplateFactory(tlsSocketStrategy));
    }

    /**
     * The correlation-id lookup switch defaults to false and is resolved as a parameter of this
     * bean method. Besides its template factory, the client also receives the HTTP factory
     * directly.
     */
    @Bean
    public AdapterMessageMonitorClient adapterMessageMonitorClientClient(
        TlsSocketStrategy tlsSocketStrategy,
        @Value("${irt.testing.pro.disable-correlation-id-lookup:false}") boolean disableCorrelationIdLookup
    ) {
        return new AdapterMessageMonitorClient(
            basicAuthAdapterMessageMonitorWebServiceTemplateFactory(tlsSocketStrategy),
            httpClientsFactory,
            disableCorrelationIdLookup
        );
    }

    /**
     * Unmarshals ico.xml with the IntegrationDirectoryMarshaller bean that DirectoryConfig
     * declares. The unchecked cast expects a JAXBElement wrapping an
     * IntegratedConfigurationReadOut. A different root fails with ClassCastException, and an empty
     * list fails with IndexOutOfBoundsException; neither is caught. Only IOException is caught: it
     * is logged and the method returns null instead of a template.
     */
    @Bean(name = "xiICOTemplate")
    public IntegratedConfiguration xiICOTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try {
            JAXBElement<IntegratedConfigurationReadOut> ico = (JAXBElement<IntegratedConfigurationReadOut>) integrationDirectoryMarshaller
                .unmarshal(new StreamSource(xiICOXml.getInputStream()));
            IntegratedConfigurationReadOut integratedConfigurationReadOut = ico.getValue();
            // Only the first integrated configuration in the read-out is used; any further entries
            // in the file are ignored.
            return integratedConfigurationReadOut.getIntegratedConfiguration().get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi ICO template initializing", ex);
        }
        return null;
    }

    /**
     * Same steps as the integrated configuration template, applied to component.xml, returning the
     * first business component of the read-out.
     */
    @Bean(name = "xiComponentTemplate")
    public BusinessComponent xiComponentTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try {
            JAXBElement<BusinessComponentReadOut> component = (JAXBElement<BusinessComponentReadOut>) integrationDirectoryMarshaller
                .unmarshal(new StreamSource(xiComponentXml.getInputStream()));
            BusinessComponentReadOut readout = component.getValue();
            return readout.getBusinessComponent().get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi component template initializing", ex);
        }
        return null;
    }

    /**
     * Reads sender-channel.xml as a communication channel read-out and returns its first channel.
     * A missing file leads to a logged IOException and a null result.
     */
    @Bean(name = "xiSenderChannelTemplate")
    public CommunicationChannel xiSenderChannelTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try {
            JAXBElement<CommunicationChannelReadOut> senderChannel = (JAXBElement<CommunicationChannelReadOut>) integrationDirectoryMarshaller
                .unmarshal(new StreamSource(xiSenderChannelXml.getInputStream()));
            CommunicationChannelReadOut readout = senderChannel.getValue();
            return readout.getCommunicationChannel().get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi sender channel template initializing", ex);
        }
        return null;
    }

    /**
     * Same steps as the sender template, applied to the receiver channel file in the xi folder.
     */
    @Bean(name = "xiReceiverChannelTemplate")
    public CommunicationChannel xiReceiverChannelTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try {
            JAXBElement<CommunicationChannelReadOut> receiverChannel = (JAXBElement<CommunicationChannelReadOut>) integrationDirectoryMarshaller
                .unmarshal(new StreamSource(xiReceiverChannelXml.getInputStream()));
            CommunicationChannelReadOut readout = receiverChannel.getValue();
            return readout.getCommunicationChannel().get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi receiver channel template initializing", ex);
        }
        return null;
    }

    /**
     * Uses the same steps and element types as the xi receiver template, but reads the receiver
     * channel file from the garravan-be-channel-config folder.
     */
    @Bean(name = "beReceiverChannelTemplate")
    public CommunicationChannel beReceiverChannelTemplate(@Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller) {
        try {
            JAXBElement<CommunicationChannelReadOut> receiverChannel = (JAXBElement<CommunicationChannelReadOut>) integrationDirectoryMarshaller
                .unmarshal(new StreamSource(beReceiverChannelXml.getInputStream()));
            CommunicationChannelReadOut readout = receiverChannel.getValue();
            return readout.getCommunicationChannel().get(0);
        } catch (IOException ex) {
            log.error("Error occurred while xi receiver channel template initializing", ex);
        }
        return null;
    }
}
