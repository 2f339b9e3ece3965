package com.garravan.irt.pro.adaptermessagemonitor.ws.exception;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the adapter message monitoring service (its faults); the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {
}
