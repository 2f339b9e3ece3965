/*
 * Stores the template factory passed to its generated constructor and declares no service
 * operations.
 */
package com.garravan.irt.pro.integration.transferring;

import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import lombok.RequiredArgsConstructor;

/**
 * Client of the transferring service of the older IRT component on a PI system, reached through SOAP templates of the given factory.
 */
@RequiredArgsConstructor
public class IrtTransferringOldServiceClient {

    private final BasicAuthWebServiceTemplateFactory templateFactory;
}
