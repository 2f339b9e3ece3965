/*
 * Synchronizes one organization's migration templates with the set built by
 * MigrationTemplateUtils.getMigrationTemplates. processForOrganization indexes the stored
 * templates by name, inserts each built template whose name is absent, and calls update for each
 * one whose name is already present. It then logs both counts. Stored templates whose names are
 * not in the built set are left alone. Unlike the other migrations here, it also overrides
 * getMigrationName, and the DAO calls take no batch-mode flag.
 */
package com.garravan.irt.dao.migration.v2506;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.util.MigrationTemplateUtils;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class SecondaryMigrationTemplatesInitializationForCloud extends DataMigration {

    private static final String PROPERTY_NAME = "secondaryMigrationTemplatesInitializationForCloudIsDone";

    private final MigrationTemplateDao migrationTemplateDao;

    public SecondaryMigrationTemplatesInitializationForCloud(PlatformTransactionManager transactionManager,
                                                             OrganizationDao organizationDao,
                                                             PropertyDao propertyDao,
                                                             @Value("${irt.deployment-type}") String deploymentType,
                                                             MigrationTemplateDao migrationTemplateDao) {
        super(transactionManager, organizationDao, propertyDao, deploymentType);
        this.migrationTemplateDao = migrationTemplateDao;
    }

    @Override
    protected String getMigrationName() {
        // Returns a fixed name instead of relying on whatever the base class would produce.
        return "SecondaryMigrationTemplatesInitializationForCloud";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean inBatchMode) {
        List<MigrationTemplate> existingMigrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId);
        // The lookup map is keyed by template name, so the later insert-or-update decision relies
        // on names alone, not on ids.
        Map<String, MigrationTemplate> existingMigrationTemplatesMap = Utils.buildIdToObjectMap(existingMigrationTemplates, MigrationTemplate::getName);
        List<MigrationTemplate> migrationTemplates = MigrationTemplateUtils.getMigrationTemplates(organizationId);
        int createdMigrationTemplatesCount = 0;
        int updatedMigrationTemplatesCount = 0;
        // Example: with 10 built templates and 7 of their names already stored, 3 are inserted and
        // 7 are updated, and the log reports "3 ... created, 7 ... updated".
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            MigrationTemplate existingMigrationTemplate = existingMigrationTemplatesMap.get(migrationTemplate.getName());
            if (existingMigrationTemplate == null) {
                migrationTemplateDao.insert(migrationTemplate);
                createdMigrationTemplatesCount++;
            } else {
                // The update receives the freshly built template, not the stored one found in the
                // map. Anything the stored object carries is not copied over here.
                migrationTemplateDao.update(migrationTemplate);
                updatedMigrationTemplatesCount++;
            }
        }
        log.info("{} migration templates were created, {} were updated", createdMigrationTemplatesCount, updatedMigrationTemplatesCount);
    }
}
