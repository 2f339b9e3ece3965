/*
 * Keeps one named keystore of an organization with fields readable without opening it: its type,
 * the subject and issuer names and the expiry date. Jackson and Lombok annotations keep the two
 * secret fields out of JSON and toString, while the getters still return them to code.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.CertificateType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A keystore uploaded by a user. The password is stored encrypted; neither it nor the content
 * appears in JSON or logs.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"password", "content"})
public class Certificate extends AbstractEntity {

    private String organizationId;
    private String name;
    private CertificateType type;
    private String issuedTo;
    private String issuedBy;
    private Date expirationDate;
    @JsonIgnore
    private String password;
    @JsonIgnore
    private byte[] content;
}
