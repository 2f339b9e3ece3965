// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The payload that adds a system to a business entity.
 */
@Getter
@Setter
public class CreateSystemRequest {

    private String name;
    private String alias;
    private String purpose;
    private String systemType;
    private String typeSystemId;
    private List<String> typeSystemVersionIds;
}
