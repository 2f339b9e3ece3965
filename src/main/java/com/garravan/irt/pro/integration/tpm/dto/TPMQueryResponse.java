/*
 * Reply body with one list for each TPM object type, each bound under its field name and empty in
 * a new instance. PiTpmQueryClient reads only one of them, through the function its subclass
 * supplies.
 */
package com.garravan.irt.pro.integration.tpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The TPM objects found; only the list of the requested type is filled.
 */
@Getter
@Setter
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TPMQueryResponse {

    private List<TPMAgreement> agreement = new ArrayList<>();
    private List<TPMCertificateProfile> certificateProfile = new ArrayList<>();
    private List<TPMCodelist> codelist = new ArrayList<>();
    private List<TPMFunctionalProfile> functionalProfile = new ArrayList<>();
    private List<TPMPartner> partner = new ArrayList<>();
    private List<TPMTemplate> template = new ArrayList<>();
}
