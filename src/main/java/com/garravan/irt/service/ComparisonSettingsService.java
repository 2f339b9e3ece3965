/*
 * Picks the comparison settings for a message exchange. It resolves the organization from the
 * integration object, loads that organization's settings and lets ComparisonSettings choose among
 * them in memory.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ComparisonSettingsService {

    private final ComparisonSettingsDao comparisonSettingsDao;
    private final IntegrationObjectDao integrationObjectDao;

    /**
     * The rules are those of the integration object's organization; the most specific one for the
     * given ids wins (see ComparisonSettings.getMostSuitableComparisonSettings). Null if none fits.
     */
    public ComparisonSettings getMostSuitableComparisonSettings(
        String message,
        String partner,
        String testCaseId,
        String integrationObjectId,
        boolean batchMode
    ) {
        // Callers pass only the integration object id; the organization is derived here, so only
        // that organization's settings are loaded.
        String organizationId = integrationObjectDao.getOrganizationIdByIntegrationObjectId(integrationObjectId, batchMode);
        // All settings of the organization are loaded. The narrowing by message, partner, test
        // case and object happens in the static method.
        List<ComparisonSettings> comparisonSettingsList = comparisonSettingsDao.searchByCriteria(new ComparisonSettingsSearchCriteria(organizationId), batchMode);
        return ComparisonSettings.getMostSuitableComparisonSettings(comparisonSettingsList, message, partner, testCaseId, integrationObjectId);
    }
}
