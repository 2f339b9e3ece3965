/*
 * Two fixed entry kinds, INT_OBJECT_TEST_CONFIG and INT_OBJECT_REC_CONFIG, with no extra data.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Kind of configuration an external configuration store entry holds.
 */
public enum ExternalConfigurationStoreEntryType {
    INT_OBJECT_TEST_CONFIG,
    INT_OBJECT_REC_CONFIG
}
