/*
 * Client of the channel administration servlet, built with an HTTP client factory and a TLS
 * strategy.
 */
package com.garravan.irt.pro.channeladminservlet;

import com.garravan.integration.common.factory.HttpClientsFactory;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.ssl.TlsSocketStrategy;

/**
 * HTTP client of the channel administration servlet of a PI system (start/stop of communication channels).
 */
@RequiredArgsConstructor
public class ChannelAdminServletClient {

    /**
     * Both fields are final and are set only through the constructor that Lombok generates.
     */
    private final HttpClientsFactory httpClientsFactory;
    /**
     * The TLS setup to hand to the HTTP clients this class uses.
     */
    private final TlsSocketStrategy tlsSocketStrategy;
}
