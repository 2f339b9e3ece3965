// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * The AS2 inbound decryption configuration of a company profile or subsidiary.
 */
@Getter
@Setter
public class CreateAs2InboundDecryptionConfigurationRequest {

    private String alias;
    private String userAccount;
}
