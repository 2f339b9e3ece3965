package com.garravan.irt.pro.integration.supporttool;

import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import lombok.RequiredArgsConstructor;

/**
 * Client of the alert retrieval service of a PI system, reached through SOAP templates of the given factory.
 */
@RequiredArgsConstructor
public class AlertRetrieveClient {

    private final BasicAuthWebServiceTemplateFactory templateFactory;
}
