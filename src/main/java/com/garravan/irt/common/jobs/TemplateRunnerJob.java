/*
 * Starts test suite runs. doInternal picks the organization's scheduled suites and hands each one
 * with test cases to runTestingTemplate. That method checks the target systems, stores a suite
 * run, creates one test run per test case through createTestRun and sends the test run ids to the
 * regression sending route. createTestRun resolves the test case's integration object and system,
 * records them in the run's additional data, and stores a message run for each inbound message,
 * linked to an expected result for each outbound message of the same group as built by
 * createExpectedTestRunResult. Nothing is sent until all these rows exist.
 */
package com.garravan.irt.common.jobs;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.testing.IntegrationScenarioPreparationService;
import com.garravan.irt.testing.messagesending.application.validator.SendMessageRequestValidator;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Runs the scheduled test suites of the organization: a suite run with a test run for each test case
 * of the suite (on the test case's integration object and its system), whose inbound messages are
 * then sent to the test system.
 */
@Slf4j
@Component
public class TemplateRunnerJob extends OrganizationPropertyJob {

    @Getter
    private final Logger logger = log;
    private final TestingTemplateDao testingTemplateDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;
    private final TestRunDao testRunDao;
    private final MessageDao messageDao;
    private final MessageRunDao messageRunDao;
    private final ProducerTemplate producerTemplate;
    private final SendMessageRequestValidator sendMessageRequestValidator;
    private final TestRunResultDao testRunResultDao;
    private final IntegrationScenarioPreparationService integrationScenarioPreparationService;

    public TemplateRunnerJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        TestingTemplateDao testingTemplateDao,
        TestingTemplateRunDao testingTemplateRunDao,
        TestCaseDao testCaseDao,
        IntegrationObjectDao integrationObjectDao,
        AgentDao agentDao,
        TestRunDao testRunDao,
        MessageDao messageDao,
        MessageRunDao messageRunDao,
        ProducerTemplate producerTemplate,
        SendMessageRequestValidator sendMessageRequestValidator,
        TestRunResultDao testRunResultDao,
        IntegrationScenarioPreparationService integrationScenarioPreparationService
    ) throws Exception {
        // Same default cron as the result notifier, minute 14 of every hour; the name
        // templateRunner ties the bean templateRunnerJob to the seda route.
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "templateRunner", "Test suite runner", "0 14 * * * *",
            Constants.CoreRoutes.TEMPLATE_RUNNER_SCHEDULER_ROUTE, Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE);
        this.testingTemplateDao = testingTemplateDao;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.testCaseDao = testCaseDao;
        this.integrationObjectDao = integrationObjectDao;
        this.agentDao = agentDao;
        this.testRunDao = testRunDao;
        this.messageDao = messageDao;
        this.messageRunDao = messageRunDao;
        this.producerTemplate = producerTemplate;
        this.sendMessageRequestValidator = sendMessageRequestValidator;
        this.testRunResultDao = testRunResultDao;
        this.integrationScenarioPreparationService = integrationScenarioPreparationService;
    }

    @Override
    protected void doInternal(String organizationId) {
        TestingTemplateSearchCriteria criteria = new TestingTemplateSearchCriteria(organizationId);
        criteria.setScheduled(true);
        for (TestingTemplate testingTemplate : testingTemplateDao.searchByCriteria(criteria, false)) {
            // CollectionUtils.isEmpty covers both a null and an empty list of test case ids.
            if (CollectionUtils.isEmpty(testingTemplate.getTestCaseIds())) {
                log.info("Test suite {} has no test cases, it isn't run", testingTemplate.getId());
                continue;
            }
            // one suite that can't be run doesn't keep the others from running
            try {
                // Scheduled runs pass false, so automatic polling of their results stays on.
                runTestingTemplate(testingTemplate, organizationId, false);
            } catch (Exception ex) {
                log.error("Test suite {} couldn't be run: {}", testingTemplate.getId(), ex.getMessage(), ex);
            }
        }
    }

    /**
     * Also runs the test suite of a ticket on request; the suite run it started. Its results are
     * polled once its messages are sent, unless disableAutomaticPolling.
     */
    public TestingTemplateRun runTestingTemplate(TestingTemplate testingTemplate, String organizationId, boolean disableAutomaticPolling) {
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testingTemplate.getTestCaseIds());
        // Ids that match no test case are simply absent here, so a suite listing 5 ids of which 4
        // exist gets a run counting 4 test cases.
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        // test messages are never sent to a production system
        sendMessageRequestValidator.validateIfAgentIsProductionSystem(Utils.getValuesList(testCases, TestCase::getAgentObjectId), organizationId, false);

        // The validation above comes before every insert, so a suite it rejects by throwing leaves
        // no suite run behind.
        TestingTemplateRun testingTemplateRun = new TestingTemplateRun();
        testingTemplateRun.setOrganizationId(organizationId);
        testingTemplateRun.setTestingTemplateId(testingTemplate.getId());
        testingTemplateRun.setRunDate(new Date());
        // Always this job's title, also when the suite is run on request through this public
        // method.
        testingTemplateRun.setRunBy(getJobTitle());
        testingTemplateRun.setTestCaseCount(testCases.size());
        // Every test case starts unfinished, so at creation unfinishedCount equals testCaseCount
        // and the status is UNFINISHED.
        testingTemplateRun.setUnfinishedCount(testCases.size());
        testingTemplateRun.setResultStatus(TestRunStatus.UNFINISHED);
        // Runs created here always have an Excel report type, so the result notifier attaches
        // their report as xlsx.
        testingTemplateRun.setReportType(TestingReportType.EXCEL_REPORT);
        testingTemplateRun.setShouldBeSentByEmail(testingTemplate.isEmailNotification());
        // Inserted first, because each test run created below refers to the suite run's id.
        testingTemplateRunDao.insert(testingTemplateRun, false);

        List<String> testRunIds = new ArrayList<>();
        for (TestCase testCase : testCases) {
            // Test runs are created and stored one after another; if one fails, the runs stored
            // before it remain and no message is sent.
            testRunIds.add(createTestRun(testCase, testingTemplateRun).getId());
        }
        log.info("Test suite {} was run: suite run {} with test runs {}", testingTemplate.getId(), testingTemplateRun.getId(), testRunIds);

        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("resendingMessages", false);
        headers.put("disableAutomaticPolling", disableAutomaticPolling);
        // The body is the list of test run ids, and the headers carry the organization plus flags
        // for the sending route, with batch mode and resending off. The suite run is returned only
        // after the ProducerTemplate call.
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel, testRunIds, headers);
        return testingTemplateRun;
    }

    /**
     * The result the test run expects for an outbound message of the test case: not received until
     * the message handlers find the message that the system sent for it (by inbound message,
     * receiver and order number).
     */
    private static TestRunResult createExpectedTestRunResult(TestRun testRun, Message inboundMessage, Message expectedMessage) {
        // Everything except the organization, test run, inbound message and confidentiality flag
        // is taken from the expected message, and every result starts as NOT_RECEIVED.
        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setOrganizationId(testRun.getOrganizationId());
        testRunResult.setTestRunId(testRun.getId());
        testRunResult.setInboundMessageId(inboundMessage.getId());
        testRunResult.setGroupId(expectedMessage.getGroupId());
        testRunResult.setExpectedMessageId(expectedMessage.getId());
        testRunResult.setReceiverHash(Message.buildHash(expectedMessage));
        testRunResult.setOrderNumber(expectedMessage.getOrderNumber());
        testRunResult.setStage(expectedMessage.getStage());
        testRunResult.setProcessingType(expectedMessage.getProcessingType());
        testRunResult.setMessageType(expectedMessage.getMessageType());
        testRunResult.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        testRunResult.setHasConfidentialData(testRun.isHasConfidentialData());
        testRunResult.setAdditionalData(expectedMessage.getAdditionalData());
        return testRunResult;
    }

    /**
     * A test run of the test case on its integration object, with a message run that is not sent yet
     * for each of its inbound messages.
     */
    private TestRun createTestRun(TestCase testCase, TestingTemplateRun testingTemplateRun) {
        String organizationId = testingTemplateRun.getOrganizationId();
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        // Only the first match counts. Without an integration object the test system stays null
        // too, and the run is stored without system data and with an empty default test
        // configuration.
        IntegrationObject testObject = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, false).stream().findFirst().orElse(null);
        // The system is looked up within the organization, so an object that points at another
        // organization's agent yields null.
        Agent testSystem = testObject != null ? agentDao.getByIdAndOrganizationId(testObject.getAgentId(), organizationId) : null;

        TestRun testRun = new TestRun();
        testRun.setOrganizationId(organizationId);
        testRun.setTestCaseId(testCase.getId());
        testRun.setTestObjectId(testCase.getAgentObjectId());
        testRun.setTestingTemplateRunId(testingTemplateRun.getId());
        // Test runs share the suite run's date and runner, so all runs of one suite carry the same
        // start time.
        testRun.setRunDate(testingTemplateRun.getRunDate());
        testRun.setRunBy(testingTemplateRun.getRunBy());
        testRun.setStatus(TestRunStatus.UNFINISHED);
        testRun.setReportType(TestingReportType.EXCEL_REPORT);
        testRun.setTestCaseType(testCase.getTestCaseType());
        testRun.setHasConfidentialData(testCase.isHasConfidentialData());
        // The additional data is edited as an object and written back by serializeAdditionalData
        // below, which has to come before the insert for the changes to be stored.
        TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
        additionalData.setAgentObjectId(testCase.getAgentObjectId());
        // The test case's integration object serves as both the agent object and the test object.
        additionalData.setTestObjectId(testCase.getAgentObjectId());
        additionalData.setTestCaseProcessingType(testCase.getProcessingType());
        // Never null: an object without a test configuration gets an empty one from the builder.
        additionalData.setUsedTestConfiguration(testObject != null && testObject.getTestConfiguration() != null
            ? testObject.getTestConfiguration() : IntegrationObject.TestConfiguration.builder().build());
        // The system ids, URL, platform and ProMessagesRetrievingWay are set only when the system
        // was found.
        if (testSystem != null) {
            additionalData.setTestSystemAgentId(testSystem.getId());
            additionalData.setIdOfAgentToConnect(testSystem.getId());
            additionalData.setSystemIdOfAgentToConnect(testSystem.getSystemId());
            additionalData.setTestSystemPlatform(testSystem.getPlatform());
            additionalData.setProMessagesRetrievingWay(ProMessagesRetrievingWayResolver.resolve(testSystem, testObject));
        }
        if (testSystem != null) {
            additionalData.setUrlOfAgentToConnect(testSystem.getUrl());
        }
        if (testObject != null && testObject.getProIntegrationObjectData() != null) {
            // The header is recorded whenever the object has ProIntegrationObjectData, even
            // without a system, while preparing the sender channel also needs the system.
            additionalData.setTargetTestObjectHeader(testObject.getProIntegrationObjectData().getHeader());
            // test messages reach the scenario through the program's sender channel in its sender component
            if (testSystem != null) {
                additionalData.setTargetXiSenderChannel(integrationScenarioPreparationService.prepareTestSenderChannel(testSystem, testObject.getProIntegrationObjectData().getHeader()));
            }
        }
        testRun.serializeAdditionalData();
        // Inserted before the message runs, which store its id.
        testRunDao.insert(testRun, false);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCase.getId()));
        // The test case's messages are split by group into pairs, whose left side the loops below
        // treat as inbound messages and whose right side as the expected outbound messages.
        for (MutablePair<List<Message>, List<Message>> group : Message.splitMessagesByGroup(messageDao.searchByCriteria(messageSearchCriteria, false)).values()) {
            for (Message inboundMessage : group.getLeft()) {
                // One message run per inbound message, created as NOT_SENT; sending starts only
                // after the whole suite is set up.
                MessageRun messageRun = new MessageRun();
                messageRun.setOrganizationId(organizationId);
                messageRun.setTestRunId(testRun.getId());
                messageRun.setInboundMessageId(inboundMessage.getId());
                messageRun.setMessageGroupId(inboundMessage.getGroupId());
                messageRun.setRunStatus(MessageRunStatus.NOT_SENT);
                messageRun.setAggregation(inboundMessage.isTestWithAggregator());
                // Inserted before the inner loop, because the links need the message run's id.
                messageRunDao.insert(messageRun, false);
                // Every inbound message gets its own copy of each expected result of its group: 2
                // inbound and 3 expected messages give 2 message runs, 6 results and 6 links.
                for (Message expectedMessage : group.getRight()) {
                    TestRunResult expectedResult = createExpectedTestRunResult(testRun, inboundMessage, expectedMessage);
                    testRunResultDao.insert(expectedResult);
                    messageRunDao.addLinkBetweenMessageRunAndTestRunResult(messageRun.getId(), expectedResult.getId(), false);
                }
            }
        }
        return testRun;
    }
}
