/*
 * Turns a stored Certificate into the shape sent to clients by copying only its id, name, type,
 * issued-to, issued-by and expiration date into a new DTO.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.enumeration.CertificateType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What clients see of a certificate: no password, no content.
 */
@Getter
@Setter
@ToString
public class CertificateDto {

    private String id;
    private String name;
    private CertificateType type;
    private String issuedTo;
    private String issuedBy;
    private Date expirationDate;

    /**
     * Copies field by field. A null certificate throws NullPointerException on the first getter. A
     * field added to the DTO but not copied here stays null in every response.
     */
    public static CertificateDto fromCertificate(Certificate certificate) {
        CertificateDto certificateDto = new CertificateDto();
        certificateDto.setId(certificate.getId());
        certificateDto.setName(certificate.getName());
        certificateDto.setType(certificate.getType());
        certificateDto.setIssuedTo(certificate.getIssuedTo());
        certificateDto.setIssuedBy(certificate.getIssuedBy());
        certificateDto.setExpirationDate(certificate.getExpirationDate());
        return certificateDto;
    }
}
