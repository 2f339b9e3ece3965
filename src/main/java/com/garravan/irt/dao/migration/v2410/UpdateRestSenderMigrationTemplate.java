/*
 * Overwrites the XSLT payload of one organization's "rest sender default" migration template with
 * the rest/sender-default.xslt resource bundled on the classpath under v2410. For each call,
 * processForOrganization selects the organization's templates, keeps the first one with that exact
 * name, loads the resource bytes into it and persists it. The same inBatchMode flag is used for
 * both the select and the update. An organization with no such template is only logged.
 */
package com.garravan.irt.dao.migration.v2410;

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
public class UpdateRestSenderMigrationTemplate extends DataMigration {

    private final MigrationTemplateDao migrationTemplateDao;
    /**
     * Key handed to the DataMigration base through getPropertyName.
     */
    private static final String PROPERTY_NAME = "restSenderTemplateIsUpdated";
    private final ResourceLoader resourceLoader;

    public UpdateRestSenderMigrationTemplate(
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

        MigrationTemplate restSenderMigrationTemplate = null;
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            // The literal is the receiver of equals, so a null template name never throws. The
            // loop stops at the first hit.
            if ("rest sender default".equals(migrationTemplate.getName())) {
                restSenderMigrationTemplate = migrationTemplate;
                break;
            }
        }

        // No matching template means nothing to refresh; this is logged at info level, not treated
        // as an error.
        if (restSenderMigrationTemplate == null) {
            log.info("'/rest/sender-default.xslt' migration template was not updated");
            return;
        }

        // IOException from opening or reading the classpath resource is rethrown unchecked, which
        // ends this organization's run before the update.
        try {
            restSenderMigrationTemplate.setXsltPayload(IOUtils.toByteArray(
                resourceLoader.getResource("classpath:v2410/pitocpimigrationtemplates/rest/sender-default.xslt").getInputStream()
            ));
        } catch (IOException ex) {
            throw new RuntimeException("Can't read default xslt template", ex);
        }

        // The update happens only after the new bytes are in place on the selected object.
        migrationTemplateDao.update(restSenderMigrationTemplate, inBatchMode);
        log.info("'/rest/sender-default.xslt' migration template was updated");
    }
}
