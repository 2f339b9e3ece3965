// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import lombok.Getter;
import lombok.Setter;

/**
 * The payload that adds a system type to the TPM catalogue.
 */
@Getter
@Setter
public class CreateSystemTypeRequest {

    private String name;
    private String description;
    private String deploymentType;
    private String sapProduct;
}
