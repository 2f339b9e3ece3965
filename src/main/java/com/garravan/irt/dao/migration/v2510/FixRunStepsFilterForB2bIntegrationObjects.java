/*
 * For one organization, finds B2B scenario integration objects and the comparison settings linked
 * to them, and changes any whose run-steps selection strategy is INCLUDE_RUN_STEPS to
 * EXCLUDE_RUN_STEPS with a null filter. Test configurations are written back by re-serializing the
 * object's in-memory test configuration into the external configuration store entry that carries
 * its id. Shared configurations are re-serialized from their deserialized additional data and
 * saved through the comparison settings DAO. Entries already on another strategy are skipped, so a
 * second run finds nothing more to change. The counts of both kinds of update feed one log line at
 * the end.
 */
package com.garravan.irt.dao.migration.v2510;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import static com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
import static com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy.INCLUDE_RUN_STEPS;

@Slf4j
@Service
public class FixRunStepsFilterForB2bIntegrationObjects extends DataMigration {

    /**
     * Returned from getPropertyName; this string is the only thing the migration hands back to the
     * base class through that method.
     */
    private static final String PROPERTY_NAME = "runStepsFilterForB2bIntegrationObjectsFixed";

    private final IntegrationObjectDao integrationObjectDao;
    private final ComparisonSettingsDao comparisonSettingsDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    public FixRunStepsFilterForB2bIntegrationObjects(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        IntegrationObjectDao integrationObjectDao,
        ComparisonSettingsDao comparisonSettingsDao,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        @Value("${irt.deployment-type}")
        String deploymentType
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.integrationObjectDao = integrationObjectDao;
        this.comparisonSettingsDao = comparisonSettingsDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Both counters are used only to choose and fill the closing log message.
        int countOfUpdatedTestConfigurations = 0;
        int countOfUpdatedSharedConfigurations = 0;

        // The criteria ask for B2B scenarios with the test configuration initialized, which the
        // first loop below then reads through getTestConfiguration.
        List<IntegrationObject> b2bIntegrationObjects = integrationObjectDao.searchByCriteria(
            IntegrationObjectSearchCriteria
                .builder(organizationId)
                .objectType(IntegrationObjectType.B2B_SCENARIO)
                .initTestConfiguration(true)
                .build(),
            batchMode
        );
        // A set of ids gives a fast membership test for the filter below, and duplicate ids
        // collapse into one entry.
        Set<String> b2bIntegrationObjectIds = b2bIntegrationObjects.stream()
            .map(IntegrationObject::getId)
            .collect(Collectors.toSet());

        // Every comparison setting of the organization is loaded and then narrowed in memory. For
        // example, with B2B ids {A, B} and settings linked to A, C and null, only the one linked
        // to A is kept.
        List<ComparisonSettings> sharedConfigsRelatedToB2bIntegrationObjects = comparisonSettingsDao
            .searchByCriteria(
                new ComparisonSettingsSearchCriteria(organizationId),
                batchMode
            )
            .stream()
            .filter(
                sharedConfig -> sharedConfig.getIntegrationObjectId() != null
                    && b2bIntegrationObjectIds.contains(sharedConfig.getIntegrationObjectId())
            )
            .toList();

        for (IntegrationObject b2bIntegrationObject : b2bIntegrationObjects) {
            // Without a test configuration id there is no store entry to load and rewrite, so the
            // object is skipped.
            if (b2bIntegrationObject.getTestConfigurationId() == null) {
                continue;
            }
            IntegrationObject.TestConfiguration testConfiguration = b2bIntegrationObject.getTestConfiguration();
            // Only INCLUDE_RUN_STEPS is changed, and every other strategy is left as it is.
            if (testConfiguration.getRunStepsSelectionStrategy() != INCLUDE_RUN_STEPS) {
                continue;
            }
            testConfiguration.setRunStepsSelectionStrategy(EXCLUDE_RUN_STEPS);
            // The old filter is dropped rather than carried over to the exclude strategy, so
            // nothing is excluded afterwards.
            testConfiguration.setRunStepsFilter(null);
            // The stored entry is loaded by id, and its payload is replaced wholesale by the
            // serialized form of the modified in-memory configuration.
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(
                b2bIntegrationObject.getTestConfigurationId(),
                batchMode
            );
            testConfigurationEntry.setPayload(
                IntegrationObject.serializeTestConfiguration(testConfiguration)
                    .getBytes(StandardCharsets.UTF_8)
            );
            // The size is the UTF-8 byte length, not the character count; a payload holding "é"
            // counts 2 bytes for that character.
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
            countOfUpdatedTestConfigurations++;
        }
        for (ComparisonSettings sharedConfig : sharedConfigsRelatedToB2bIntegrationObjects) {
            ComparisonSettingsData comparisonSettingsData = sharedConfig.getComparisonSettingsData();
            // The same rule as for test configurations applies: only INCLUDE_RUN_STEPS entries are
            // rewritten.
            if (comparisonSettingsData.getDeserializedAdditionalData().getRunStepsSelectionStrategy() != INCLUDE_RUN_STEPS) {
                continue;
            }
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(EXCLUDE_RUN_STEPS);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(null);
            // Writes the modified deserialized data back into its serialized form before the
            // update, so that the record being saved carries the new strategy and the cleared
            // filter.
            comparisonSettingsData.serializeAdditionalData();
            comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
            countOfUpdatedSharedConfigurations++;
        }
        if (countOfUpdatedTestConfigurations == 0 && countOfUpdatedSharedConfigurations == 0) {
            log.info("No affected test configurations or shared configurations were found");
        } else {
            log.info("Run steps filter was fixed for {} test configurations and {} shared configurations", countOfUpdatedTestConfigurations, countOfUpdatedSharedConfigurations);
        }
    }
}
