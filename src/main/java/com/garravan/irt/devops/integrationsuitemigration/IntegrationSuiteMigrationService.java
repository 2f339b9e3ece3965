/*
 * Builds the migration overview and manages custom name mappings for composite landscapes returned
 * by CompositeLandscapeSearchService. The name rules always come from the additional data of the
 * migrated composite landscape's last landscape, found through getLastHop. The overview applies
 * those rules to match migrated objects to target objects by a type|name key, and the custom
 * mapping methods preview or edit the same rule list. Only updateCustomMappings writes, through
 * LandscapeDao, and only to that last landscape.
 */
package com.garravan.irt.devops.integrationsuitemigration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Migration of a landscape's objects to Integration Suite. The overview lists each object across
 * the migrated composite landscape, followed by the same object in the target composite landscape.
 * The name an object gets on the target is decided by the name mapping rules of the migrated
 * landscape's last hop; a custom mapping is a rule for exactly one source name, placed before the
 * general rules.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationSuiteMigrationService {

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;

    public List<IntegrationSuiteMigrationEntity> getIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId,
                                                                                     String targetCompositeLandscapeId,
                                                                                     String organizationId) {
        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, false);
        // getLastHop throws when the composite landscape has no landscapes, before any overview
        // item is read.
        ParameterMappingRules nameMappingRules = getLastHop(migrationCompositeLandscape).getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        Map<String, CompositeLandscapeOverviewItem> targetItems = new HashMap<>();
        // A blank target id leaves targetItems empty, so every entity then holds only the migrated
        // items.
        if (StringUtils.isNotBlank(targetCompositeLandscapeId)) {
            CompositeLandscape targetCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(targetCompositeLandscapeId, organizationId, false);
            for (CompositeLandscapeOverviewItem item : compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(targetCompositeLandscape, false, organizationId, false)) {
                // Target items are keyed by type name and by the name on their first system. A
                // later item with the same key replaces an earlier one.
                targetItems.put(key(item.getTrackedObjectType().name(), firstName(item)), item);
            }
        }

        List<IntegrationSuiteMigrationEntity> entities = new ArrayList<>();
        for (CompositeLandscapeOverviewItem item : compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(migrationCompositeLandscape, false, organizationId, false)) {
            IntegrationSuiteMigrationEntity entity = new IntegrationSuiteMigrationEntity(item);
            addItems(entity, item);
            // The object on the last system of the migrated landscape decides the target name, and
            // the info list must not be empty. When that object is absent, the name on the first
            // system is used unchanged. Example: if the last object is named N and the rules map
            // it to M, the lookup key is the type name followed by "|M".
            TrackedObject lastObject = item.getTrackedObjectExtendedInfoList().get(item.getTrackedObjectExtendedInfoList().size() - 1).getTrackedObject();
            String targetName = lastObject == null ? firstName(item) : nameMappingRules.getTargetTechnicalName(lastObject);
            // Target items whose key matches no migrated item never appear in any entity.
            CompositeLandscapeOverviewItem targetItem = targetItems.get(key(item.getTrackedObjectType().name(), targetName));
            if (targetItem != null) {
                addItems(entity, targetItem);
            }
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Each object with its name on the target, as the name mapping rules (custom ones first) give
     * it; the displayed name is kept.
     */
    public List<CustomMappingData> getCustomMappingDataList(String migrationCompositeLandscapeId, List<String> trackedObjectIds, String organizationId) {
        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, false);
        ParameterMappingRules nameMappingRules = getLastHop(migrationCompositeLandscape).getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        List<CustomMappingData> customMappingDataList = new ArrayList<>();
        for (String trackedObjectId : trackedObjectIds) {
            // Objects are looked up one at a time, and the first missing id aborts the whole call
            // with no partial result.
            TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, false);
            if (trackedObject == null) {
                throw new ApplicationException(String.format("Can't find tracked object by id %s", trackedObjectId));
            }
            CustomMappingData customMappingData = new CustomMappingData();
            customMappingData.setObjectType(trackedObject.getObjectType());
            customMappingData.setSourceTechnicalName(trackedObject.getName());
            customMappingData.setSourceDisplayedName(trackedObject.getDisplayedName());
            // The target name is computed from the whole tracked object by the same rule list that
            // updateCustomMappings edits.
            customMappingData.setTargetTechnicalName(nameMappingRules.getTargetTechnicalName(trackedObject));
            customMappingData.setTargetDisplayedName(trackedObject.getDisplayedName());
            customMappingDataList.add(customMappingData);
        }
        return customMappingDataList;
    }

    /**
     * A custom mapping replaces an earlier one of the same source name; one without a new name
     * removes it. Invalid rules are refused before anything is stored.
     */
    public void updateCustomMappings(UpdateCustomMappingsRequest request, String organizationId) {
        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            request.getMigrationCompositeLandscapeId(), organizationId, false);
        Landscape lastHop = getLastHop(migrationCompositeLandscape);
        // The list is edited in place. The validation and serialization below read the rules again
        // from the same last hop, and no other landscape is changed.
        List<ParameterMappingRules.Rule> rules = lastHop.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getRules();
        for (UpdateCustomMappingsRequest.CustomMapping customMapping : request.getCustomMappings()) {
            // A blank source name aborts the request. Mappings already applied in memory are not
            // stored, because storing happens only at the end.
            if (StringUtils.isBlank(customMapping.getSourceTechnicalName())) {
                throw new ApplicationException("A custom mapping must name its source object");
            }
            // Pattern.quote turns the name into a literal pattern, so '.' or '*' in it match only
            // themselves. The quoted text is also the key for finding an earlier custom rule for
            // that name.
            String sourcePattern = Pattern.quote(customMapping.getSourceTechnicalName());
            // Removes only rules whose pattern text equals the quoted name exactly, so general
            // rules stay.
            rules.removeIf(rule -> sourcePattern.equals(rule.getSourcePattern()));
            if (StringUtils.isNotBlank(customMapping.getNewTargetTechnicalName())) {
                // The new rule is inserted at index 0 so that it precedes the general rules, and
                // quoteReplacement keeps '$' and '\' in the new name literal. Within one request,
                // a later mapping for the same source removes the earlier one, and the last
                // inserted mapping ends up first.
                rules.add(0, new ParameterMappingRules.Rule(sourcePattern, Matcher.quoteReplacement(customMapping.getNewTargetTechnicalName())));
            }
        }
        // An empty string means the edited rules are valid. Otherwise the message is thrown and
        // nothing is stored.
        String validationErrors = lastHop.getDeserializedAdditionalData().getCommonObjectNameMappingRules().validateMappingRules();
        if (!validationErrors.isEmpty()) {
            throw new ApplicationException(validationErrors);
        }
        // Serializing before landscapeDao.update puts the edited rules into the landscape that is
        // written.
        lastHop.serializeAdditionalData();
        landscapeDao.update(lastHop, false);
    }

    /**
     * Appends one entry per system of the item, in the item's system order. It is called first for
     * the migrated item and then for the matching target item, which gives an entity its
     * migrated-then-target order.
     */
    private static void addItems(IntegrationSuiteMigrationEntity entity, CompositeLandscapeOverviewItem item) {
        for (TrackedObjectExtendedInfo info : item.getTrackedObjectExtendedInfoList()) {
            IntegrationSuiteMigrationEntity.Item entityItem = new IntegrationSuiteMigrationEntity.Item();
            entityItem.setTrackedObjectName(info.getTrackedObjectShortInfo().getName());
            entityItem.setTrackedObject(info.getTrackedObject());
            entityItem.setLastResult(info.getLastResult());
            entityItem.setTestRunsCount(info.getTestRunsCount());
            entity.getItems().add(entityItem);
        }
    }

    /**
     * Takes the last landscape in the composite landscape's list order as the hop whose name rules
     * apply to the migration.
     */
    private static Landscape getLastHop(CompositeLandscape compositeLandscape) {
        if (compositeLandscape.getLandscapes().isEmpty()) {
            throw new ApplicationException(String.format("Composite landscape %s has no landscapes", compositeLandscape.getName()));
        }
        return compositeLandscape.getLandscapes().get(compositeLandscape.getLandscapes().size() - 1);
    }

    /**
     * Returns the name on the first system; List.get throws IndexOutOfBoundsException when the
     * item has no systems.
     */
    private static String firstName(CompositeLandscapeOverviewItem item) {
        return item.getTrackedObjectExtendedInfoList().get(0).getTrackedObjectShortInfo().getName();
    }

    /**
     * Joins type and name with '|'; for example, type name T and name Orders give "T|Orders".
     */
    private static String key(String type, String name) {
        return type + "|" + name;
    }
}
