// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * The read results of the directory as XML documents (the program's templates of directory
 * objects are such documents): their root elements are named after the read result classes.
 */
@XmlRegistry
public class ObjectFactory {

    @XmlElementDecl(name = "IntegratedConfigurationReadOut")
    public JAXBElement<IntegratedConfigurationReadOut> createIntegratedConfigurationReadOut(IntegratedConfigurationReadOut value) {
        return new JAXBElement<>(new QName("IntegratedConfigurationReadOut"), IntegratedConfigurationReadOut.class, value);
    }

    @XmlElementDecl(name = "BusinessComponentReadOut")
    public JAXBElement<BusinessComponentReadOut> createBusinessComponentReadOut(BusinessComponentReadOut value) {
        return new JAXBElement<>(new QName("BusinessComponentReadOut"), BusinessComponentReadOut.class, value);
    }

    @XmlElementDecl(name = "CommunicationChannelReadOut")
    public JAXBElement<CommunicationChannelReadOut> createCommunicationChannelReadOut(CommunicationChannelReadOut value) {
        return new JAXBElement<>(new QName("CommunicationChannelReadOut"), CommunicationChannelReadOut.class, value);
    }
}
