package com.garravan.irt.pro.integration.transferring.ws;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the IRT transferring (old) service; the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {
}
