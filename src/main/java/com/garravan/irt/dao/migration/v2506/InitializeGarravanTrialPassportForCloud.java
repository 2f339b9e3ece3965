/*
 * Adds one trial passport certificate to an organization, built from a JSON file whose path comes
 * from configuration. processForOrganization checks the path, parses the file into
 * GarravanTrialPassportContainer with a default Jackson mapper, and returns early if the
 * organization already has a certificate with the same name. Otherwise it builds the certificate
 * with CertificateFactory from the container's name, password and base64 cert, and inserts it
 * through CertificateDao. Any failure inside the main block is rethrown as a RuntimeException.
 */
package com.garravan.irt.dao.migration.v2506;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.certificate.CertificateFactory;
import com.garravan.irt.common.model.enumeration.CertificateType;
import com.garravan.irt.dao.daowrapper.CertificateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitializeGarravanTrialPassportForCloud extends DataMigration {

    private static final String PROPERTY_NAME = "garravanTrialPassportForCloudInitialized";

    private final CertificateDao certificateDao;
    /**
     * Defaults to an empty string when the property is not configured, which
     * processForOrganization rejects with an exception.
     */
    private final String garravanTrialPassportPath;

    public InitializeGarravanTrialPassportForCloud(PlatformTransactionManager transactionManager,
                                                OrganizationDao organizationDao,
                                                PropertyDao propertyDao,
                                                @Value("${irt.deployment-type}") String deploymentType,
                                                @Value("${irt.config.garravan-trial-passport-path:}") String garravanTrialPassportPath,
                                                CertificateDao certificateDao) {
        super(transactionManager, organizationDao, propertyDao, deploymentType);
        this.certificateDao = certificateDao;
        this.garravanTrialPassportPath = garravanTrialPassportPath;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean inBatchMode) {
        // The blank check sits outside the try, so a missing path surfaces as an
        // IllegalStateException rather than the wrapped RuntimeException. It is raised on the
        // first organization processed.
        if (StringUtils.isBlank(garravanTrialPassportPath)) {
            throw new IllegalStateException("Path to Garravan Trial Passport is not set");
        }
        try {
            // The file is read and parsed again on every call, once per organization. A default
            // JsonMapper rejects unknown JSON properties, so the file may contain only name,
            // password and cert.
            JsonMapper jsonMapper = JsonMapper.builder().build();
            GarravanTrialPassportContainer garravanTrialPassportContainer = jsonMapper.readValue(
                    Files.readAllBytes(Path.of(garravanTrialPassportPath)),
                    GarravanTrialPassportContainer.class
            );
            // Existence is judged by exact certificate name among all certificates the
            // organization already has. Rerunning for the same organization therefore leaves a
            // single copy.
            boolean certificateAlreadyExists = certificateDao.selectAll(organizationId)
                    .stream()
                    .anyMatch(certificate -> certificate.getName().equals(garravanTrialPassportContainer.getName()));
            if (certificateAlreadyExists) {
                log.info("Garravan trial passport certificate {} already exists ", garravanTrialPassportContainer.getName());
                return;
            }
            // The cert field goes in as the base64 input. The passport certificate type and the
            // organization id tie the new certificate to this organization.
            Certificate garravanTrialPassportCertificate = CertificateFactory.createCertificateFromBase64(
                    CertificateType.SAP_PASSPORT,
                    garravanTrialPassportContainer.getName(),
                    garravanTrialPassportContainer.getPassword(),
                    garravanTrialPassportContainer.getCert(),
                    organizationId
            );
            certificateDao.insert(garravanTrialPassportCertificate);
            log.info("Garravan trial passport certificate {} was created", garravanTrialPassportCertificate.getName());
        } catch (Exception ex) {
            throw new RuntimeException("Couldn't create garravan trial passport certificate", ex);
        }
    }

    /**
     * Jackson binds the JSON keys name, password and cert through the Lombok setters and reads
     * them back through the getters.
     */
    @Getter
    @Setter
    public static class GarravanTrialPassportContainer {
        private String name;
        private String password;
        private String cert;
    }
}
