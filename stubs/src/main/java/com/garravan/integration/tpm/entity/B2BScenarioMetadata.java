// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import lombok.NoArgsConstructor;

/**
 * A B2B scenario (one business transaction) of an agreement in a list.
 */
@NoArgsConstructor
public class B2BScenarioMetadata extends TpmObjectMetadata {

    public B2BScenarioMetadata(String objectId, AdministrativeData administrativeData) {
        super(objectId, administrativeData);
    }

    public enum Direction {
        INBOUND,
        OUTBOUND
    }
}
