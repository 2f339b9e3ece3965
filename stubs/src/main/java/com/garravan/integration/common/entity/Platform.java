// Stands in for the maker's client library (com.garravan.integration): the kind of SAP system a client talks to.
package com.garravan.integration.common.entity;

public enum Platform {
    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB
}
