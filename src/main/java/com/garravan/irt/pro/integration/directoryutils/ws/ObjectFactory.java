package com.garravan.irt.pro.integration.directoryutils.ws;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the directory utilities service; the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {
}
