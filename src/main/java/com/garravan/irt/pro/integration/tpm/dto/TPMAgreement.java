/*
 * Two string fields, id and description, bound by field access; both stay null when the reply
 * leaves them out.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

/**
 * A Agreement object of the PI system's Trading Partner Management, as its query service returns it.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class TPMAgreement {

    private String id;
    private String description;
}
