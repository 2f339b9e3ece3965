/*
 * Attaches IntegrationObject instances to already-loaded TestRun objects. Each method gathers ids
 * from the runs, runs one organization-scoped search with object data and test configuration
 * loaded, indexes the results by id and writes them back onto each run in place.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.toMap;

@Component
@DaoComponent
@Slf4j
@AllArgsConstructor
public class TestRunModelInitializationService {

    IntegrationObjectModelInitializationService integrationObjectModelInitializationService;
    private final IntegrationObjectDao integrationObjectDao;

    public void initTestIntegrationObjects(
            List<TestRun> testRuns,
            String organizationId
    ) {
        // The ids are not de-duplicated here, so several runs may share one test object and all
        // receive the same instance.
        List<String> integrationObjectIds = testRuns.stream()
                .map(TestRun::getTestObjectId)
                .toList();
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria =
                IntegrationObjectSearchCriteria.builder(organizationId)
                        .integrationObjectIds(integrationObjectIds)
                        .initObjectData(true)
                        .initTestConfiguration(true)
                        .build();
        // Collectors.toMap throws IllegalStateException if the search returns two entities with
        // the same id.
        Map<String, IntegrationObject> integrationObjectsMap =
                integrationObjectDao.searchByCriteria(
                                integrationObjectSearchCriteria
                        )
                        .stream()
                        .collect(toMap(
                                AbstractEntity::getId,
                                Function.identity()
                        ));

        // A run whose test object id was not found by the search gets null.
        testRuns.forEach(testRun -> testRun.setTestIntegrationObject(integrationObjectsMap.get(testRun.getTestObjectId())));
    }


    public void initSenderIntegrationObjectIfRequired(
            List<TestRun> testRuns,
            String organizationId
    ) {
        // Each run must have deserialized additional data with a used test configuration, or this
        // throws NullPointerException. Runs without a sender id are dropped so that only real ids
        // are searched.
        List<String> senderScenarioIds = testRuns.stream()
                .map(testRun -> testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getSenderScenarioId())
                .filter(Objects::nonNull)
                .toList();
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria =
                IntegrationObjectSearchCriteria.builder(organizationId)
                        .integrationObjectIds(senderScenarioIds)
                        .initObjectData(true)
                        .initTestConfiguration(true)
                        .build();
        Map<String, IntegrationObject> senderScenarioIntegrationObjectsMap =
                integrationObjectDao.searchByCriteria(
                                integrationObjectSearchCriteria
                        )
                        .stream()
                        .collect(toMap(
                                AbstractEntity::getId,
                                Function.identity()
                        ));

        // The sender id is read again per run. Runs without a sender are set to null, which also
        // clears any sender set by an earlier call.
        testRuns.forEach(testRun -> {
            String senderScenarioId = testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getSenderScenarioId();
            if (senderScenarioId != null) {
                testRun.setSenderIntegrationObject(senderScenarioIntegrationObjectsMap.get(senderScenarioId));
            } else {
                testRun.setSenderIntegrationObject(null);
            }
        });
    }
}
