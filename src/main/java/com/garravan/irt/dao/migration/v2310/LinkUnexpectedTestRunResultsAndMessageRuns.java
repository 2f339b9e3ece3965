/*
 * Creates missing links between each organization's test run results with status UNEXPECTED and
 * the message runs that share both their test run id and inbound message id.
 * processForOrganization counts those results, reads them in pages of 1000 ordered by ID, looks up
 * candidate message runs for each page, and matches them through a "testRunId|inboundMessageId"
 * key. Pairs not yet linked are gathered in a map from message run id to result ids, and all links
 * are written after the last page is read. It runs inside the transaction that DataMigration opens
 * for the organization, which then marks it complete.
 */
package com.garravan.irt.dao.migration.v2310;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.MessageRunToTestRunResultLink;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class LinkUnexpectedTestRunResultsAndMessageRuns extends DataMigration {

    private static final String PROPERTY_NAME = "unexpectedTestRunResultsAndMessageRunsAreLinked";
    /**
     * Page size used both for the page count and for each page's skip offset.
     */
    private static final int COUNT_ON_PAGE = 1000;

    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;

    public LinkUnexpectedTestRunResultsAndMessageRuns(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TestRunResultDao testRunResultDao,
        MessageRunDao messageRunDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.testRunResultDao = testRunResultDao;
        this.messageRunDao = messageRunDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int unexpectedTestRunResultsCount = getCountOfUnexpectedTestRunResultsByFilter(organizationId, batchMode);
        int countOfPages = getCountOfPages(unexpectedTestRunResultsCount);
        Map<String, Set<String>> messageRunIdToUnexpectedTestRunResultIds = new HashMap<>();
        for (int pageNumber = 0; pageNumber < countOfPages; pageNumber++) {
            List<TestRunResult> testRunResults = getUnexpectedTestRunResults(pageNumber, organizationId, batchMode);

            MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
            // Results are matched to message runs below by the combined key of both ids, not by
            // either id alone.
            messageRunSearchCriteria.setTestRunIds(Utils.getValuesList(testRunResults, TestRunResult::getTestRunId));
            messageRunSearchCriteria.setInboundMessageIds(Utils.getValuesList(testRunResults, TestRunResult::getInboundMessageId));
            List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
            Map<String, MessageRun> messageRunMap = Utils.buildIdToObjectMap(messageRuns, LinkUnexpectedTestRunResultsAndMessageRuns::getUniqueKey);

            // Links that already exist for this page's results, used to skip pairs that are
            // already linked.
            List<MessageRunToTestRunResultLink> messageRunToTestRunResultLinks = messageRunDao.selectMessageRunToTestRunResultLinksByTestRunResultIds(
                Utils.getValuesList(testRunResults, AbstractEntity::getId)
            );

            for (TestRunResult testRunResult : testRunResults) {
                String key = getUniqueKey(testRunResult);
                MessageRun messageRun = messageRunMap.get(key);
                if (messageRun != null) {
                    // Relies on the link type's equality over the message run id and result id
                    // pair.
                    if (messageRunToTestRunResultLinks.contains(new MessageRunToTestRunResultLink(
                        messageRun.getId(),
                        testRunResult.getId()
                    ))) {
                        log.info("unexpected test run result {} and message run {} are already linked", testRunResult, messageRun);
                        continue;
                    }
                    // A set per message run means each pair is written at most once, even if the
                    // same result is met again.
                    Set<String> unexpectedTestRunResultIds = messageRunIdToUnexpectedTestRunResultIds.computeIfAbsent(messageRun.getId(), k -> new HashSet<>());
                    unexpectedTestRunResultIds.add(testRunResult.getId());
                } else {
                    log.warn("Can't find a message run for test run result {}", testRunResult);
                }
            }
        }

        // Links are inserted only here, after every page has been read; linksCounter counts the
        // inserted pairs over all message runs.
        int linksCounter = 0;
        for (Entry<String, Set<String>> entry : messageRunIdToUnexpectedTestRunResultIds.entrySet()) {
            String messageRunId = entry.getKey();
            Set<String> testRunResultIds = entry.getValue();

            for (String testRunResultId : testRunResultIds) {
                messageRunDao.addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId, batchMode);
                linksCounter++;
            }
        }

        log.info("{} links between test run results and message runs were created", linksCounter);
    }

    private int getCountOfUnexpectedTestRunResultsByFilter(String organizationId, boolean batchMode) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        testRunResultFilter.setResultStatuses(Collections.singletonList(TestRunResultStatus.UNEXPECTED));
        return testRunResultDao.getCountOfTestRunResultsByFilter(testRunResultFilter, batchMode);
    }

    private List<TestRunResult> getUnexpectedTestRunResults(int pageNumber, String organizationId, boolean batchMode) {
        TestRunResultFilter testRunResultFilter = new TestRunResultFilter(organizationId);
        testRunResultFilter.setResultStatusName(TestRunResultStatus.UNEXPECTED.name());
        testRunResultFilter.setCountOfObjectsOnPage(COUNT_ON_PAGE);
        // Page 2 skips 2000 rows and reads rows 2001 to 3000; sorting by ID keeps the page
        // boundaries consistent between queries.
        testRunResultFilter.setCountOfSkippedObjects(pageNumber * COUNT_ON_PAGE);
        testRunResultFilter.getSortEntities().add(new SortEntity("ID", SortEntity.SortDirection.ASC));
        return testRunResultDao.selectByFilter(testRunResultFilter, batchMode);
    }

    /**
     * Rounds the count up to whole pages, with a minimum of one: 0 or 999 gives 1, 2000 gives 2,
     * and 2500 gives 2 + 1 = 3, so a count of 0 still leads to one page read.
     */
    private int getCountOfPages(int countOfTestRunResults) {
        if (countOfTestRunResults < COUNT_ON_PAGE) {
            return 1;
        }

        if (countOfTestRunResults % COUNT_ON_PAGE == 0) {
            return countOfTestRunResults / COUNT_ON_PAGE;
        }

        return countOfTestRunResults / COUNT_ON_PAGE + 1;
    }

    /**
     * Both key builders must use the same format so that a message run and a test run result with
     * equal ids meet in the map.
     */
    private static String getUniqueKey(MessageRun messageRun) {
        return String.format("%s|%s", messageRun.getTestRunId(), messageRun.getInboundMessageId());
    }

    private static String getUniqueKey(TestRunResult testRunResult) {
        return String.format("%s|%s", testRunResult.getTestRunId(), testRunResult.getInboundMessageId());
    }
}
