// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import lombok.Getter;
import lombok.Setter;

/**
 * The AS2 signature verification configuration of a partner profile.
 */
@Getter
@Setter
public class CreateSignatureVerificationConfigurationRequest {

    private String as2PartnerId;
    private String alias;
}
