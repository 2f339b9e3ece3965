/*
 * Holds the HTTP client factory and TLS strategy for message statistics queries; the class keeps
 * only these two injected dependencies and defines no methods.
 */
package com.garravan.irt.pro.messagestatistics;

import com.garravan.integration.common.factory.HttpClientsFactory;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * HTTP client of the message statistics (overview) queries of a PI system.
 */
@RequiredArgsConstructor
public class MessageStatisticsQueryClient {

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;
}
