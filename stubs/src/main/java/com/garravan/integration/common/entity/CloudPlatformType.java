// Stands in for the maker's client library (com.garravan.integration): the SAP BTP environment of a tenant.
package com.garravan.integration.common.entity;

public enum CloudPlatformType {
    NEO,
    CLOUD_FOUNDRY
}
