// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A namespace prefix that the XPath expressions of an integrated configuration use.
 */
@ToString
@NoArgsConstructor
public class PrefixNamespaceMapping implements Serializable {

    @Getter
    @Setter
    private String prefix;
    private String uri;

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }
}
