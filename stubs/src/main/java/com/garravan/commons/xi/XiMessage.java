// Stands in for the maker's helper library (com.garravan.commons), which no registry serves.
package com.garravan.commons.xi;

/**
 * An XI message as returned by the PI RFC proxy, kept as its raw bytes.
 */
public class XiMessage {

    private final byte[] content;

    public XiMessage(byte[] content) {
        this.content = content;
    }
}
