/*
 * The fixed set of PI adapters. getTitle returns the display name, which differs from the constant
 * for values such as IDOC ("IDoc") and EDI_SEPARATOR ("EDISeparator").
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

/**
 * Adapter of a PI communication channel. The title is the adapter name PI shows.
 */
@Getter
public enum AdapterType {
    UNDEFINED("Undefined"),
    ANY("Any"),
    HTTP("HTTP"),
    HTTP_AAE("HTTP_AAE"),
    SOAP("SOAP"),
    IDOC("IDoc"),
    IDOC_AAE("IDoc_AAE"),
    RFC("RFC"),
    JMS("JMS"),
    FILE("File"),
    SFTP("SFTP"),
    JDBC("JDBC"),
    MAIL("Mail"),
    REST("REST"),
    AS2("AS2"),
    EDI_SEPARATOR("EDISeparator"),
    XI("XI");

    private final String title;

    AdapterType(String title) {
        this.title = title;
    }
}
