// Stands in for the maker's client library (com.garravan.integration): how a system is logged on to.
package com.garravan.integration.common.entity;

public enum AuthenticationType {
    BASIC,
    OAUTH
}
