/*
 * Lists, creates and deletes an organization's certificates and returns them as CertificateDto.
 * Creation validates the request and rejects a name already used in the organization. It then
 * builds a SAP_PASSPORT certificate from the Base64 content and password and inserts it. Deletion
 * is refused while any agent of the organization references the certificate.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.request.CreateCertificateRequest;
import com.garravan.irt.common.dto.response.CertificateDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.certificate.CertificateFactory;
import com.garravan.irt.common.model.enumeration.CertificateType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CertificateDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class CertificateService {

    private final AgentDao agentDao;
    private final CertificateDao certificateDao;

    public List<CertificateDto> getAllCertificates(String organizationId) {
        log.debug("#getAllCertificates: organizationId={}", organizationId);
        List<Certificate> certificates = certificateDao.selectAll(organizationId);
        return certificates.stream().map(CertificateDto::fromCertificate).toList();
    }

    /**
     * Validation, the uniqueness check and the factory build all run before insert, so a rejected
     * request writes nothing.
     */
    @Transactional
    public CertificateDto createCertificate(CreateCertificateRequest createCertificateRequest, String organizationId) {
        log.debug("#createCertificate: createCertificateRequest = {}, organizationId = {}", createCertificateRequest, organizationId);
        createCertificateRequest.validate();
        validateUniqueness(createCertificateRequest.getName(), organizationId);
        Certificate certificate = prepareCertificateObject(createCertificateRequest, organizationId);
        certificateDao.insert(certificate);
        return CertificateDto.fromCertificate(certificate);
    }

    @Transactional
    public void deleteCertificate(String certificateId, String organizationId) {
        log.debug("#deleteCertificate: certificateId = {}, organizationId = {}", certificateId, organizationId);
        // Agents are searched by their passport certificate id. Their system ids go into the
        // refusal message, for example "Certificate is used in the following agents: DEV, QAS".
        AgentSearchCriteria agentSearchCriteria = AgentSearchCriteria.builder(organizationId)
            .sapPassportCertificateId(certificateId)
            .build();
        List<String> agentNames = agentDao.searchByCriteria(agentSearchCriteria)
            .stream().map(Agent::getSystemId).toList();
        if (!agentNames.isEmpty()) {
            throw new ApplicationException(String.format("Certificate is used in the following agents: %s", StringUtils.joinWith(", ", agentNames)));
        }
        certificateDao.deleteByIdAndOrganizationId(certificateId, organizationId);
    }

    private Certificate prepareCertificateObject(CreateCertificateRequest createCertificateRequest, String organizationId) {
        return CertificateFactory.createCertificateFromBase64(
            CertificateType.SAP_PASSPORT,
            createCertificateRequest.getName(),
            createCertificateRequest.getPassword(),
            createCertificateRequest.getCertificateBase64(),
            organizationId
        );
    }

    /**
     * Loads every certificate of the organization and compares names with equals. The check is
     * therefore exact and case-sensitive, so "Prod" and "prod" can coexist. A certificate with a
     * null name makes the comparison throw NullPointerException.
     */
    private void validateUniqueness(String certificateName, String organizationId) {
        List<Certificate> certificates = certificateDao.selectAll(organizationId);
        certificates.stream().filter(certificate -> certificate.getName().equals(certificateName)).findAny().ifPresent(certificate -> {
            throw new ApplicationException(String.format("Certificate with name '%s' already exists", certificateName));
        });
    }

}
