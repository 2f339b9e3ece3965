// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A B2B scenario as an agreement template lists it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class B2BScenarioInAgreementTemplate implements Serializable {

    private String objectId;
}
