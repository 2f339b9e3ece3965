/*
 * Runs the data-access layer against a real database: each test takes an organization id from
 * newOrganization, writes rows through a DAO or straight through JdbcTemplate, then reads them
 * back through the DAO search, filter and count methods. The class-level transaction wraps every
 * test so its rows disappear afterwards, except the failing-migration test, which opts out and
 * deletes its rows itself. Helpers at the end insert agents, messages, test run results, tracked
 * objects, landscapes and transports with random UUID ids and return what the assertions compare
 * against.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.cpimessagestatistics.dao.daowrapper.MplStatisticsConfigDao;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.ScriptTestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.migration.DataMigrationRunner;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;

/**
 * The DAOs as the program creates them, on the database the subclass starts it with: per area a
 * write then a read, and the criteria searches the jobs rest on. Each test works in an organization
 * of its own, so the counts are exact, and rolls back.
 */
@Transactional
abstract class AbstractDaoTest extends AbstractApplicationTest {

    /**
     * Fixed organization id whose migration flags the migration test reads and into which it
     * inserts its agent.
     */
    private static final String DEFAULT_ORGANIZATION_ID = "00000000-0000-0000-0000-000000000001";

    /**
     * jdbc writes fixture rows for which no DAO insert is used here and reads raw columns such as
     * the compressed flag.
     */
    @Autowired JdbcTemplate jdbc;
    @Autowired PropertyDao propertyDao;
    @Autowired AgentDao agentDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired MessageDao messageDao;
    @Autowired MessageRunDao messageRunDao;
    @Autowired OrganizationDao organizationDao;
    /**
     * Handed to the anonymous DataMigration in the failing-migration test.
     */
    @Autowired PlatformTransactionManager transactionManager;
    @Autowired RecordingRequestDao recordingRequestDao;
    @Autowired TestRunResultDao testRunResultDao;
    @Autowired TrackedObjectDao trackedObjectDao;
    @Autowired TransportDao transportDao;
    @Autowired IntegrationObjectMonitorDao integrationObjectMonitorDao;
    @Autowired MonitoredMessageDao monitoredMessageDao;
    @Autowired MetricMapper metricMapper;
    @Autowired ScriptTestCaseDao scriptTestCaseDao;
    @Autowired MplStatisticsConfigDao mplStatisticsConfigDao;
    /**
     * Every DataMigration bean in the context, so a newly added migration is covered by the
     * run-once check without changing the test.
     */
    @Autowired List<DataMigration> dataMigrations;
    @Autowired DataMigrationRunner dataMigrationRunner;

    @Test
    void propertiesAreStoredAndAgentsFoundByPlatformAndSystemId() {
        String org = newOrganization();
        // The trailing false is the batch-mode flag, passed the same way processForOrganization
        // passes its batchMode in the migration test below.
        propertyDao.insert(new Property(org, "someSetting", "on"), false);
        assertThat(propertyDao.getByOrganizationIdAndName(org, "someSetting", false).getValue()).isEqualTo("on");

        // Inserted as C, B, A; the CPI search returning A then C shows the results are sorted by
        // system id and the PRO agent is left out.
        insertAgent(org, "C", Platform.CPI, "{}");
        insertAgent(org, "B", Platform.PRO, "{}");
        insertAgent(org, "A", Platform.CPI, "{}");
        AgentSearchCriteria byPlatform = new AgentSearchCriteria(org);
        byPlatform.setPlatforms(List.of(Platform.CPI));
        assertThat(agentDao.searchByCriteria(byPlatform)).extracting(Agent::getSystemId).containsExactly("A", "C");
        AgentSearchCriteria bySystemId = new AgentSearchCriteria(org);
        bySystemId.setAgentSystemIds(List.of("B"));
        assertThat(agentDao.searchByCriteria(bySystemId)).extracting(Agent::getPlatform).containsExactly(Platform.PRO);
        // An empty id list matches nothing rather than acting as no filter.
        bySystemId.setAgentSystemIds(List.of());
        assertThat(agentDao.searchByCriteria(bySystemId)).isEmpty();
    }

    @Test
    void blobStoreEntryIsStoredCompressedAndReadDecompressed() throws Exception {
        String org = newOrganization();
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(org);
        entry.setPayload("<a>payload</a>".getBytes(StandardCharsets.UTF_8));
        // compress runs before insert, so the stored row carries the compressed flag that the raw
        // query checks.
        entry.compress();
        blobStoreEntryDao.insert(entry);

        assertThat(jdbc.queryForObject("SELECT compressed FROM blob_store_entry WHERE id = ?", Boolean.class, entry.getId())).isTrue();
        // Reading back decompresses to the original text, while another organization's id fails
        // with IllegalArgumentException instead of returning the entry.
        BlobStoreEntry read = blobStoreEntryDao.getDecompressedEntry(entry.getId(), org);
        assertThat(new String(read.getPayload(), StandardCharsets.UTF_8)).isEqualTo("<a>payload</a>");
        assertThatThrownBy(() -> blobStoreEntryDao.getDecompressedEntry(entry.getId(), newOrganization()))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void messagesAndRecordingRequestsAreFoundByCriteria() {
        String org = newOrganization();
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(org);
        // Insert assigns the id that both messages then reference.
        recordingRequestDao.insert(recordingRequest, false);
        Message inbound = insertMessage(org, recordingRequest.getId(), Direction.INBOUND);
        Message outbound = insertMessage(org, recordingRequest.getId(), Direction.OUTBOUND);

        MessageSearchCriteria criteria = new MessageSearchCriteria(org);
        criteria.setRecordingRequestIds(List.of(recordingRequest.getId()));
        // Request plus INBOUND direction leaves only the inbound message.
        criteria.setDirection(Direction.INBOUND);
        assertThat(messageDao.searchByCriteria(criteria, false)).extracting(AbstractEntity::getId).containsExactly(inbound.getId());
        // An empty object-type list filters everything out, like the other empty lists in these
        // searches.
        criteria.setObjectTypes(List.of());
        assertThat(messageDao.searchByCriteria(criteria, false)).isEmpty();
        // more ids than one statement may take go in chunks
        MessageSearchCriteria byManyIds = new MessageSearchCriteria(org);
        // 2500 random ids surround the two real ones; finding exactly two shows the chunked
        // results are combined without loss or duplicates.
        List<String> ids = new ArrayList<>(List.of(inbound.getId(), outbound.getId()));
        for (int i = 0; i < 2500; i++) {
            ids.add(UUID.randomUUID().toString());
        }
        byManyIds.setMessageIds(ids);
        assertThat(messageDao.searchByCriteria(byManyIds, false)).hasSize(2);

        RecordingRequestSearchCriteria requestCriteria = new RecordingRequestSearchCriteria(org);
        requestCriteria.setRecordingRequestIds(List.of(recordingRequest.getId()));
        // The received inbound count is 1, counting the inbound message and not the outbound one.
        assertThat(recordingRequestDao.searchByCriteria(requestCriteria))
            .singleElement().extracting(RecordingRequest::getReceivedInboundCount).isEqualTo(1);
        // An empty test run id list again yields nothing.
        requestCriteria.setTestRunIds(List.of());
        assertThat(recordingRequestDao.searchByCriteria(requestCriteria)).isEmpty();
    }

    @Test
    void messageRunsAreFoundByMoreTestRunIdsThanOneStatementTakes() {
        String org = newOrganization();
        List<String> testRunIds = new ArrayList<>();
        // 2500 ids are more than one statement takes, so the search has to run in chunks.
        for (int i = 0; i < 2500; i++) {
            testRunIds.add(UUID.randomUUID().toString());
        }
        // One plain and one aggregation run, their test run ids taken from positions 0 and 2400,
        // far apart in the list, so both chunks must be read to return both.
        for (boolean aggregation : new boolean[]{false, true}) {
            MessageRun messageRun = new MessageRun();
            messageRun.setOrganizationId(org);
            messageRun.setTestRunId(testRunIds.get(aggregation ? 2400 : 0));
            messageRun.setAggregation(aggregation);
            messageRunDao.insert(messageRun, false);
        }
        MessageRunSearchCriteria criteria = new MessageRunSearchCriteria(org);
        criteria.setTestRunIds(testRunIds);
        assertThat(messageRunDao.searchByCriteria(criteria, false)).extracting(MessageRun::isAggregation).containsExactlyInAnyOrder(false, true);
    }

    @Test
    void testRunResultsArePagedSortedAndCounted() {
        String org = newOrganization();
        String testRunId = UUID.randomUUID().toString();
        // Order numbers are inserted out of order as 1, 3, 2, two of them UNEXPECTED and one
        // SUCCESS.
        insertTestRunResult(org, testRunId, "1", TestRunResultStatus.UNEXPECTED);
        insertTestRunResult(org, testRunId, "3", TestRunResultStatus.UNEXPECTED);
        insertTestRunResult(org, testRunId, "2", TestRunResultStatus.SUCCESS);

        TestRunResultFilter page = new TestRunResultFilter(org);
        page.setTestRunId(testRunId);
        // ORDER_NUM descending gives 3, 2, 1; skipping one and taking two leaves 2 and 1.
        page.getSortEntities().add(new SortEntity("ORDER_NUM", SortEntity.SortDirection.DESC));
        page.setCountOfObjectsOnPage(2);
        page.setCountOfSkippedObjects(1);
        assertThat(testRunResultDao.selectByFilter(page, false)).extracting(TestRunResult::getOrderNumber).containsExactly("2", "1");

        TestRunResultFilter unexpected = new TestRunResultFilter(org);
        // The status name matches as a case-insensitive fragment, so unexp finds both UNEXPECTED
        // rows; with no test run id set, the count covers the whole organization.
        unexpected.setResultStatusName("unexp");
        assertThat(testRunResultDao.getCountOfTestRunResultsByFilter(unexpected, false)).isEqualTo(2);

        // An unknown sort column makes the select fail with ApplicationException.
        page.getSortEntities().add(new SortEntity("NO_SUCH_COLUMN", SortEntity.SortDirection.ASC));
        assertThatThrownBy(() -> testRunResultDao.selectByFilter(page, false)).isInstanceOf(ApplicationException.class);
    }

    @Test
    void trackedObjectsAreFoundByLatestVersionAndDeletedFlag() {
        String org = newOrganization();
        // latest gets its id up front so first can point to it as its next version before either
        // row exists.
        TrackedObject latest = newTrackedObject(org, null, false);
        latest.setId(UUID.randomUUID().toString());
        TrackedObject first = newTrackedObject(org, latest.getId(), false);
        // first is stored without a group id and ends up with its own id as group, as asserted
        // below; latest then joins that group.
        trackedObjectDao.insert(first, false);
        latest.setGroupId(first.getGroupId());
        trackedObjectDao.insert(latest, false);
        TrackedObject deleted = newTrackedObject(org, null, true);
        trackedObjectDao.insert(deleted, false);

        assertThat(first.getGroupId()).isEqualTo(first.getId());
        // Objects with no next version are the latest, so first is excluded from the first search
        // and alone returned by the second; the deleted object is also a latest version but is
        // only found with the deleted flag set.
        assertThat(search(TrackedObjectSearchCriteria.builder(org).isLastObjects(true).isDeleted(false))).containsExactly(latest.getId());
        assertThat(search(TrackedObjectSearchCriteria.builder(org).isLastObjects(false))).containsExactly(first.getId());
        assertThat(search(TrackedObjectSearchCriteria.builder(org).isDeleted(true))).containsExactly(deleted.getId());
    }

    @Test
    void transportsAreFilteredSortedPagedAndCounted() {
        String org = newOrganization();
        // Two landscapes; two of three transports are IMPORTED, first in alpha and third in beta.
        String alpha = insertLandscape(org, "alpha");
        String beta = insertLandscape(org, "beta");
        insertTransport(org, "first", "IMPORTED", alpha);
        insertTransport(org, "second", "CREATED", beta);
        insertTransport(org, "third", "IMPORTED", beta);

        TransportFilter filter = new TransportFilter(org);
        // The status fragment import matches IMPORTED; landscape name descending puts beta first,
        // and a page of one keeps just third.
        filter.setStatus("import");
        filter.getSortEntities().add(new SortEntity("LANDSCAPE_NAME", SortEntity.SortDirection.DESC));
        filter.setCountOfObjectsOnPage(1);
        // The test prepares the filter itself before the DAO calls, and the count below reuses the
        // same prepared filter.
        filter.validateSortEntitiesColumnNames();
        filter.wrapParams();
        assertThat(transportDao.selectTransportsByFilter(filter, false))
            .singleElement().satisfies(t -> {
                assertThat(t.getName()).isEqualTo("third");
                assertThat(t.getLandscape().getName()).isEqualTo("beta");
            });
        // The count ignores paging and returns both imported transports.
        assertThat(transportDao.selectCountOfFilteredTransports(filter, false)).isEqualTo(2);
    }

    @Test
    void monitorsAreFoundByAgentAndOnlyOneOfTwoLockAttemptsWins() {
        String org = newOrganization();
        // A monitor refers to an agent and an integration object, both inserted by SQL first.
        String agentId = insertAgent(org, "CPI1", Platform.CPI, "{}");
        String integrationObjectId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title) VALUES (?, ?, ?, 'flow')",
            integrationObjectId, org, agentId);
        IntegrationObjectMonitor monitor = new IntegrationObjectMonitor();
        monitor.setOrganizationId(org);
        monitor.setAgentId(agentId);
        monitor.setIntegrationObjectId(integrationObjectId);
        integrationObjectMonitorDao.insert(monitor, false);
        IntegrationObjectMonitorSearchCriteria criteria = new IntegrationObjectMonitorSearchCriteria(org);
        criteria.setAgentId(agentId);
        // Insert assigns the monitor id, and the search by agent returns that same id and object.
        assertThat(integrationObjectMonitorDao.searchByCriteria(criteria, false)).singleElement().satisfies(found -> {
            assertThat(found.getId()).isNotNull().isEqualTo(monitor.getId());
            assertThat(found.getIntegrationObjectId()).isEqualTo(integrationObjectId);
        });

        MplStatisticsConfig config = new MplStatisticsConfig();
        config.setAgentId(agentId);
        config.setOrganizationId(org);
        mplStatisticsConfigDao.insert(config, false);
        // The first lock call takes the lock and reports true; the second finds it held and
        // reports false, so of two competing attempts only one proceeds.
        assertThat(mplStatisticsConfigDao.updateLock(true, agentId, false)).isTrue();
        assertThat(mplStatisticsConfigDao.updateLock(true, agentId, false)).isFalse();
        assertThat(mplStatisticsConfigDao.retrieveMplStatsConfigByAgentId(agentId, false).isLocked()).isTrue();

        // the polling window starts at the last registration; messages without runs or versions are to download
        for (int daysAgo : new int[]{2, 1}) {
            // Two messages registered two and one days ago; the latest registration, one day old,
            // lies within the last 36 hours.
            jdbc.update("INSERT INTO monitored_message (id, organization_id, integration_object_monitor_id, agent_id, registration_date) VALUES (?, ?, ?, ?, ?)",
                UUID.randomUUID().toString(), org, monitor.getId(), agentId, Timestamp.from(Instant.now().minus(daysAgo, ChronoUnit.DAYS)));
        }
        assertThat(monitoredMessageDao.getLastRegistrationDate(monitor.getId(), false)).isAfter(Instant.now().minus(36, ChronoUnit.HOURS));
        assertThat(monitoredMessageDao.selectWithoutDownloadedPayloads(org, false)).hasSize(2);
        String specId = UUID.randomUUID().toString();
        // The metric belongs to this organization through its spec and agent, and at two days old
        // it is the only row before the one-day cutoff, so exactly one is deleted.
        jdbc.update("INSERT INTO metric_spec (id, agent_id, metric_type) VALUES (?, ?, 'IFLOW_LATENCY')", specId, agentId);
        jdbc.update("INSERT INTO metric (id, metric_spec_id, collecting_date, metric_value) VALUES (?, ?, ?, 1)", UUID.randomUUID().toString(), specId,
            Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS)));
        assertThat(metricMapper.deleteOldMetrics(org, Date.from(Instant.now().minus(1, ChronoUnit.DAYS)))).isOne();
    }

    @Test
    void scriptTestCasesAreStoredAndMessagesFoundByTheirAdditionalData() {
        // No organization is set; the case is found by its tracked object group id, and the update
        // must replace the name rather than add a second row.
        ScriptTestCase scriptTestCase = new ScriptTestCase();
        scriptTestCase.setName("case");
        scriptTestCase.setTrackedObjectGroupId(UUID.randomUUID().toString());
        scriptTestCase.setAdditionalData("{\"arguments\":[]}");
        scriptTestCaseDao.insert(scriptTestCase, false);
        scriptTestCase.setName("renamed");
        scriptTestCaseDao.update(scriptTestCase, false);
        assertThat(scriptTestCaseDao.getByTrackedObjectGroupId(scriptTestCase.getTrackedObjectGroupId(), false)).extracting(ScriptTestCase::getName)
            .containsExactly("renamed");

        String org = newOrganization();
        Message message = new Message();
        message.setId(UUID.randomUUID().toString());
        message.setOrganizationId(org);
        // The step id goes into the deserialized additional data and is serialized before insert,
        // so the stored JSON text holds the fragment searched for.
        message.getDeserializedAdditionalData().setModelStepId("CallActivity_1");
        message.serializeAdditionalData();
        messageDao.insert(message);
        // The fragment is written in the serialized JSON form, quotes included; another step id
        // finds nothing.
        assertThat(messageDao.selectByAdditionalDataFragment(org, "\"modelStepId\":\"CallActivity_1\"")).extracting(Message::getId).containsExactly(message.getId());
        assertThat(messageDao.selectByAdditionalDataFragment(org, "\"modelStepId\":\"CallActivity_2\"")).isEmpty();
    }

    /**
     * At start each migration ran once for the organization that existed when the schema was built
     * (the cloud-only ones skip on premise); running them again changes nothing: a CPI agent that
     * InitB2bFlagsForCpiAgents would turn B2B on for keeps its data.
     */
    @Test
    void dataMigrationsRunOnceAndNotAgain() {
        for (DataMigration migration : dataMigrations) {
            // getPropertyName is protected, so reflection reads it; getUserClass unwraps a proxy
            // class so the ForCloud suffix of the real class is seen.
            String propertyName = ReflectionTestUtils.invokeMethod(migration, "getPropertyName");
            boolean cloudOnly = ClassUtils.getUserClass(migration).getSimpleName().endsWith("ForCloud");
            assertThat(propertyDao.getByOrganizationIdAndName(DEFAULT_ORGANIZATION_ID, propertyName, false).getValue())
                .as(propertyName).isEqualTo(cloudOnly ? "false" : "true");
        }

        // A random system id keeps this agent apart from others in the shared default
        // organization; the test transaction removes it afterwards.
        String agentId = insertAgent(DEFAULT_ORGANIZATION_ID, "IS-" + UUID.randomUUID(), Platform.CPI, "{\"integrationSuite\":true}");
        dataMigrationRunner.run(null);
        assertThat(agentDao.getById(agentId).getAdditionalData()).isEqualTo("{\"integrationSuite\":true}");
    }

    /**
     * Outside the test's transaction, so each organization's migration step commits or rolls back
     * on its own: a step that wrote and then failed leaves nothing behind and stays pending.
     */
    @Test
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    void aFailingMigrationStepLeavesNoWrites() {
        String org = newOrganization();
        try {
            // The flag starts as false for the new organization, which is what the assertions
            // compare against after the failed run.
            propertyDao.insert(new Property(org, "failingMigrationDone", "false"), false);
            // The anonymous migration writes one property with the batch flag it is given and then
            // throws.
            new DataMigration(transactionManager, organizationDao, propertyDao, "ON_PREMISE") {
                @Override
                protected String getPropertyName() {
                    return "failingMigrationDone";
                }

                @Override
                protected void processForOrganization(String organizationId, boolean batchMode) {
                    propertyDao.insert(new Property(organizationId, "writtenBeforeFailure", "x"), batchMode);
                    throw new IllegalStateException("fails after a write");
                }
            }.process(false);

            // The write made before the exception is gone and the flag is still false.
            assertThat(propertyDao.getByOrganizationIdAndName(org, "writtenBeforeFailure", false)).isNull();
            assertThat(propertyDao.getByOrganizationIdAndName(org, "failingMigrationDone", false).getValue()).isEqualTo("false");
        } finally {
            // With no test transaction to roll back, these rows are deleted in the finally block
            // whether or not the assertions pass, properties before their organization.
            jdbc.update("DELETE FROM property WHERE organization_id = ?", org);
            jdbc.update("DELETE FROM organization WHERE id = ?", org);
        }
    }

    /**
     * Runs a tracked object search and keeps only the ids, in result order, for the
     * containsExactly checks.
     */
    private List<String> search(TrackedObjectSearchCriteria.TrackedObjectSearchCriteriaBuilder criteria) {
        return trackedObjectDao.searchByCriteria(criteria.build(), false).stream().map(AbstractEntity::getId).toList();
    }


    /**
     * Stores the platform's enum name and the additional data as given, returning the random id.
     */
    private String insertAgent(String org, String systemId, Platform platform, String additionalData) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, additional_data) VALUES (?, ?, ?, ?, ?)",
            id, org, systemId, platform.name(), additionalData);
        return id;
    }

    /**
     * Builds and stores an ICO message for the given request and direction; insert fills in the id
     * the callers read.
     */
    private Message insertMessage(String org, String recordingRequestId, Direction direction) {
        Message message = new Message();
        message.setOrganizationId(org);
        message.setRecordingRequestId(recordingRequestId);
        message.setDirection(direction);
        message.setObjectType(IntegrationObjectType.ICO);
        messageDao.insert(message);
        return message;
    }

    /**
     * Stores a result with a string order number and a status, through the DAO so the filter tests
     * read it back.
     */
    private void insertTestRunResult(String org, String testRunId, String orderNumber, TestRunResultStatus status) {
        TestRunResult result = new TestRunResult();
        result.setOrganizationId(org);
        result.setTestRunId(testRunId);
        result.setOrderNumber(orderNumber);
        result.setResultStatus(status);
        testRunResultDao.insert(result);
    }

    /**
     * Builds an unsaved tracked object named object; a null next version id makes it a latest
     * version in the searches above.
     */
    private TrackedObject newTrackedObject(String org, String nextVersionId, boolean deleted) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(org);
        trackedObject.setName("object");
        trackedObject.setNextVersionId(nextVersionId);
        trackedObject.setDeleted(deleted);
        return trackedObject;
    }

    private String insertLandscape(String org, String name) {
        String id = UUID.randomUUID().toString();
        // Every landscape is created for platform CPI.
        jdbc.update("INSERT INTO landscape (id, name, organization_id, platform) VALUES (?, ?, ?, 'CPI')", id, name, org);
        return id;
    }

    private void insertTransport(String org, String name, String status, String landscapeId) {
        // Creation date is set to now, as the transport filter tests need no particular date.
        jdbc.update("INSERT INTO transport (id, name, organization_id, status, landscape_id, creation_date) VALUES (?, ?, ?, ?, ?, ?)",
            UUID.randomUUID().toString(), name, org, status, landscapeId, new Timestamp(System.currentTimeMillis()));
    }
}
