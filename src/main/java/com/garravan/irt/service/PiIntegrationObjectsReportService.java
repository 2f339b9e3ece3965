/*
 * Builds a migration overview report for one agent of an organization. It loads the agent's
 * non-deleted integration objects of the ICO and receiver-determination types through the
 * integration object service. It then passes them, with the interval type, to the migration
 * overview report service and returns the report bytes that service produces.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.devops.pitocpimigration.report.MigrationOverviewReportService;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class PiIntegrationObjectsReportService {

    private final IntegrationObjectService integrationObjectService;
    private final MigrationOverviewReportService migrationOverviewReportService;

    public byte[] generateReport(String agentId, String intervalType, String organizationId) {
        log.debug("#generateReport: agentId={}, intervalType={}, organizationId={}", agentId, intervalType, organizationId);
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);
        integrationObjectFilter.setCountOfObjectsOnPage(0);
        // No objects are skipped, so the result starts from the first matching object.
        integrationObjectFilter.setCountOfSkippedObjects(0);
        // Objects flagged as deleted are kept out of the report.
        integrationObjectFilter.setDeleted(false);
        // Only these two types are loaded, so objects of any other type never reach the report.
        integrationObjectFilter.setObjectTypes(Arrays.asList(IntegrationObjectType.ICO, IntegrationObjectType.RECEIVER_DETERMINATION));

        List<IntegrationObject> integrationObjects = integrationObjectService.getIntegrationObjectsByFilter(integrationObjectFilter).getIntegrationObjects();
        // The agent, interval type and organization are passed through unchanged, and this method
        // does not check the interval type's value.
        return migrationOverviewReportService.generateReport(
                integrationObjects,
                agentId,
                intervalType,
                organizationId
        );
    }
}
