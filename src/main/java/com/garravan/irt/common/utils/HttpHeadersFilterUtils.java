/*
 * Builds a Spring HttpHeaders from a plain name-to-value map and keeps only the names that are not
 * in a fixed exclusion set. The set is filled once in the static block and is only read
 * afterwards. filterHeaders walks the map and adds each pair that survives.
 */
package com.garravan.irt.common.utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.http.HttpHeaders;

/**
 * Keeps the headers of a recorded HTTP exchange that belong to the message itself: connection
 * (hop-by-hop) headers, headers the sending client recomputes and credentials are dropped, so a
 * recorded message can be stored and sent again.
 */
public final class HttpHeadersFilterUtils {

    /**
     * A TreeSet ordered by CASE_INSENSITIVE_ORDER, so contains matches "content-length" as well as
     * "Content-Length".
     */
    private static final Set<String> EXCLUDED_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        EXCLUDED_HEADERS.addAll(Set.of(
            HttpHeaders.CONNECTION,
            "Keep-Alive",
            HttpHeaders.PROXY_AUTHENTICATE,
            HttpHeaders.PROXY_AUTHORIZATION,
            HttpHeaders.TE,
            HttpHeaders.TRAILER,
            HttpHeaders.TRANSFER_ENCODING,
            HttpHeaders.UPGRADE,
            HttpHeaders.HOST,
            HttpHeaders.CONTENT_LENGTH,
            HttpHeaders.AUTHORIZATION,
            HttpHeaders.COOKIE,
            HttpHeaders.SET_COOKIE
        ));
    }

    private HttpHeadersFilterUtils() {
    }

    /**
     * Null map gives empty headers; headers with a null name or value are dropped, names are
     * compared ignoring case.
     */
    public static HttpHeaders filterHeaders(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers == null) {
            return httpHeaders;
        }
        headers.forEach((name, value) -> {
            // A name in the set, such as "cookie", is skipped. Each kept pair is added as a single
            // value under its name.
            if (name != null && value != null && !EXCLUDED_HEADERS.contains(name)) {
                httpHeaders.add(name, value);
            }
        });
        return httpHeaders;
    }
}
