// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import com.garravan.integration.tpm.entity.AdministrativeData;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A system (instance) of a business entity, with the JSON the TPM keeps for it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class System implements Serializable {

    private String id;
    private String name;
    private String alias;
    private String purpose;
    private String systemType;
    private String rawPayload;
    private AdministrativeData administrativeData;
}
