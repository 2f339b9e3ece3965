/*
 * Deletes an organization's B2B migration items that reference any of the given ids: group ids in
 * one method, integration object ids in the other. Each method loads all the organization's items
 * through the DAO, filters them in memory, collects their entity ids and makes one delete call. A
 * null or empty id list returns before any DAO access.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class B2BMigrationItemDeletionService {

    private final B2BMigrationItemDao b2BMigrationItemDao;

    public void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, String organizationId) {
        log.debug("#deleteByTrackedObjectGroupIds: trackedObjectGroupIds={}, organizationId={}", trackedObjectGroupIds, organizationId);
        if (CollectionUtils.isEmpty(trackedObjectGroupIds)) {
            return;
        }

        // An item matches if its operation mapping group id or its agreement group id is in the
        // list. For example, [g1] matches an item whose agreement group is g1 even when its
        // mapping group is g2.
        List<String> b2bMigrationItemIdsToDelete = b2BMigrationItemDao.selectByOrganizationId(organizationId).stream()
            .filter(b2BMigrationItem ->
                trackedObjectGroupIds.contains(b2BMigrationItem.getOperationMappingGroupId()) ||
                trackedObjectGroupIds.contains(b2BMigrationItem.getAgreementGroupId())
            )
            .map(AbstractEntity::getId)
            .toList();

        // Skips the delete call when nothing matched, so the DAO never receives an empty id list.
        if (b2bMigrationItemIdsToDelete.isEmpty()) {
            log.debug("No b2b migration items will be deleted for organization {}", organizationId);
            return;
        }

        log.debug("{} b2b migration items will be deleted for organization {}", b2bMigrationItemIdsToDelete.size(), organizationId);
        b2BMigrationItemDao.deleteByIds(b2bMigrationItemIdsToDelete);
    }

    public void deleteByIntegrationObjectIds(List<String> integrationObjectIds, String organizationId, boolean batchMode) {
        log.debug("#deleteByIntegrationObjectIds: integrationObjectIds={}, organizationId={}, batchMode={}", integrationObjectIds, organizationId, batchMode);
        if (CollectionUtils.isEmpty(integrationObjectIds)) {
            return;
        }

        // Same either-field rule as above, applied to the CPI iflow and B2B scenario integration
        // object ids.
        List<String> b2bMigrationItemIdsToDelete = b2BMigrationItemDao.selectByOrganizationId(organizationId).stream()
            .filter(b2BMigrationItem ->
                integrationObjectIds.contains(b2BMigrationItem.getCpiIflowIntegrationObjectId()) ||
                integrationObjectIds.contains(b2BMigrationItem.getB2bScenarioIntegrationObjectId())
            )
            .map(AbstractEntity::getId)
            .toList();

        if (b2bMigrationItemIdsToDelete.isEmpty()) {
            log.debug("No b2b migration items will be deleted for organization {}", organizationId);
            return;
        }

        log.debug("{} b2b migration items will be deleted for organization {}", b2bMigrationItemIdsToDelete.size(), organizationId);
        // batchMode goes unchanged to the DAO's two-argument delete.
        b2BMigrationItemDao.deleteByIds(b2bMigrationItemIdsToDelete, batchMode);
    }
}
