/*
 * A Jaxb2Marshaller whose package scan is set in the constructor, so every instance binds the same
 * directory dto package without further setup.
 */
package com.garravan.irt.pro.util;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * The marshaller of the Integration Directory's SOAP types: it binds the JAXB-annotated types of
 * the directory client's dto package.
 */
public class IntegrationDirectoryWsMarshaller extends Jaxb2Marshaller {

    public IntegrationDirectoryWsMarshaller() {
        setPackagesToScan("com.garravan.integration.directory.dto");
    }
}
