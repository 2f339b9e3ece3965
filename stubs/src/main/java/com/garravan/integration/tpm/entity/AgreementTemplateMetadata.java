// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import lombok.NoArgsConstructor;

/**
 * An agreement template in a list.
 */
@NoArgsConstructor
public class AgreementTemplateMetadata extends TpmObjectMetadata {

    public AgreementTemplateMetadata(String objectId, AdministrativeData administrativeData) {
        super(objectId, administrativeData);
    }
}
