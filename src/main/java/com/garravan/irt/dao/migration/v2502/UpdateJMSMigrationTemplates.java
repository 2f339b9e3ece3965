/*
 * Refreshes two related migration templates per organization, "retry for jms sender default" and
 * "retry for jms receiver default", loading each one's XSLT from the matching file under the v2502
 * classpath folder. The pair is treated as a unit. Both must be present before anything changes,
 * both payloads are read before either is saved, and the two updates use the caller's inBatchMode
 * flag. If either template is missing, the organization is only logged.
 */
package com.garravan.irt.dao.migration.v2502;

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
public class UpdateJMSMigrationTemplates extends DataMigration {

    /**
     * Key supplied to the DataMigration base through getPropertyName.
     */
    private static final String PROPERTY_NAME = "jmsMigrationTemplatesV2502AreUpdated";
    private final MigrationTemplateDao migrationTemplateDao;
    private final ResourceLoader resourceLoader;

    public UpdateJMSMigrationTemplates(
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

        MigrationTemplate jmsRetrySenderMigrationTemplate = null;
        MigrationTemplate jmsRetryReceiverMigrationTemplate = null;
        // Unlike the single-template migrations, this loop has no break, so with duplicate names
        // the last match wins. For example, [sender A, receiver B, sender C] keeps C as the sender
        // template and B as the receiver template.
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            if ("retry for jms sender default".equals(migrationTemplate.getName())) {
                jmsRetrySenderMigrationTemplate = migrationTemplate;
            } else if ("retry for jms receiver default".equals(migrationTemplate.getName())) {
                jmsRetryReceiverMigrationTemplate = migrationTemplate;
            }
        }

        // Requiring both templates means an organization that has only one of them gets neither
        // updated, so the pair never ends up half refreshed.
        if (jmsRetrySenderMigrationTemplate == null || jmsRetryReceiverMigrationTemplate == null) {
            log.info("'/retry/jms/sender-default.xslt' and '/retry/jms/receiver-default.xslt' migration templates were not updated");
            return;
        }

        // Both files are read before any update. If the receiver file fails after the sender
        // payload is set, the exception skips both update calls, and the sender change stays only
        // on the in-memory object.
        try {
            jmsRetrySenderMigrationTemplate.setXsltPayload(IOUtils.toByteArray(
                    resourceLoader.getResource("classpath:v2502/pitocpimigrationtemplates/retry/jms/sender-default.xslt").getInputStream()
            ));
            jmsRetryReceiverMigrationTemplate.setXsltPayload(IOUtils.toByteArray(
                    resourceLoader.getResource("classpath:v2502/pitocpimigrationtemplates/retry/jms/receiver-default.xslt").getInputStream()
            ));
        } catch (IOException ex) {
            throw new RuntimeException("Can't read default xslt template", ex);
        }

        // The sender is written before the receiver. Whether a failure in the second call also
        // undoes the first depends on the transaction set up by the base class.
        migrationTemplateDao.update(jmsRetrySenderMigrationTemplate, inBatchMode);
        migrationTemplateDao.update(jmsRetryReceiverMigrationTemplate, inBatchMode);
        log.info("'/retry/jms/sender-default.xslt' and '/retry/jms/receiver-default.xslt' migration templates were updated");
    }
}
