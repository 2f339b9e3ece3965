/*
 * Request body with the object type as a plain string; the subclasses of PiTpmQueryClient set it
 * to their fixed type names.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Asks the TPM query service for all objects of one type (AGREEMENT, CERTIFICATE_PROFILE, ...).
 */
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TPMQueryRequest {

    private String objectType;
}
