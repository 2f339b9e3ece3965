// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import lombok.Getter;
import lombok.Setter;

/**
 * The payload that adds an identifier (a value in an identification scheme) to a business entity.
 */
@Getter
@Setter
public class CreateIdentifierRequest {

    private String alias;
    private String identifierId;
    private String schemeCode;
}
