// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * When a TPM object was last changed on its system.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AdministrativeData implements Serializable {

    private Date modifiedAt;
}
