/*
 * Replaces the stored XSLT payload of one organization's "process-direct sender default" migration
 * template with the sender-default.xslt bundled on the classpath under v2405.
 * processForOrganization loads the organization's templates, picks the one with that exact name,
 * reads the resource bytes into it and writes it back through the same DAO. The inBatchMode flag
 * is passed through unchanged to both the select and the update. The constructor forwards the
 * transaction manager, organization and property DAOs and deployment type to the DataMigration
 * base.
 */
package com.garravan.irt.dao.migration.v2405;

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
public class UpdateProcessDirectSenderMigrationTemplate extends DataMigration {

    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * Key returned by getPropertyName for the DataMigration base; each migration in this document
     * returns its own distinct key.
     */
    private static final String PROPERTY_NAME = "processDirectSenderTemplateIsUpdated";
    private final ResourceLoader resourceLoader;

    public UpdateProcessDirectSenderMigrationTemplate(
        PlatformTransactionManager transactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        MigrationTemplateDao migrationTemplateDao,
        ResourceLoader resourceLoader
    ) {
        super(transactionManager, organizationDao, propertyDao, deploymentType);
        this.migrationTemplateDao = migrationTemplateDao;
        this.resourceLoader = resourceLoader;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean inBatchMode) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId, inBatchMode);

        MigrationTemplate processDirectSenderTemplate = null;
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            // The name match is exact and case-sensitive, and calling equals on the literal means
            // a template with a null name is skipped rather than throwing. The break keeps the
            // first match, so any later template with the same name is left untouched.
            if ("process-direct sender default".equals(migrationTemplate.getName())) {
                processDirectSenderTemplate = migrationTemplate;
                break;
            }
        }

        // An organization without this template is logged and skipped rather than failing, so it
        // keeps whatever templates it has.
        if (processDirectSenderTemplate == null) {
            log.info("'/process-direct/sender-default.xslt' migration template was not updated");
            return;
        }

        // The resource is read fully into memory. A missing or unreadable file surfaces as an
        // unchecked RuntimeException before the update call, so nothing is written for this
        // organization.
        try {
            processDirectSenderTemplate.setXsltPayload(IOUtils.toByteArray(
                resourceLoader.getResource("classpath:v2405/pitocpimigrationtemplates/process-direct/sender-default.xslt").getInputStream()
            ));
        } catch (IOException ex) {
            throw new RuntimeException("Can't read default xslt template", ex);
        }

        migrationTemplateDao.update(processDirectSenderTemplate, inBatchMode);
        log.info("'/process-direct/sender-default.xslt' migration template was updated");
    }
}
