/*
 * A scheduled cleanup that removes old standalone test runs for one organization at a time. The
 * inherited job machinery is built from the two Camel route names and the cron expression passed
 * to the superclass, and it is expected to call doInternal with one organization id. doInternal
 * then turns the organization's lifetime setting into a cutoff date, selects the ids of older test
 * runs through the mapper, and deletes them through the service. The two injected collaborators
 * are used only inside that call.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.service.TestRunService;
import com.hazelcast.core.HazelcastInstance;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Removes the test runs, with their results, that were run before the lifetime
 * ("testingResultsLifetime", days) ends; runs of test suites are kept.
 */
@Slf4j
@Component
public class TestingResultsCleanerJob extends OrganizationPropertyJob {

    public static final String LIFETIME_PROPERTY = "testingResultsLifetime";

    @Getter
    private final Logger logger = log;
    private final TestRunMapper testRunMapper;
    private final TestRunService testRunService;

    public TestingResultsCleanerJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        TestRunMapper testRunMapper,
        TestRunService testRunService
    ) throws Exception {
        // Read as a six-field cron expression with seconds first, "0 30 3 1 Jan,Apr,Jul,Oct *"
        // fires at 03:30:00 on the first day of January, April, July and October.
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "testingResultsCleaner", "Testing results cleaner", "0 30 3 1 Jan,Apr,Jul,Oct *",
            Constants.CoreRoutes.TESTING_RESULT_CLEANER_SCHEDULER_ROUTE, Constants.CoreRoutes.TESTING_RESULT_CLEANER_ROUTE);
        this.testRunMapper = testRunMapper;
        this.testRunService = testRunService;
    }

    @Override
    protected void doInternal(String organizationId) {
        // The cutoff date comes from the inherited getLifetimeBoundary, which is given this
        // organization and the name of the lifetime property.
        Date left = getLifetimeBoundary(organizationId, LIFETIME_PROPERTY);
        // Only runs whose testing template run id is null are selected, so runs that belong to a
        // suite run are never picked up here.
        List<String> testRunIds = testRunMapper.selectTestRunIdsWhichAreOlderThanDateAndTestingTemplateRunIdIsNull(left, organizationId);
        // The service is called only when at least one id was found.
        if (!testRunIds.isEmpty()) {
            testRunService.deleteByIds(testRunIds, organizationId);
        }
        // This line is logged even when the count is 0, so every pass leaves a record of its
        // cutoff.
        log.info("{} test runs run before {} were removed for organization {}", testRunIds.size(), left, organizationId);
    }
}
