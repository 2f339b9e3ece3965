/*
 * Wraps the metadata of a security artifact as a plain JSON payload. The constructor is private,
 * so instances come only from create, which passes the name and bytes straight to the parent.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

/**
 * Security material (user credentials, OAuth2 client credentials, secure parameter): the payload is its descriptive metadata as JSON, never the secret itself.
 */
public class SecurityContentObjectModel extends PlainPayloadModel {

    private SecurityContentObjectModel(String technicalName, byte[] payload) {
        super(technicalName, payload, "json");
    }

    public static SecurityContentObjectModel create(String technicalName, byte[] payload) {
        return new SecurityContentObjectModel(technicalName, payload);
    }
}
