/*
 * Client of the BPM services. Lombok generates a constructor that takes the template factory.
 */
package com.garravan.irt.pro.bpm;

import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import lombok.RequiredArgsConstructor;

/**
 * Client of the BPM (process) services of a PI system, reached through SOAP templates of the given factory.
 */
@RequiredArgsConstructor
public class BpmClient {

    /**
     * Supplied at construction and final.
     */
    private final BasicAuthWebServiceTemplateFactory templateFactory;
}
