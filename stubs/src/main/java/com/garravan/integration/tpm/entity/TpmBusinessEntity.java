// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A company profile, subsidiary, trading partner or communication partner in a list, with its main
 * profile data.
 */
@Getter
@Setter
@NoArgsConstructor
public class TpmBusinessEntity extends TpmObjectMetadata {

    private String name;
    private String shortName;
    private String webURL;
    private String countryCode;
    private String parentCompanyId;
    private Date createdAt;

    public TpmBusinessEntity(String objectId, AdministrativeData administrativeData) {
        super(objectId, administrativeData);
    }
}
