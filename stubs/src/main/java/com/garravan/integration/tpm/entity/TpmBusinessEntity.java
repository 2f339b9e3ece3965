// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import lombok.NoArgsConstructor;

/**
 * A company profile, subsidiary, trading partner or communication partner in a list.
 */
@NoArgsConstructor
public class TpmBusinessEntity extends TpmObjectMetadata {

    public TpmBusinessEntity(String objectId, AdministrativeData administrativeData) {
        super(objectId, administrativeData);
    }
}
