/*
 * Pairs a credential type with its value; Lombok's toString leaves the value out, so printing
 * shows only the type and inherited fields.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.CredentialType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A secret kept apart from the object using it; the value is stored encrypted.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "value")
public class Credential extends AbstractEntity {

    private CredentialType type;
    private String value;
}
