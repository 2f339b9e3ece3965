// Stands in for the maker's client library (com.garravan.integration): helpers for Apache HTTP clients.
package com.garravan.integration.common.utils;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static void closeQuietly(CloseableHttpClient client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (IOException ignored) {
            // closing quietly
        }
    }
}
