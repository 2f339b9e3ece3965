// Stands in for the maker's client library (com.garravan.integration): kinds of payloads kept beside a message processing log.
package com.garravan.integration.cpi.entity;

public enum AdditionalPayloadType {
    ATTACHMENT,
    DATA_STORE_ENTRY
}
