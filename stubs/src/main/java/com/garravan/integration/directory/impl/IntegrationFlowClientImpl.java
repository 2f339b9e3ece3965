// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.impl;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.IntegrationFlowClient;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * The program calls no operation of this client yet. The stand-in keeps the system in memory, so
 * the HTTP client settings are not needed.
 */
public class IntegrationFlowClientImpl implements IntegrationFlowClient {

    public IntegrationFlowClientImpl(TlsSocketStrategy tlsSocketStrategy, HttpClientsFactory httpClientsFactory) {
    }
}
