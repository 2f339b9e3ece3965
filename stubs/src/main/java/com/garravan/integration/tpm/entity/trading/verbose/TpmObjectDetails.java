// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading.verbose;

import com.garravan.integration.tpm.entity.AdministrativeData;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The details of one TPM object (a business entity or a profile configuration), with the JSON the TPM
 * keeps for it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectDetails {

    private String id;
    private String name;
    private String shortName;
    private String parentCompanyId;
    private String rawPayload;
    private AdministrativeData administrativeData;
}
