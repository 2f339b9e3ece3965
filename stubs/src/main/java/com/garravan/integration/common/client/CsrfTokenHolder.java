// Stands in for the maker's client library (com.garravan.integration): CSRF tokens fetched per HTTP client key.
package com.garravan.integration.common.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CsrfTokenHolder {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public void deleteCsrfToken(String key) {
        if (key != null) {
            TOKENS.remove(key);
        }
    }
}
