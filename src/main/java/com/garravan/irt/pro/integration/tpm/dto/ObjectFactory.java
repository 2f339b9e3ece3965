/*
 * Returns new, empty request and reply instances for JAXB; the TPM object types themselves have no
 * factory methods here.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the PI TPM query service.
 */
@XmlRegistry
public class ObjectFactory {

    public TPMQueryRequest createTPMQueryRequest() {
        return new TPMQueryRequest();
    }

    public TPMQueryResponse createTPMQueryResponse() {
        return new TPMQueryResponse();
    }
}
