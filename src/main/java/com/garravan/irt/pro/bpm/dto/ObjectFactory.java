package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the BPM service; the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {
}
