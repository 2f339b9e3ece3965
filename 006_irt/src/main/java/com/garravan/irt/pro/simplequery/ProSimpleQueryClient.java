package com.garravan.irt.pro.simplequery;

import com.garravan.integration.common.factory.HttpClientsFactory;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * HTTP client of the simple query of a PI system's repository and directory: lists of objects
 * changed before a date. Answers larger than maxResponseSizeForDomParsing are parsed as a stream
 * instead of a DOM.
 */
@RequiredArgsConstructor
public class ProSimpleQueryClient {

    private final HttpClientsFactory httpClientsFactory;
    private final TlsSocketStrategy tlsSocketStrategy;
    private final Integer maxResponseSizeForDomParsing;
}
