/*
 * Runs a one-off data migration once per organization; each subclass names the property that
 * records whether it has run and supplies the work for one organization. process loads every
 * organization and gives each its own transaction. In it, process reads that property and, only
 * when its value is "false", calls processForOrganization and then sets the property to "true". A
 * failure for one organization rolls back both its work and the flag, so it is retried on a later
 * run while the others keep their results.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Organization;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@RequiredArgsConstructor
public abstract class DataMigration {
    protected final PlatformTransactionManager platformTransactionManager;
    protected final OrganizationDao organizationDao;
    protected final PropertyDao propertyDao;
    protected final String deploymentType;

    protected String getMigrationName() {
        return this.getClass().getSimpleName();
    }

    protected abstract String getPropertyName();

    public void processOnlyForCloud(boolean batchMode) {
        // Compares against the title of the CLOUD deployment type; any other value, including
        // null, skips the whole migration.
        if (!DeploymentType.CLOUD.getTitle().equals(deploymentType)){
            log.debug("Skipped {} migration", getMigrationName());
            return;
        }
        process(batchMode);
    }


    public void process(boolean batchMode) {
        log.debug("Processing data migration: {}, batch mode: {}", getMigrationName(), batchMode);
        try {
            List<Organization> organizations = organizationDao.getAllOrganizations();
            for (Organization organization : organizations) {
                String organizationId = organization.getId();
                // A new template per organization gives each one its own transaction, so commits
                // and rollbacks do not affect the others.
                TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
                tmpl.execute(status -> {
                    try {
                        Property property = propertyDao.getByOrganizationIdAndName(organizationId, getPropertyName(), batchMode);
                        // A value of "true", or any value other than "false", leaves the
                        // organization untouched; a missing property is only logged and no
                        // property is created.
                        if (property != null && property.getValue().equals("false")) {
                            processForOrganization(organizationId, batchMode);
                            markMigrationAsCompleted(property, getPropertyName(), organizationId, batchMode);
                        } else if (property == null) {
                            log.debug("Migration property {} wasn't found", getPropertyName());
                        }

                    } catch (Exception processingException) {
                        log.warn(String.format("Couldn't process migration %s for organization %s: ", getMigrationName(), organizationId), processingException);
                        // Marking the transaction rollback-only undoes this organization's changes
                        // and leaves the flag at "false"; the loop then moves on to the next
                        // organization.
                        status.setRollbackOnly();
                    }
                    return null;
                });
            }
        } catch (Exception ex) {
            // Reached when loading organizations fails or an error escapes a transaction; the
            // remaining organizations are then not processed.
            log.error(String.format("Couldn't process migration %s: ", getMigrationName()), ex);
        }
    }

    protected abstract void processForOrganization(String organizationId, boolean batchMode);

    /**
     * Sets the flag to "true", inserting a new property for the organization when none is given
     * and updating the given one otherwise.
     */
    protected void markMigrationAsCompleted(Property property, String propertyName, String organizationId, boolean batchMode) {
        if (property == null) {
            property = new Property();
            property.setName(propertyName);
            property.setOrganizationId(organizationId);
            property.setValue("true");
            propertyDao.insert(
                property,
                batchMode
            );
        } else {
            property.setValue("true");
            propertyDao.update(
                property,
                batchMode
            );
        }
    }
}
