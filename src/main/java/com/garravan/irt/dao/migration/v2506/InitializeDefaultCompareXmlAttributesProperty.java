/*
 * Sets the compareXmlAttributes flag to true in the additional data of every comparison setting
 * that belongs to one organization. processForOrganization searches the settings with an
 * organization-scoped criteria object. For each one it changes the deserialized additional data,
 * serializes it back, and stores the data through ComparisonSettingsDao, passing the inBatchMode
 * flag. At the end it logs how many settings it changed.
 */
package com.garravan.irt.dao.migration.v2506;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitializeDefaultCompareXmlAttributesProperty extends DataMigration {

    /**
     * Key returned to the DataMigration base by getPropertyName.
     */
    private static final String PROPERTY_NAME = "compareXmlAttributesPropertyIsInitialized";

    private final ComparisonSettingsDao comparisonSettingsDao;

    public InitializeDefaultCompareXmlAttributesProperty(PlatformTransactionManager transactionManager,
                                                         OrganizationDao organizationDao,
                                                         PropertyDao propertyDao,
                                                         @Value("${irt.deployment-type}") String deploymentType,
                                                         ComparisonSettingsDao comparisonSettingsDao) {
        super(transactionManager, organizationDao, propertyDao, deploymentType);
        this.comparisonSettingsDao = comparisonSettingsDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean inBatchMode) {
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(organizationId);
        List<ComparisonSettings> comparisonSettings = comparisonSettingsDao.searchByCriteria(comparisonSettingsSearchCriteria, inBatchMode);

        // Only a null result is handled here. An empty list skips the loop and logs a count of 0.
        if (Objects.isNull(comparisonSettings)) {
            log.debug("comparisonSettings are empty for organizationId: {}", organizationId);
            return;
        }
        int counter = 0;
        for (ComparisonSettings comparisonSetting : comparisonSettings) {
            ComparisonSettingsData comparisonSettingsData = comparisonSetting.getComparisonSettingsData();
            // The flag is forced to true whatever its previous value, so every setting of the
            // organization ends with attribute comparison on.
            comparisonSettingsData
                    .getDeserializedAdditionalData()
                    .setCompareXmlAttributes(true);
            // The change is made on the deserialized form, so it is serialized back into the data
            // object before the DAO update. Keep this order when adding more fields.
            comparisonSettingsData.serializeAdditionalData();
            comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, inBatchMode);
            counter++;
        }
        // The counter equals the number of settings returned. Five settings, for example, give
        // five updates and a logged count of 5.
        log.info("comparison setting was set to default true for {} objects", counter);
    }
}
