// Stands in for the maker's client library (com.garravan.integration): builds the HTTP clients used to reach SAP systems.
package com.garravan.integration.common.factory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class HttpClientsFactory {

    private static final int DEFAULT_TIMEOUT = 300_000;
    private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;
    private static final int DEFAULT_MAX_CONNECTIONS_TOTAL = 100;

    private final boolean useProxyForConnections;
    private final int connectionRequestTimeout;
    private final int connectTimeout;
    private final int socketTimeout;
    private final String cloudConnectorLocationId;
    private final String sapAirKey;

    public HttpClientsFactory() {
        this(true, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, null, null);
    }

    private HttpClientsFactory(boolean useProxyForConnections, int connectionRequestTimeout, int connectTimeout,
                               int socketTimeout, String cloudConnectorLocationId, String sapAirKey) {
        this.useProxyForConnections = useProxyForConnections;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.cloudConnectorLocationId = cloudConnectorLocationId;
        this.sapAirKey = sapAirKey;
    }

    /**
     * Clients for on-premise systems (reached through the Cloud Connector location, when one is set).
     */
    public static HttpClientsFactory getForOnPremiseIntegration(boolean useProxyForConnections, int connectionRequestTimeout,
                                                                int connectTimeout, int socketTimeout,
                                                                String cloudConnectorLocationId, String sapAirKey) {
        return new HttpClientsFactory(useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout,
            cloudConnectorLocationId, sapAirKey);
    }

    public static HttpClientsFactory getForCloudIntegration(boolean useProxyForConnections, int connectionRequestTimeout,
                                                            int connectTimeout, int socketTimeout, String sapAirKey) {
        return new HttpClientsFactory(useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout, null, sapAirKey);
    }

    public HttpClientBuilder getHttpClientBuilder(boolean useProxy) {
        return getHttpClientBuilder(null, null, DEFAULT_MAX_CONNECTIONS_PER_ROUTE, DEFAULT_MAX_CONNECTIONS_TOTAL, useProxy, true);
    }

    public HttpClientBuilder getHttpClientBuilder(TlsSocketStrategy tlsSocketStrategy) {
        return getHttpClientBuilder(tlsSocketStrategy, null, DEFAULT_MAX_CONNECTIONS_PER_ROUTE, DEFAULT_MAX_CONNECTIONS_TOTAL,
            useProxyForConnections, true);
    }

    public HttpClientBuilder getHttpClientBuilder(TlsSocketStrategy tlsSocketStrategy, CredentialsProvider credentialsProvider,
                                                  int maxConnectionsPerRoute, int maxConnectionsTotal,
                                                  boolean useProxy, boolean redirectsEnabled) {
        PoolingHttpClientConnectionManagerBuilder connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
            .setMaxConnPerRoute(maxConnectionsPerRoute)
            .setMaxConnTotal(maxConnectionsTotal)
            .setDefaultConnectionConfig(ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(connectTimeout))
                .setSocketTimeout(Timeout.ofMilliseconds(socketTimeout))
                .build());
        if (tlsSocketStrategy != null) {
            connectionManager.setTlsSocketStrategy(tlsSocketStrategy);
        }
        HttpClientBuilder builder = HttpClientBuilder.create()
            .setConnectionManager(connectionManager.build())
            .setDefaultRequestConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(connectionRequestTimeout))
                .setRedirectsEnabled(redirectsEnabled)
                .build())
            .setDefaultHeaders(defaultHeaders());
        if (credentialsProvider != null) {
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        if (useProxy) {
            builder.useSystemProperties();
        }
        if (!redirectsEnabled) {
            builder.disableRedirectHandling();
        }
        return builder;
    }

    public HttpClient createHttpClient(TlsSocketStrategy tlsSocketStrategy) {
        return getHttpClientBuilder(tlsSocketStrategy).build();
    }

    public RestTemplate createRestTemplate(boolean useProxy) {
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(getHttpClientBuilder(useProxy).build()));
    }

    private List<Header> defaultHeaders() {
        List<Header> headers = new ArrayList<>();
        if (StringUtils.isNotBlank(cloudConnectorLocationId)) {
            headers.add(new BasicHeader("SAP-Connectivity-SCC-Location_ID", cloudConnectorLocationId));
        }
        if (StringUtils.isNotBlank(sapAirKey)) {
            headers.add(new BasicHeader("SAP-AIR-Key", sapAirKey));
        }
        return headers;
    }
}
