/*
 * Decides whether an integration object keeps a sender scenario and, if so, loads that scenario
 * through IntegrationObjectDao with its object data and test configuration filled. The object
 * passed in is changed in place, and nothing is returned.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
@Slf4j
@RequiredArgsConstructor
public class IntegrationObjectModelInitializationService {

    private final IntegrationObjectDao integrationObjectDao;

    /**
     * An object whose test configuration runs on a sender scenario gets that scenario (with its
     * object data and test configuration); otherwise its sender scenario is cleared.
     */
    public void initSenderScenarioIfNeeds(IntegrationObject integrationObject) {
        IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
        // Any of the three conditions clears the sender scenario, so a stale one left from an
        // earlier call never survives.
        if (testConfiguration == null || !testConfiguration.isRunOnSenderScenario() || testConfiguration.getSenderScenarioId() == null) {
            integrationObject.setSenderScenario(null);
            return;
        }
        // The search is limited to the object's own organization and to the single scenario id.
        IntegrationObjectSearchCriteria criteria = IntegrationObjectSearchCriteria.builder(integrationObject.getOrganizationId())
            .integrationObjectIds(Collections.singletonList(testConfiguration.getSenderScenarioId()))
            .initObjectData(true)
            .initTestConfiguration(true)
            .build();
        List<IntegrationObject> senderScenarios = integrationObjectDao.searchByCriteria(criteria);
        if (senderScenarios.isEmpty()) {
            log.warn("Sender scenario {} of integration object {} wasn't found", testConfiguration.getSenderScenarioId(), integrationObject.getId());
        }
        // A scenario that is not found leaves the sender scenario null after the warning. When
        // several results come back, only the first is used.
        integrationObject.setSenderScenario(senderScenarios.isEmpty() ? null : senderScenarios.get(0));
    }
}
