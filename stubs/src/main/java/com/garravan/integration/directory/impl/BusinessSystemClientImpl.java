// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.impl;

import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * The program calls no operation of this client yet. The stand-in keeps the directory in memory
 * (DirectorySystemState), so the SOAP extractors and template factory are not needed.
 */
public class BusinessSystemClientImpl implements BusinessSystemClient {

    public BusinessSystemClientImpl(
        SpringWebServiceExtractor extractor1,
        SpringWebServiceExtractor extractor2,
        SpringWebServiceExtractor extractor3,
        SpringWebServiceExtractor extractor4,
        BasicAuthWebServiceTemplateFactory templateFactory
    ) {
    }
}
