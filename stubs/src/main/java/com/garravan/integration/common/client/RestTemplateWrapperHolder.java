// Stands in for the maker's client library (com.garravan.integration): REST clients cached per system key.
package com.garravan.integration.common.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.client.RestTemplate;

public final class RestTemplateWrapperHolder {

    private static final Map<String, RestTemplate> WRAPPERS = new ConcurrentHashMap<>();
    private static final Map<String, RestTemplate> WRAPPERS_WITH_INTERCEPTORS = new ConcurrentHashMap<>();

    private RestTemplateWrapperHolder() {
    }

    public static void deleteRestTemplateWrapper(String key) {
        if (key != null) {
            WRAPPERS.remove(key);
        }
    }

    public static void deleteRestTemplateWrapperSingletonWithInterceptors(String key) {
        if (key != null) {
            WRAPPERS_WITH_INTERCEPTORS.remove(key);
        }
    }
}
