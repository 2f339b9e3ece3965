package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the adapter message monitoring service; the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {
}
