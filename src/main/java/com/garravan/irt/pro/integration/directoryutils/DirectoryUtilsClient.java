/*
 * Keeps only the template factory, set through the generated constructor; it defines no service
 * calls of its own.
 */
package com.garravan.irt.pro.integration.directoryutils;

import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;

import lombok.RequiredArgsConstructor;

/**
 * Client of the directory utilities service of the IRT component on a PI system, reached through SOAP templates of the given factory.
 */
@RequiredArgsConstructor
public class DirectoryUtilsClient {

    private final BasicAuthWebServiceTemplateFactory templateFactory;
}
