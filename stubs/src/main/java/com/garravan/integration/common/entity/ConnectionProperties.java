// Stands in for the maker's client library (com.garravan.integration): address and credentials of a system.
package com.garravan.integration.common.entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "password")
public class ConnectionProperties {

    private String protocol;
    private String host;
    private int port;
    private String username;
    private String password;

    /**
     * Base URL of the system, e.g. "https://host:443", without a trailing slash.
     */
    public String getURL() {
        return buildUrl(protocol, host, port);
    }

    /**
     * The address that identifies the system; the in-memory stand-in of the system is kept under it.
     */
    public String getSystemKey() {
        return getURL();
    }

    static String buildUrl(String protocol, String host, int port) {
        return String.format("%s://%s:%d", protocol == null ? "https" : protocol.toLowerCase(), host, port);
    }
}
