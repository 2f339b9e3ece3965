/*
 * Keeps the HTTP clients factory and TLS socket strategy passed to its generated constructor as
 * final fields.
 */
package com.garravan.irt.pro;

import com.garravan.integration.common.factory.HttpClientsFactory;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * HTTP client of the WSDL documents a PI system publishes for its services.
 */
@RequiredArgsConstructor
public class WsdlClient {

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;
}
