/*
 * Request holder for a new certificate. toString leaves out the password and the keystore content,
 * and validate checks all three fields before the request is used.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A keystore upload: Base64 of the keystore and its password.
 */
@Getter
@Setter
@ToString(exclude = {"password", "certificateBase64"})
public class CreateCertificateRequest {

    private String name;
    private String password;
    private String certificateBase64;

    // Collects every failed check and throws once at the end. The password is only checked for
    // null, so an empty password passes, while the name and the content must be non-blank.
    public void validate() {
        Validator.requestValidator(true)
            .requireStringIsNotBlank(name, "Certificate name must be defined")
            .requireObjectIsNotNull(password, "Certificate password must be defined")
            .requireStringIsNotBlank(certificateBase64, "Certificate content must be defined")
            .throwIfAtLeastOneErrorRegistered();
    }
}
