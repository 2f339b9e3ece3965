/*
 * Builds downloadable CSV files for the application's lists: messages, tracked objects, tickets,
 * transports, test cases, runs, suites, landscapes and business entities. Each public export loads
 * its data through a service or DAO and maps every entity to a row of values in header order. It
 * then hands header and rows to CsvUtils.write, which returns the bytes. Shared headers and the
 * private exportTestRuns, exportTestSuites and exportTestSuiteRuns keep the columns identical
 * across the entry points that produce them. Some exports widen one entity into several lines, one
 * per attached object or item.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.CsvUtils;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dao.daowrapper.ProMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.service.b2b.BusinessEntityService;
import com.garravan.irt.service.b2b.dto.BusinessEntity;
import com.garravan.irt.testing.template.application.TestingTemplateRunService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Turns the rows each export gathers into a CSV file (CsvUtils.write), one line per entity.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CsvReportService {

    /**
     * Thirteen columns, in the order the private exportTestRuns lists its values. The filter,
     * last-suite-run and suite-run exports all use it, so their files look alike.
     */
    private static final List<String> TEST_RUN_HEADER = List.of(
        "Test case", "Test case type", "Agent system", "Agent object", "Test system", "Test object", "Test suite", "Message",
        "Partner", "Status", "Run by", "Run date", "Duration (ms)"
    );
    /**
     * Ten columns matching the private exportTestSuites, shared by the criteria and filter
     * variants.
     */
    private static final List<String> TEST_SUITE_HEADER = List.of(
        "Title", "Ticket", "Created by", "Creation date", "Scheduled", "Email notification", "Use default test systems",
        "Test cases", "Runs", "Last run status"
    );
    /**
     * Twelve columns matching the private exportTestSuiteRuns, used both for a list of suite runs
     * and for a single run.
     */
    private static final List<String> TEST_SUITE_RUN_HEADER = List.of(
        "Test suite", "Run date", "Run by", "Result status", "Test cases", "Successful", "Failed", "Errored", "Not compared",
        "Unfinished", "Timeout elapsed", "Sent by email"
    );

    private final UserService userService;
    private final MessageMonitorFilterService messageMonitorFilterService;
    private final AgentSearchService agentSearchService;
    private final MonitoredMessageDao monitoredMessageDao;
    private final CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao;
    private final ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TicketSearchService ticketSearchService;
    private final TransportSearchService transportSearchService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TestRunService testRunService;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestingTemplateRunService testingTemplateRunService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;
    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;
    private final BusinessEntityService businessEntityService;

    /**
     * All logs that the current user's message monitor filter selects on its agent.
     */
    public byte[] exportMessageProcessingLogsBySearchCriteria(GetMessageProcessingLogsRequest request) {
        // Organization and user come from the current session rather than from the request, so the
        // filter applies with the caller's own roles.
        List<MessageProcessingLog> logs = messageMonitorFilterService.getMessageProcessingLogs(
            request, userService.retrieveOrganizationId(), userService.retrieveCurrentUserWithRoles(), true
        ).getMessageProcessingLogs();
        // Ten header names and ten row values per log, in the same order. Rows use Arrays.asList
        // because any getter may return null, which List.of would reject.
        return CsvUtils.write(
            List.of("Message ID", "Integration flow", "Status", "Log level", "Log start", "Log end", "Sender", "Receiver",
                "Application message ID", "Correlation ID"),
            rows(logs, mpl -> Arrays.asList(mpl.getMessageGuid(), mpl.getIntegrationFlowName(), mpl.getStatus(), mpl.getLogLevel(),
                mpl.getLogStart(), mpl.getLogEnd(), mpl.getSender(), mpl.getReceiver(), mpl.getApplicationMessageId(), mpl.getCorrelationId()))
        );
    }

    /**
     * The monitored messages of the filter's agent, or of all PI and CPI agents, with their sender,
     * receiver and interface (PI) or integration flow (CPI).
     */
    public byte[] exportMonitoredMessages(MonitoredMessageFilter filter) {
        // Without an agent id both platforms are exported, PRO first and then CPI. With an agent
        // id, the agent must belong to the filter's organization, or an ApplicationException ends
        // the export.
        List<Platform> platforms = filter.getAgentId() == null
            ? List.of(Platform.PRO, Platform.CPI)
            : List.of(agentSearchService.retrieveAgentIfBelongsToOrganization(filter.getAgentId(), filter.getOrganizationId()).getPlatform());
        // The requested sorts are kept before the filter is changed, so each platform can start
        // from them.
        List<SortEntity> sortEntities = filter.getSortEntities();
        filter.wrapParams();
        // Rows of both platforms gather in one list under a single header, so a mixed file has its
        // PRO lines before its CPI lines.
        List<List<Object>> rows = new ArrayList<>();
        for (Platform platform : platforms) {
            // A fresh copy is made for each platform. The next call adjusts the filter's sorts for
            // that platform, and the copy stops those changes for PRO from carrying into the CPI
            // query.
            filter.setSortEntities(new ArrayList<>(sortEntities));
            filter.eraseRedundantSortsAndAddDefaultSortsIfNecessary(platform);
            // Any platform other than PRO is read with the CPI queries and metadata.
            if (Platform.PRO.equals(platform)) {
                List<MonitoredMessage> messages = monitoredMessageDao.selectProMonitoredMessagesByFilter(filter, false);
                Map<String, ProMonitoredMessageMetadata> metadata = new HashMap<>();
                List<String> messageIds = messages.stream().map(MonitoredMessage::getId).toList();
                // Metadata for all messages is fetched in one call. When several records come back
                // for one message id, putIfAbsent keeps the first.
                proMonitoredMessageMetadataDao.selectForPayloadDownload(messageIds, filter.getOrganizationId(), false)
                    .forEach(data -> metadata.putIfAbsent(data.getMonitoredMessageId(), data));
                for (MonitoredMessage message : messages) {
                    // A message without metadata still gets a row, with empty sender, receiver and
                    // interface columns.
                    Optional<ProMonitoredMessageMetadata> data = Optional.ofNullable(metadata.get(message.getId()));
                    rows.add(monitoredMessageRow(platform, message, data.map(ProMonitoredMessageMetadata::getSenderComponent),
                        data.map(ProMonitoredMessageMetadata::getReceiverComponent), data.map(ProMonitoredMessageMetadata::getInterfaceName)));
                }
            } else {
                for (MonitoredMessage message : monitoredMessageDao.selectCpiMonitoredMessagesByFilter(filter, false)) {
                    // CPI metadata is read one message at a time; a null result leaves the three
                    // columns empty.
                    Optional<CpiMonitoredMessageMetadata> data = Optional.ofNullable(cpiMonitoredMessageMetadataDao.selectByMonitoredMessageId(message.getId(), false));
                    rows.add(monitoredMessageRow(platform, message, data.map(CpiMonitoredMessageMetadata::getSender),
                        data.map(CpiMonitoredMessageMetadata::getReceiver), data.map(CpiMonitoredMessageMetadata::getIntegrationFlowName)));
                }
            }
        }
        // Eight columns. The last holds the interface name for PRO rows and the integration flow
        // name for CPI rows.
        return CsvUtils.write(
            List.of("Platform", "Message ID", "Status", "Post processing status", "Registration date", "Sender", "Receiver",
                "Interface or integration flow"),
            rows
        );
    }

    /**
     * The last versions of the tracked objects the request selects, at most its countOfObjectsOnPage
     * when set.
     */
    public byte[] exportTrackedObjects(CttObjectSearchRequest searchRequest, String organizationId) {
        TrackedObjectFilter filter = searchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId);
        // The page size comes from the request while the skip count is forced to 0. The file
        // therefore starts at the first matching object, whatever page the user was on.
        filter.setCountOfObjectsOnPage(searchRequest.getCountOfObjectsOnPage());
        filter.setCountOfSkippedObjects(0);
        TrackedObjectPagePaginationSearchCriteria criteria = new TrackedObjectPagePaginationSearchCriteria(organizationId, filter);
        criteria.setIsLastObjects(true);
        return CsvUtils.write(
            List.of("Name", "Displayed name", "Object type", "Registry type", "Software component", "Version", "Changed by",
                "Last change date", "Deleted"),
            rows(trackedObjectDao.getObjectsOnPage(criteria, false), object -> Arrays.asList(object.getName(), object.getDisplayedName(),
                object.getObjectType(), object.getRegistryType(), object.getSwcName(), object.getVersion(), object.getChangeBy(),
                object.getLastChangeDate(), object.isDeleted()))
        );
    }

    /**
     * One line per ticket, or, unless skipAttachedObjectsInformation, one per object attached to it.
     */
    public byte[] exportTickets(TicketSearchCriteria ticketSearchCriteria, boolean skipAttachedObjectsInformation) {
        // The header is mutable because the three object columns are appended after the loop when
        // attached objects are included.
        List<String> header = new ArrayList<>(List.of("Technical ID", "Name", "Type", "Status", "Release", "Assignee",
            "External ticket ID", "Created by", "Creation date"));
        List<List<Object>> rows = new ArrayList<>();
        // Tickets come from the search with batch mode off, and their order is kept in the file.
        for (Ticket ticket : ticketSearchService.searchByCriteria(ticketSearchCriteria, false)) {
            // Nine values matching the nine base columns; a ticket without a release gives a null
            // release title.
            List<Object> ticketRow = Arrays.asList(ticket.getTechnicalTicketId(), ticket.getName(), ticket.getTicketType(), ticket.getStatus(),
                ticket.getRelease() != null ? ticket.getRelease().getTitle() : null, ticket.getAssigneeEmail(), ticket.getExternalTicketId(),
                ticket.getCreatedBy(), ticket.getCreationDate());
            if (skipAttachedObjectsInformation) {
                rows.add(ticketRow);
                continue;
            }
            // Each ticket is reloaded fully initialized to reach its attached objects, which costs
            // one extra lookup per ticket.
            List<TrackedObject> attachedObjects = ticketSearchService
                .getFullyInitializedTicketById(ticket.getId(), ticketSearchCriteria.getOrganizationId(), false, false).getCttProObjects();
            // A ticket with no attached objects still gets one line, padded with three nulls so
            // its width matches the widened header.
            if (attachedObjects.isEmpty()) {
                rows.add(join(ticketRow, Arrays.asList(null, null, null)));
            }
            // A ticket with two objects yields two lines. Each repeats the nine ticket values and
            // adds one object's name, type and version.
            attachedObjects.forEach(object -> rows.add(join(ticketRow, Arrays.asList(object.getName(), object.getObjectType(), object.getVersion()))));
        }
        // This condition mirrors the one in the loop, so the header gains the three columns
        // exactly when every row has them.
        if (!skipAttachedObjectsInformation) {
            header.addAll(List.of("Object", "Object type", "Object version"));
        }
        return CsvUtils.write(header, rows);
    }

    /**
     * One line per transport of the organization, or, with addTransportItemsToReport, one per item
     * it carries.
     */
    public byte[] exportTransports(String organizationId, boolean addTransportItemsToReport) {
        // Eight base columns; the three item columns are appended after the loop when items are
        // included.
        List<String> header = new ArrayList<>(List.of("Technical ID", "Name", "Type", "Status", "Tickets", "Created by",
            "Creation date", "Imported by"));
        List<List<Object>> rows = new ArrayList<>();
        for (Transport transport : transportSearchService.searchByCriteria(organizationId)) {
            // The Tickets column holds the list of the transport's technical ticket ids, or null
            // when the transport carries none.
            List<Object> transportRow = Arrays.asList(transport.getTechnicalTransportId(), transport.getName(), transport.getTransportType(),
                transport.getStatus(), transport.getTickets() == null ? null : transport.getTickets().stream().map(Ticket::getTechnicalTicketId).toList(),
                transport.getCreatedBy(), transport.getCreationDate(), transport.getImportedBy());
            if (!addTransportItemsToReport) {
                rows.add(transportRow);
                continue;
            }
            // Items are loaded into the transport before they are read below; a null item list
            // afterwards counts as empty.
            transportModelInitializationService.initTransportItems(transport, organizationId, false);
            List<TransportItem> transportItems = transport.getTransportItems() == null ? List.of() : transport.getTransportItems();
            // Same padding as for tickets: a transport without items keeps one line, with three
            // null item columns.
            if (transportItems.isEmpty()) {
                rows.add(join(transportRow, Arrays.asList(null, null, null)));
            }
            // A transport with two items gives two lines. Each holds the eight transport values
            // plus one item's object name, status and error message.
            transportItems.forEach(item -> rows.add(join(transportRow, Arrays.asList(item.getObjectName(), item.getStatus(), item.getErrorMessage()))));
        }
        if (addTransportItemsToReport) {
            header.addAll(List.of("Object", "Item status", "Error"));
        }
        return CsvUtils.write(header, rows);
    }

    /**
     * The changes of the given overview, each with the transport it belongs to, which must exist.
     */
    public byte[] exportChangesOverview(String transportTechnicalId, String organizationId, TransportChangesOverviewResult transportChangesOverviewResult) {
        // Throws when the transport is not found. The first column always shows its technical id,
        // even when the caller passed the other id form.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportTechnicalId, organizationId, false);
        return CsvUtils.write(
            List.of("Transport", "Object", "Object type", "Parameter", "Value before transport", "Value after transport"),
            rows(transportChangesOverviewResult.getChanges(), change -> Arrays.asList(transport.getTechnicalTransportId(), change.getObjectName(),
                change.getObjectType(), change.getParameterName(), change.getValueBeforeTransport(), change.getValueAfterTransport()))
        );
    }

    /**
     * Sixteen columns in header order; the counts and last run values are taken from each test
     * case as the filter query loads it.
     */
    public byte[] exportTestCases(TestCaseFilter testCaseFilter) {
        return CsvUtils.write(
            List.of("Title", "Test case type", "Agent system", "Agent object", "Agent object type", "Message", "Partner", "Landscape",
                "Inbound messages", "Outbound messages", "Test runs", "Last test run status", "Last test run duration (ms)", "Created by",
                "Creation date", "Confidential data"),
            rows(testCaseDao.selectByFilter(testCaseFilter, false), testCase -> {
                // A test case without an agent object leaves its title and type columns null.
                Optional<IntegrationObject> agentObject = Optional.ofNullable(testCase.getAgentObject());
                return Arrays.asList(testCase.getTitle(), testCase.getTestCaseType(), testCase.getAgentSystemId(),
                    agentObject.map(IntegrationObject::getTitle).orElse(null), agentObject.map(IntegrationObject::getObjectType).orElse(null),
                    testCase.getMessage(), testCase.getPartner(), testCase.getLandscapeName(), testCase.getReceivedInboundCount(),
                    testCase.getReceivedOutboundCount(), testCase.getTestRunsCount(), testCase.getLastTestRunStatus(),
                    testCase.getLastTestRunDuration(), testCase.getCreatedBy(), testCase.getCreationDate(), testCase.isHasConfidentialData());
            })
        );
    }

    /**
     * One line per test object that a test case of the filter is linked to.
     */
    public byte[] exportLinkedTestCases(TestCaseFilter testCaseFilter) {
        // Test cases are keyed by id so each link can find its test case without another query.
        // The links themselves come from one query over all these ids.
        Map<String, TestCase> testCases = new HashMap<>();
        testCaseDao.selectByFilter(testCaseFilter, false).forEach(testCase -> testCases.put(testCase.getId(), testCase));
        Map<String, IntegrationObject> testObjects = new HashMap<>();
        List<List<Object>> rows = new ArrayList<>();
        testCaseDao.selectTestObjectLinksByTestCaseIds(new ArrayList<>(testCases.keySet()), false).forEach(link -> {
            TestCase testCase = testCases.get(link.getTestCaseId());
            // Each test object that is found is loaded once per id and reused for every link
            // pointing to it. A null result leaves the three test object columns null.
            IntegrationObject testObject = testObjects.computeIfAbsent(link.getTestIntegrationObjectId(),
                id -> integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(id, testCaseFilter.getOrganizationId()));
            // Seven values: four from the test case, then the test object's title, type and agent
            // system.
            rows.add(Arrays.asList(testCase.getTitle(), testCase.getMessage(), testCase.getPartner(), testCase.getAgentSystemId(),
                testObject == null ? null : testObject.getTitle(), testObject == null ? null : testObject.getObjectType(),
                testObject == null ? null : testObject.getAgentSystemId()));
        });
        return CsvUtils.write(
            List.of("Test case", "Message", "Partner", "Agent system", "Test object", "Test object type", "Test system"),
            rows
        );
    }

    public byte[] exportTestRuns(TestRunFilter testRunFilter) {
        // Only the list of test runs from the filter result is written.
        return exportTestRuns(testRunService.getTestRunsByFilter(testRunFilter).getTestRuns());
    }

    public byte[] exportTestRunResults(TestRunResultFilter testRunResultFilter, String organizationId) {
        // Nine columns, one line per result the filter selects.
        return CsvUtils.write(
            List.of("Test run", "Order number", "Stage", "Processing type", "Message type", "Receiving date", "Duration (ms)",
                "Result status", "External message ID"),
            rows(testRunResultDao.selectByFilter(testRunResultFilter, false), result -> Arrays.asList(result.getTestRunId(),
                result.getOrderNumber(), result.getStage(), result.getProcessingType(), result.getMessageType(), result.getReceivingDate(),
                result.getDuration(), result.getResultStatus(), result.getExternalMessageId()))
        );
    }

    public byte[] exportTestSuites(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);
        // The test case column is filled here from the size of each template's id list, 0 when the
        // list is null. The filter-based variant passes its templates on without this step.
        testingTemplates.forEach(testingTemplate -> testingTemplate.setCountOfTestCases(CollectionUtils.size(testingTemplate.getTestCaseIds())));
        return exportTestSuites(testingTemplates);
    }

    public byte[] exportTestSuites(TestSuiteFilter testSuiteFilter) {
        return exportTestSuites(testingTemplateDao.selectByFilter(testSuiteFilter, false));
    }

    /**
     * The test runs of the suite's latest run; only the header when it never ran.
     */
    public byte[] exportTestRunsOfLastTestSuiteRun(String testSuiteId, String organizationId) {
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getLastTestingTemplateRunByTestingTemplateId(testSuiteId, organizationId, true, false);
        return exportTestRuns(testingTemplateRun == null ? List.of() : testingTemplateRun.getTestRuns());
    }

    public byte[] exportTestSuiteRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria) {
        // Runs found by the criteria are written with the same columns as a single suite run.
        return exportTestSuiteRuns(testingTemplateRunService.getTestingTemplateRuns(testingTemplateRunSearchCriteria, false));
    }

    public byte[] exportTestSuiteRun(String testSuiteRunId, String organizationId) {
        // Throws ObjectNotFoundException through getTestSuiteRun when the run is unknown;
        // otherwise the file has exactly one data line.
        return exportTestSuiteRuns(List.of(getTestSuiteRun(testSuiteRunId, organizationId)));
    }

    public byte[] exportTestRunsRelatedToTestSuiteRun(String testSuiteRunId, String organizationId) {
        // Uses the test runs carried by the suite run, with the same columns as the other test run
        // exports.
        return exportTestRuns(getTestSuiteRun(testSuiteRunId, organizationId).getTestRuns());
    }

    /**
     * One line per object of the composite landscape on each of its systems.
     */
    public byte[] exportCompositeLandscapeOverview(String compositeLandscapeId, String organizationId) {
        // The composite landscape is loaded first and passed to the overview service. That service
        // yields items, each with a list of infos that carry an agent id.
        List<CompositeLandscapeOverviewItem> items = compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(
            compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, false), organizationId, false
        );
        // Caches system ids by agent id so that an agent owning many objects is looked up once. An
        // agent outside the organization throws and ends the export.
        Map<String, String> systemIds = new HashMap<>();
        List<List<Object>> rows = new ArrayList<>();
        for (CompositeLandscapeOverviewItem item : items) {
            for (TrackedObjectExtendedInfo info : item.getTrackedObjectExtendedInfoList()) {
                String agentId = info.getTrackedObjectShortInfo().getAgentId();
                // Infos without an agent id get a null system column and trigger no lookup.
                String systemId = agentId == null ? null
                    : systemIds.computeIfAbsent(agentId, id -> agentSearchService.retrieveAgentIfBelongsToOrganization(id, organizationId).getSystemId());
                rows.add(Arrays.asList(item.getTrackedObjectType(), item.getPackageName(), systemId, info.getTrackedObjectShortInfo().getName(),
                    info.getTrackedObjectShortInfo().getVersion(), info.getTrackedObjectShortInfo().isDeleted(), item.isLastObjectIsChanged(),
                    info.getLastResult(), info.getTestRunsCount()));
            }
        }
        // Nine columns. The changed flag comes from the item, so it repeats on every line of the
        // same item.
        return CsvUtils.write(
            List.of("Object type", "Package", "System", "Object", "Version", "Deleted", "Last object changed", "Last test result", "Test runs"),
            rows
        );
    }

    /**
     * One line per object to migrate and per the same object in the target composite landscape.
     */
    public byte[] exportIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId) {
        List<List<Object>> rows = new ArrayList<>();
        for (IntegrationSuiteMigrationEntity entity : integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
            migrationCompositeLandscapeId, targetCompositeLandscapeId, organizationId)) {
            // An entity without items contributes no line; an item whose tracked object is missing
            // leaves the version null.
            for (IntegrationSuiteMigrationEntity.Item item : entity.getItems()) {
                rows.add(Arrays.asList(entity.getTrackedObjectType(), entity.getPackageName(), item.getTrackedObjectName(),
                    item.getTrackedObject() == null ? null : item.getTrackedObject().getVersion(), entity.isLastObjectIsChanged(),
                    item.getLastResult(), item.getTestRunsCount()));
            }
        }
        // Seven columns. Type, package and changed flag come from the entity and repeat on each of
        // its item lines.
        return CsvUtils.write(
            List.of("Object type", "Package", "Object", "Version", "Last object changed", "Last test result", "Test runs"),
            rows
        );
    }

    public byte[] exportBusinessEntities(String agentId, List<TrackedObjectType> trackedObjectTypes, String organizationId) {
        List<BusinessEntity> businessEntities = businessEntityService.getBusinessEntities(agentId, trackedObjectTypes, organizationId);
        // Eleven columns, one line per business entity the service returns for the agent and
        // object types.
        return CsvUtils.write(
            List.of("Type", "ID", "Name", "Short name", "URL", "Country", "Parent company ID", "Created by", "Creation date",
                "Last modified by", "Last modification date"),
            rows(businessEntities, entity -> Arrays.asList(entity.getTrackedObjectType(), entity.getExternalId(), entity.getName(),
                entity.getShortName(), entity.getUrl(), entity.getCountry(), entity.getParentCompanyId(), entity.getCreatedBy(),
                entity.getCreatedDate(), entity.getLastModifiedBy(), entity.getLastModifiedDate()))
        );
    }

    /**
     * The last versions of the agent's B2B scenarios that are not deleted.
     */
    public byte[] exportB2BScenarios(String agentId, String organizationId) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        // The agent is checked against the organization first; the criteria then use the id of the
        // agent that was found.
        criteria.setAgentId(agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId).getId());
        criteria.setObjectTypes(List.of(TrackedObjectType.CLOUD_B2B_SCENARIO));
        criteria.setIsLastObjects(true);
        criteria.setIsDeleted(false);
        return CsvUtils.write(
            List.of("Name", "Displayed name", "Version", "Changed by", "Last change date"),
            rows(trackedObjectSearchService.searchByCriteria(criteria, false, false), object -> Arrays.asList(object.getName(),
                object.getDisplayedName(), object.getVersion(), object.getChangeBy(), object.getLastChangeDate()))
        );
    }

    private byte[] exportTestRuns(List<TestRun> testRuns) {
        // Values follow TEST_RUN_HEADER one to one, so adding a column means changing both lists
        // at the same position.
        return CsvUtils.write(TEST_RUN_HEADER, rows(testRuns, testRun -> Arrays.asList(testRun.getTestCaseTitle(), testRun.getTestCaseType(),
            testRun.getAgentSystemId(), testRun.getAgentObjectTitle(), testRun.getTestSystemId(), testRun.getTestObjectTitle(),
            testRun.getTestingTemplateTitle(), testRun.getMessage(), testRun.getPartner(), testRun.getStatus(), testRun.getRunBy(),
            testRun.getRunDate(), testRun.getDuration())));
    }

    private byte[] exportTestSuites(List<TestingTemplate> testingTemplates) {
        // Values follow TEST_SUITE_HEADER; the test case count is whatever the caller set on each
        // template.
        return CsvUtils.write(TEST_SUITE_HEADER, rows(testingTemplates, testingTemplate -> Arrays.asList(testingTemplate.getTitle(),
            testingTemplate.getTicketTitle(), testingTemplate.getCreatedBy(), testingTemplate.getCreationDate(), testingTemplate.isScheduled(),
            testingTemplate.isEmailNotification(), testingTemplate.isUseDefaultTestSystems(), testingTemplate.getCountOfTestCases(),
            testingTemplate.getTotalRuns(), testingTemplate.getLastRunStatus())));
    }

    private byte[] exportTestSuiteRuns(List<TestingTemplateRun> testingTemplateRuns) {
        // Values follow TEST_SUITE_RUN_HEADER; a run without its template gives a null suite
        // title.
        return CsvUtils.write(TEST_SUITE_RUN_HEADER, rows(testingTemplateRuns, run -> Arrays.asList(
            run.getTestingTemplate() == null ? null : run.getTestingTemplate().getTitle(), run.getRunDate(), run.getRunBy(),
            run.getResultStatus(), run.getTestCaseCount(), run.getSuccessfulCount(), run.getFailedCount(), run.getErroredCount(),
            run.getNotComparedCount(), run.getUnfinishedCount(), run.getTimeoutElapsedCount(), run.isSentByEmail())));
    }

    private TestingTemplateRun getTestSuiteRun(String testSuiteRunId, String organizationId) {
        // Turns a missing run into ObjectNotFoundException, so both single-run exports fail the
        // same way.
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getTestingSuiteRunByTestingSuiteRunId(testSuiteRunId, organizationId);
        if (testingTemplateRun == null) {
            throw new ObjectNotFoundException(String.format("Test suite run %s is not found", testSuiteRunId));
        }
        return testingTemplateRun;
    }

    private static List<Object> monitoredMessageRow(Platform platform, MonitoredMessage message, Optional<String> sender, Optional<String> receiver,
                                                    Optional<String> interfaceOrIntegrationFlow) {
        // Absent Optionals become null columns, so PRO and CPI rows have the same eight columns.
        return Arrays.asList(platform, message.getMessageId(), message.getStatus(), message.getPostProcessingStatus(), message.getRegistrationDate(),
            sender.orElse(null), receiver.orElse(null), interfaceOrIntegrationFlow.orElse(null));
    }

    private static <T> List<List<Object>> rows(List<T> entities, Function<T, List<Object>> row) {
        // Keeps the entities' order. Stream.toList returns an unmodifiable list, so callers pass
        // it on to the writer without adding to it.
        return entities.stream().map(row).toList();
    }

    private static List<Object> join(List<Object> first, List<Object> second) {
        // Copies the first list so the shared base row stays unchanged. An Arrays.asList row is
        // fixed-size and could not take the extra values anyway.
        List<Object> row = new ArrayList<>(first);
        row.addAll(second);
        return row;
    }
}
