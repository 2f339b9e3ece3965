/*
 * Replaces the XSLT payloads of an organization's two default SOAP migration templates, sender and
 * receiver, with the versions bundled on the classpath. processForOrganization finds the templates
 * by exact name, reads both resource files into byte arrays, and updates both records only when
 * both templates exist. When either is missing it only logs and returns normally, so DataMigration
 * still marks the organization as done.
 */
package com.garravan.irt.dao.migration.v2312;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class UpdateSoapMigrationTemplates extends DataMigration {

    private final MigrationTemplateDao migrationTemplateDao;
    private static final String PROPERTY_NAME = "soapMigrationTemplatesAreUpdated";
    private final ResourceLoader resourceLoader;

    public UpdateSoapMigrationTemplates(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        MigrationTemplateDao migrationTemplateDao,
        ResourceLoader resourceLoader
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.migrationTemplateDao = migrationTemplateDao;
        this.resourceLoader = resourceLoader;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId, batchMode);
        MigrationTemplate soapSenderDefault = null;
        MigrationTemplate soapReceiverDefault = null;
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            // Names must match exactly; if several templates share a name, the last one in the
            // list is used.
            if ("soap sender default".equals(migrationTemplate.getName())) {
                soapSenderDefault = migrationTemplate;
            } else if ("soap receiver default".equals(migrationTemplate.getName())) {
                soapReceiverDefault = migrationTemplate;
            }
        }
        // Both templates are required; with one missing, neither is changed.
        if (soapSenderDefault != null && soapReceiverDefault != null) {
            try {
                soapSenderDefault.setXsltPayload(
                    IOUtils.toByteArray(
                        resourceLoader.getResource("classpath:v2312/pitocpimigrationtemplates/soap/sender-default.xslt").getInputStream()
                    )
                );
                soapReceiverDefault.setXsltPayload(
                    IOUtils.toByteArray(
                        resourceLoader.getResource("classpath:v2312/pitocpimigrationtemplates/soap/receiver-default.xslt").getInputStream()
                    )
                );
            } catch (IOException ex) {
                // Wrapping the read error lets it reach DataMigration, which rolls back this
                // organization and keeps its flag at "false".
                throw new RuntimeException("Can't read default xslt template", ex);
            }
            // The updates run only after both payloads are read, so a read failure leaves both
            // stored records unchanged.
            migrationTemplateDao.update(soapSenderDefault, batchMode);
            migrationTemplateDao.update(soapReceiverDefault, batchMode);
            log.info("'/soap/sender-default.xslt' and '/soap/receiver-default.xslt' migration templates are updated");
        } else {
            log.info("'/soap/sender-default.xslt' and '/soap/receiver-default.xslt' migration templates were not updated");
        }
    }
}
