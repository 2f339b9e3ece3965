/*
 * Manages the lifecycle of recording requests: loading one request with its counts, creating a
 * batch of requests, stopping requests, and computing order numbers for recorded messages.
 * Creation loads test suites, agent objects and agents up front, validates the licence and
 * per-object constraints, and builds and inserts one request per model. It then prepares
 * integration scenarios through a Camel route whose result is polled from a Hazelcast map, and
 * hands start entries, grouped by agent, to another route. Stopping sends grouped stop requests to
 * a route, then deletes the requests, their payload blobs and the cache entries for PRO messages.
 */
package com.garravan.irt.service;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.util.OrderNumberHelper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.initialization.IntegrationObjectModelInitializationService;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntryItem;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.testing.ExternalBaselineOrderNumberResolver;
import com.garravan.irt.testing.ScenarioPreparationResult;
import com.garravan.irt.testing.ScenarioUpdateRequest;
import com.garravan.irt.testing.apimanagement.AddApiProxyPoliciesRequest;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.pi.AddProModuleRequest;
import com.garravan.irt.testing.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.pi.UpdateLoggingConfigurationRequest;
import com.garravan.irt.testing.polling.MessageEntriesCache;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.garravan.irt.util.ProcessingTypeValidator;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service that keeps no mutable state of its own: every field is final and set by the
 * constructor. Each public method fixes a local batchMode flag and passes it to every DAO and
 * service call it makes.
 */
@Slf4j
@Service
public class RecordingRequestService {

    /**
     * Injected under the "batchMessageMapper" qualifier and used only in persistMessageAndAudit,
     * so it writes only the order numbers computed by calculateOrderNumbers.
     */
    private final MessageMapper batchMessageMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final PropertyDao propertyDao;
    private final TestingTemplateDao testingTemplateDao;
    private final AgentSearchService agentSearchService;
    private final UserService userService;
    private final IntegrationObjectService integrationObjectService;
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final AuditService auditService;
    private final LicenseService licenseService;
    /**
     * Comes from irt.testing.use-only-alphanumeric-order-numbers, false when unset, and is passed
     * unchanged to OrderNumberHelper.calculateOrderNumber for every computed order number.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Sends to three direct endpoints: startRecordingRequests, stopRecordingRequests and
     * integrationScenarioPreparationRoute.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only to read "scenarioPreparationResultMap", where the outcome of a scenario
     * preparation is looked up by the random request id created in prepareIntegrationScenarios.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Used only by the event mesh topic check, through its searchByCriteria overload that takes no
     * batchMode argument.
     */
    private final IntegrationObjectDao integrationObjectDao;
    /**
     * stopRecording removes entries from this cache, keyed by the external id of inbound PRO
     * messages.
     */
    private final MessageEntriesCache messageEntriesCache;

    public RecordingRequestService(
        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        BlobStoreEntryDao blobStoreEntryDao,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        PropertyDao propertyDao,
        TestingTemplateDao testingTemplateDao,
        AgentSearchService agentSearchService,
        UserService userService,
        IntegrationObjectService integrationObjectService,
        IntegrationObjectModelInitializationService integrationObjectModelInitializationService,
        ComparisonSettingsService comparisonSettingsService,
        AuditService auditService,
        LicenseService licenseService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        ProducerTemplate producerTemplate,
        HazelcastInstance hazelcastInstance,
        IntegrationObjectDao integrationObjectDao,
        MessageEntriesCache messageEntriesCache
    ) {

        this.batchMessageMapper = batchMessageMapper;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.integrationObjectDao = integrationObjectDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.propertyDao = propertyDao;
        this.testingTemplateDao = testingTemplateDao;
        this.agentSearchService = agentSearchService;
        this.userService = userService;
        this.integrationObjectService = integrationObjectService;
        this.integrationObjectModelInitializationService = integrationObjectModelInitializationService;
        this.comparisonSettingsService = comparisonSettingsService;
        this.auditService = auditService;
        this.licenseService = licenseService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
        this.messageEntriesCache = messageEntriesCache;
    }

    /**
     * Loads one request in non-batch mode, then enriches it in place: its agent object, with
     * object data and recording configuration, plus its inbound and outbound message counts and
     * the all-payloads-loaded flag. The list-based fill helpers on RecordingRequest are reused by
     * wrapping the single request in a one-element list.
     */
    public RecordingRequest getRecordingRequestByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getRecordingRequestByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);

        boolean batchMode = false;
        RecordingRequest recordingRequest = recordingRequestDao.getByIdAndOrganizationId(id, organizationId, batchMode);

        // The fill helpers mutate the elements of this list, so enriching the list also enriches
        // the returned request.
        List<RecordingRequest> recordingRequests = Collections.singletonList(recordingRequest);
        String integrationObjectId = recordingRequest.getAgentObjectId();

        // Restricted to the one agent object id and to the same organization, with object data and
        // recording configuration initialised so the attached object is fully populated.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);

        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
        RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
        // The all-payloads-loaded flag is derived from the count of messages stored remotely, not
        // from the inbound or outbound counts.
        RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, batchMode));

        return recordingRequest;
    }

    /**
     * Plain delegation in non-batch mode; unlike the single-request getter above, results get no
     * agent objects or message counts.
     */
    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria) {
        log.debug("#searchByCriteria(RecordingRequestSearchCriteria criteria): {}", criteria);
        return recordingRequestDao.searchByCriteria(criteria, false);
    }

    /**
     * Creates one recording request per model, in the batch DAO mode, and returns a pair: left
     * holds the distinct test suite ids used, in HashSet order, and right holds the created
     * request ids, in model order. All object-level checks (licence, parallel multicast, event
     * mesh topics) run before the first insert. Requests carrying message processing log ids are
     * stored but never started here. Scenario preparation runs before the start route and may
     * shrink the start list or throw.
     */
    public Pair<List<String>, List<String>> createRecordingRequests(
        RecordingRequestCreationRequestV1 recordingRequestCreationRequest,
        String organizationId
    ) {

        log.debug(
            "#createRecordingRequestsNew(RecordingRequestCreationRequestV1 recordingRequestCreationRequest, String organizationId): {}, {}",
            recordingRequestCreationRequest,
            organizationId
        );

        boolean batchMode = true;
        // Falls back to "SYSTEM" as the creator name when no current user is found; when a user is
        // found, that user's organization replaces the organizationId argument for every later
        // step.
        String userName = "SYSTEM";
        AuthorizedUser currentUser = userService.retrieveCurrentUser(batchMode);
        if (currentUser != null) {
            organizationId = currentUser.getOrganizationId();
            userName = currentUser.getName();
        }

        List<RecordingRequestModelV1> recordingRequestModels = recordingRequestCreationRequest.getRecordingRequestModels();

        // Both maps hold every existing test suite of the organization: the id map validates
        // referenced suite ids and the title map rejects new suites whose title already exists.
        Map<String, TestingTemplate> titleToTestSuiteMap = new HashMap<>();
        Map<String, TestingTemplate> idToTestSuiteMap = new HashMap<>();
        attachTestSuites(titleToTestSuiteMap, idToTestSuiteMap, organizationId, batchMode);

        // Keyed by agent object id; the agents map is keyed by agent id and is restricted to the
        // platforms allowed for creating and testing integration objects.
        Map<String, IntegrationObject> usedAgentObjects = getAgentObjectsForRecordingRequests(recordingRequestModels, organizationId, batchMode);
        Map<String, Agent> usedAgents = getAgentsForRecordingRequests(usedAgentObjects.values(), organizationId, batchMode);

        // The licence check receives the set of distinct platforms, so ten PRO requests and one
        // CPI request validate against {PRO, CPI}.
        Set<Platform> platforms = Utils.getValuesSet(usedAgents.values(), Agent::getPlatform);
        licenseService.validateRecordingCreation(organizationId, platforms, batchMode);

        // Iterates distinct agent objects, so an object referenced by several models is checked
        // once; any failure rejects the whole batch before anything is inserted.
        for (IntegrationObject integrationObject : usedAgentObjects.values()) {
            // A CPI object flagged as having a parallel multicast that has not yet been re-saved
            // manually blocks recording.
            if (integrationObject.getPlatform().isCpi() && integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
                throw new ApplicationException(
                    "IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Examplesoft tool.");
            }

            if (integrationObject.getObjectType().equals(IntegrationObjectType.EVENT_MESH)) {
                checkIfEventMeshRecordingHasUniqueInputTopic(integrationObject, organizationId);
            }
        }

        // Reads the organization property isScheduleTemplates, defaulting to "false"; the parsed
        // value becomes the scheduled flag of every test suite newly created in this batch.
        boolean scheduledTemplate = Boolean.parseBoolean(propertyDao.getByOrganizationIdAndName(
            organizationId,
            "isScheduleTemplates",
            "false",
            batchMode
        ).getValue());

        // Collects suite ids across all models so that a suite shared by several requests is
        // returned once.
        Set<String> usedTestingTemplateIds = new HashSet<>();
        List<RecordingRequest> recordingRequestsForStarting = new ArrayList<>();
        // Shared across loop iterations so that several models naming the same new title share one
        // inserted suite; its values are also what gets audited afterwards.
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap = new HashMap<>();
        List<String> recordingRequestIds = new ArrayList<>();
        for (RecordingRequestModelV1 recordingRequestModel : recordingRequestModels) {
            RecordingRequest recordingRequest = createRecordingRequest(
                recordingRequestModel,
                organizationId,
                userName,
                usedAgentObjects,
                usedAgents,
                usedTestingTemplateIds,
                idToTestSuiteMap,
                titleToTestSuiteMap,
                titleToCreatedTestingTemplateMap,
                scheduledTemplate,
                batchMode
            );

            recordingRequestIds.add(recordingRequest.getId());

            // Each request is inserted as soon as it is built, before the next model is processed.
            recordingRequestDao.insert(recordingRequest, batchMode);
            // only requests without message processing log ids are started
            if (CollectionUtils.isEmpty(recordingRequestModel.getMessageProcessingLogIds())) {
                // Requests with log ids are excluded from both the scenario update and the start
                // entries built below.
                recordingRequestsForStarting.add(recordingRequest);
            }
        }

        List<ScenarioUpdateRequest> scenarioUpdateRequests = new ArrayList<>();
        List<StartRecordingRequestEntry> startRecordingRequests = new ArrayList<>();

        // Fills both empty lists: at most one scenario update request per integration object, and
        // one start entry per agent.
        createScenarioUpdateRequestsAndStartRecordingRequests(
            scenarioUpdateRequests,
            startRecordingRequests,
            recordingRequestsForStarting,
            recordingRequestCreationRequest.isActivateChangeList(),
            organizationId,
            batchMode
        );

        if (CollectionUtils.isNotEmpty(scenarioUpdateRequests)) {
            // May filter startRecordingRequests in place, so only objects whose scenario update
            // succeeded, or receiver determination objects, reach the start route; it throws on
            // timeout or on a reported error.
            prepareIntegrationScenarios(scenarioUpdateRequests, startRecordingRequests, organizationId, batchMode);
        }

        // Sent even when the list is empty, for example when every model carried message
        // processing log ids.
        producerTemplate.sendBodyAndHeader(
            "direct:startRecordingRequests",
            startRecordingRequests,
            "batchMode",
            batchMode
        );

        if (!titleToCreatedTestingTemplateMap.isEmpty()) {
            // A single CREATED audit entry covers every suite inserted during this call; suites
            // that already existed are not audited.
            creationTestSuitesAudit(titleToCreatedTestingTemplateMap.values(), userName, organizationId);
        }

        return new MutablePair<>(new ArrayList<>(usedTestingTemplateIds), recordingRequestIds);
    }

    /**
     * Stops and deletes the given requests within one transaction. Ids are re-resolved through a
     * search scoped to the organization, so ids from other organizations or unknown ids are
     * dropped. Inbound messages and payload ids are read before the requests are deleted, and
     * cache eviction uses the messages captured at the start.
     */
    @Transactional
    public void stopRecording(List<String> recordingRequestIds, String organizationId) {
        log.debug(
            "#stopRecording(List<String> recordingRequestIds, String organizationId): {}, {}",
            recordingRequestIds,
            organizationId
        );

        boolean batchMode = false;
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        // Example: for ["a", "b"] where only "a" belongs to the organization, every later step,
        // including the delete, uses ["a"].
        recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // Loaded before the delete so the PRO cache entries can still be resolved afterwards from
        // these in-memory messages.
        List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        // Groups the request ids by agent, so the route receives one pair per agent.
        List<Pair<Agent, List<String>>> stopRecordingRequests = buildStopRecordingRequests(recordingRequests, organizationId, batchMode);

        producerTemplate.sendBodyAndHeader("direct:stopRecordingRequests", stopRecordingRequests, "batchMode", batchMode);

        // Payload ids are collected before deleteByIds, while the requests still exist.
        List<String> messagePayloadIds = messageDao.selectPayloadIdsByRecordingRequestIds(recordingRequestIds, batchMode);

        recordingRequestDao.deleteByIds(recordingRequestIds, batchMode);

        // Skips the blob delete when no payloads were recorded.
        if (CollectionUtils.isNotEmpty(messagePayloadIds)) {
            blobStoreEntryDao.deleteByIds(messagePayloadIds, batchMode);
        }

        // Only inbound PRO messages with a non-null external id are evicted from the polling
        // cache.
        inboundMessages.stream()
                       .filter(
                           message -> message.getDeserializedAdditionalData().getSourceSystemPlatform() == Platform.PRO
                       )
                       .map(
                           message -> message.getDeserializedAdditionalData().getExternalId()
                       )
                       .filter(Objects::nonNull)
                       .forEach(messageEntriesCache::remove);
    }

    /**
     * Recomputes order numbers for every recorded message of one request in one transaction,
     * collecting links to every updated message in one audit entry that is saved at the end. It
     * fails fast when the id is null, the request is not found or there are no messages. Messages
     * are grouped per inbound group; each group uses one comparison settings object chosen from
     * its first inbound message. CPI objects flagged for it take inbound order numbers from the
     * SAP application id, while outbound messages are always computed.
     */
    @Transactional
    public void calculateOrderNumbers(String recordingRequestId, String organizationId) {
        log.debug("#calculateOrderNumbers(String recordingRequestId, String organizationId): {}, {}", recordingRequestId, organizationId);

        boolean batchMode = true;

        // Checked before any query, so a null id fails with this message instead of inside the
        // search.
        Assert.notNull(recordingRequestId, "Recording request id must be not null!");

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequestId));

        List<RecordingRequest> recordingRequestSearchResult = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        Assert.notEmpty(recordingRequestSearchResult, "Recording request with id " + recordingRequestId + " wasn't found!");

        // get agent object associated with recording request
        RecordingRequest recordingRequest = recordingRequestSearchResult.get(0);

        // Object data is needed for the CPI flag read below and the recording configuration for
        // OrderNumberHelper.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(recordingRequest.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjectSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        IntegrationObject agentObject = integrationObjectSearchResult.get(0);
        IntegrationObject.RecordingConfiguration recordingConfiguration = agentObject.getRecordingConfiguration();

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequestId));

        List<Message> recordedMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        Assert.notEmpty(recordedMessages, "Recorded messages were not found for recording request " + recordingRequestId);

        // Created before the loop so every persisted message can be linked to it. The singular or
        // plural wording depends on the total number of recorded messages, e.g. 1 gives "Message
        // was changed (order number update)".
        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
            userService.retrieveCurrentUserName(batchMode),
            EventName.CHANGED,
            recordedMessages.size() > 1 ? "Messages were changed (order number update)" : "Message was changed (order number update)",
            organizationId
        );

        // Each value pairs a group's inbound messages with its outbound messages, split further
        // into outbound groups.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = TestCaseCreationService.groupAndFilterMessages(
            recordedMessages,
            0,
            false,
            agentObject
        );

        for (Pair<List<Message>, Map<String, List<Message>>> entry : groupedMessages.values()) {
            List<Message> inboundMessages = entry.getKey();
            List<Message> outboundMessages = new ArrayList<>();
            // Flattens all outbound groups of one inbound group into a single list.
            for (List<Message> outboundMessagesInOneOutboundGroup : entry.getValue().values()) {
                outboundMessages.addAll(outboundMessagesInOneOutboundGroup);
            }

            // Example: outbound groups {A: [m1], B: []} give size 1 and true, while {A: [m1, m2]}
            // gives false.
            boolean groupHasOnlyOneOutboundMessage = CollectionUtils.size(outboundMessages) == 1;

            // The first inbound message's message and partner values select the comparison
            // settings for the whole group, so the group must contain at least one inbound
            // message.
            String message = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partner = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();

            // Chosen once per group from the message, the partner and the agent object id, with
            // null for the third criterion.
            ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                message,
                partner,
                null,
                recordingRequest.getAgentObjectId(),
                batchMode
            );

            // When this CPI flag is set, inbound messages skip the payload-based calculation
            // entirely.
            if (agentObject.getPlatform().isCpi() && agentObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isInitInboundMessageOrderNumberFromSapApplicationId()) {
                for (Message inboundMessage : inboundMessages) {
                    applySapApplicationIdAsOrderNumber(inboundMessage, messageAuditEntry);
                }
            } else {
                for (Message inboundMessage : inboundMessages) {
                    calculateOrderNumberForMessage(inboundMessage, comparisonSettings, recordingConfiguration, groupHasOnlyOneOutboundMessage, messageAuditEntry, batchMode);
                }
            }

            // Outbound messages use the calculation in both branches, with the same settings as
            // their group.
            for (Message outboundMessage : outboundMessages) {
                calculateOrderNumberForMessage(outboundMessage, comparisonSettings, recordingConfiguration, groupHasOnlyOneOutboundMessage, messageAuditEntry, batchMode);
            }
        }

        // One audit entry for the whole recalculation, written in the same transaction as the
        // message updates.
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(messageAuditEntry));
    }

    /**
     * Resolves the order number from the SAP application id and persists it. Unlike the
     * calculation path, it does not require a payload id.
     */
    private void applySapApplicationIdAsOrderNumber(Message recordedMessage, AuditEntry messageAuditEntry) {
        String sapApplicationId = recordedMessage.getDeserializedAdditionalData().getSapApplicationId();
        recordedMessage.setOrderNumber(ExternalBaselineOrderNumberResolver.resolveFromSapApplicationId(sapApplicationId));
        persistMessageAndAudit(recordedMessage, messageAuditEntry);
    }

    /**
     * Messages without a payload id are skipped: they are neither updated nor linked in the audit
     * entry. Otherwise OrderNumberHelper computes the number and receives the payload through a
     * supplier, so the blob is only read from the store if the helper asks for it.
     */
    private void calculateOrderNumberForMessage(
        Message recordedMessage,
        ComparisonSettings comparisonSettings,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        boolean groupHasOnlyOneOutboundMessage,
        AuditEntry messageAuditEntry,
        boolean batchMode
    ) {
        if (recordedMessage.getPayloadId() == null) {
            return;
        }

        String orderNumber = OrderNumberHelper.calculateOrderNumber(
            recordedMessage,
            comparisonSettings,
            recordingConfiguration,
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> {
                // Runs only when the supplier is invoked, and uses the same batchMode as the rest
                // of the calculation.
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(recordedMessage.getPayloadId(), batchMode);
                return payloadEntry.getDecompressedPayload();
            }
        );

        recordedMessage.setOrderNumber(orderNumber);
        persistMessageAndAudit(recordedMessage, messageAuditEntry);
    }


    /**
     * Updates the message through the batch mapper and adds a link to it in the shared audit
     * entry; both happen for every persisted message.
     */
    private void persistMessageAndAudit(Message message, AuditEntry auditEntry) {
        batchMessageMapper.update(message);
        AuditService.addMessageLinkToAuditEntry(auditEntry, message);
    }

    /**
     * Builds one unsaved request from a creation model; the caller inserts it. It attaches the
     * looked-up Agent to the shared agent object, which is how start entries later find the agent.
     * It throws for a PRO object with an undefined processing type or failed default adapter
     * modules, for an unknown test suite id, and for a new suite title that already exists. Test
     * suite assignment follows this precedence: test run id first, then an existing suite id, then
     * a new or batch-shared suite by title.
     */
    private RecordingRequest createRecordingRequest(
        RecordingRequestModelV1 recordingRequestModel,
        String organizationId,
        String userName,
        Map<String, IntegrationObject> usedAgentObjects,
        Map<String, Agent> usedAgents,
        Set<String> usedTestingTemplateIds,
        Map<String, TestingTemplate> idToTestingTemplateMap,
        Map<String, TestingTemplate> titleToTestingTemplateMap,
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap,
        boolean scheduledTemplate,
        boolean batchMode
    ) {

        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(organizationId);
        recordingRequest.setAgentObjectId(recordingRequestModel.getAgentObjectId());
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy(userName);
        recordingRequest.setMessageCount(recordingRequestModel.getRecordingConfiguration().getMessageCount());

        // Lookups by id always hit, since both maps were built from these same models; the agent
        // may still be missing if its platform was filtered out.
        IntegrationObject agentObject = usedAgentObjects.get(recordingRequestModel.getAgentObjectId());
        Agent agent = usedAgents.get(agentObject.getAgentId());
        // Mutates the instance held in usedAgentObjects, so every request pointing at this object
        // sees the same agent.
        agentObject.setAgent(agent);

        // Only CPI requests copy the runtime location id from the object's CPI data.
        if (Platform.CPI.equals(agent.getPlatform())) {
            CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getCpiIntegrationObjectData();
            recordingRequest.getDeserializedAdditionalData().setRuntimeLocationId(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getRuntimeLocationId()
            );
        }

        if (Platform.PRO.equals(agent.getPlatform())) {
            ProIntegrationObjectData proIntegrationObjectData = agentObject.getProIntegrationObjectData();
            // The check combines the scenario processing type, the object type and the resolved
            // message retrieving way.
            if (ProcessingTypeValidator.checkIfUndefined(
                proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
                agentObject.getObjectType(),
                ProMessagesRetrievingWayResolver.resolve(agent, agentObject)
            )) {
                throw new ApplicationException(String.format("Processing Type of %s is undefined", agentObject.getTitle()));
            }
            if (proIntegrationObjectData.isDefaultAdapterModulesValidationFailed()) {
                throw new ApplicationException(String.format("Default adapter modules of %s are not defined", agentObject.getTitle()));
            }
        }

        recordingRequest.setAgentObject(agentObject);
        recordingRequest.getDeserializedAdditionalData().setAgentId(agentObject.getAgentId());
        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(
            RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationV1ToRecordingConfiguration(recordingRequestModel.getRecordingConfiguration()));
        recordingRequest.getDeserializedAdditionalData().setUpdateChannelsWithPassword(recordingRequestModel.isUpdateChannelsWithPassword());
        recordingRequest.getDeserializedAdditionalData().setMessageProcessingLogIds(recordingRequestModel.getMessageProcessingLogIds());
        recordingRequest.setState(RecordingStatus.STARTED);

        recordingRequest.setHasConfidentialData(agent.isHasConfidentialData());

        // setting fetchPolicy
        if (ProMessagesRetrievingWay.AGENT_COMPONENT.equals(ProMessagesRetrievingWayResolver.resolve(agent, agentObject))) {
            // fetchPolicy is force set to FUTURE_MESSAGES when messages are retrieved through the Agent Component
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(FetchPolicyType.FUTURE_MESSAGES);
        } else {
            // Without the agent component, the model's policy is used: HISTORIC_MESSAGES also
            // copies the lookup period, FETCH_CHOSEN_MESSAGE_GROUPS copies the root message ids,
            // and any other policy copies nothing more.
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(recordingRequestModel.getFetchPolicy());
            if (FetchPolicyType.HISTORIC_MESSAGES.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                recordingRequest.getDeserializedAdditionalData().setHistoricLookupPeriod(recordingRequestModel.getHistoricLookupPeriod());
            } else if (FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                recordingRequest.getDeserializedAdditionalData().setRootMessageIds(recordingRequestModel.getRootMessageIds());
            }
        }

        // PRO requests record how messages are retrieved and downloaded, plus the agent's JMS
        // integration flag.
        if (Platform.PRO.equals(agent.getPlatform())) {
            recordingRequest.getDeserializedAdditionalData().setProMessagesRetrievingWay(ProMessagesRetrievingWayResolver.resolve(agent, agentObject));
            recordingRequest.getDeserializedAdditionalData().setJmsIntegrationEnabled(agent.getDeserializedAdditionalData().isJmsIntegrationEnabled());
            recordingRequest.getDeserializedAdditionalData().setProMessagesDownloadingWay(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay());
        }

        // Only receiver determination objects carry the dual stack lookup period.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(agentObject.getObjectType())) {
            recordingRequest.getDeserializedAdditionalData().setDualStackHistoricLookupPeriod(recordingRequestModel.getDualStackHistoricLookupPeriod());
        }

        recordingRequest.getDeserializedAdditionalData().setAgentObjectType(agentObject.getObjectType());

        // Every additional-data setter above runs before this call; the test run and test suite
        // assignments that follow set top-level fields of the request.
        recordingRequest.serializeAdditionalData();

        // A test run id takes precedence: such requests get no test suite at all, and no suite is
        // validated or created for them.
        if (recordingRequestModel.getTestRunId() != null) {
            recordingRequest.setTestRunId(recordingRequestModel.getTestRunId());
        } else {
            if (recordingRequestModel.getTestingTemplateId() != null) {
                // The referenced suite must be among the organization's existing suites loaded by
                // attachTestSuites.
                if (idToTestingTemplateMap.containsKey(recordingRequestModel.getTestingTemplateId())) {
                    recordingRequest.setTestingTemplateId(recordingRequestModel.getTestingTemplateId());
                    usedTestingTemplateIds.add(recordingRequestModel.getTestingTemplateId());
                } else {
                    throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", recordingRequestModel.getTestingTemplateId()));
                }
            } else {
                // With neither a test run nor a suite id, a suite is created from the model's new
                // title, or reused if this batch already created it.
                TestingTemplate testingTemplate = createTestSuiteOrGetByTitle(
                    recordingRequestModel.getNewTestingTemplateTitle(),
                    titleToTestingTemplateMap,
                    titleToCreatedTestingTemplateMap,
                    organizationId,
                    userName,
                    scheduledTemplate,
                    batchMode
                );
                recordingRequest.setTestingTemplateId(testingTemplate.getId());
                usedTestingTemplateIds.add(testingTemplate.getId());
            }
        }

        return recordingRequest;
    }

    /**
     * Rejects a title that already exists in the organization, reuses a suite created earlier in
     * the same batch, and otherwise inserts a new suite and records it under its title. Example:
     * two models both naming the new title "Smoke" give one insert, one shared id and one audited
     * suite.
     */
    private TestingTemplate createTestSuiteOrGetByTitle(
        String testSuiteTitle,
        Map<String, TestingTemplate> titleToTestingTemplateMap,
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap,
        String organizationId,
        String userName,
        boolean scheduledTemplate,
        boolean batchMode
    ) {
        if (titleToTestingTemplateMap.containsKey(testSuiteTitle)) {
            throw new ApplicationException(String.format(
                "Test suite with title '%s' already exists! Select it and try again.",
                testSuiteTitle
            ));
        }
        TestingTemplate testingTemplate;
        // Suites created in this batch are never in the title map of existing suites, so they are
        // found only through this second map.
        if (titleToCreatedTestingTemplateMap.containsKey(testSuiteTitle)) {
            testingTemplate = titleToCreatedTestingTemplateMap.get(testSuiteTitle);
        } else {
            testingTemplate = new TestingTemplate();
            testingTemplate.setOrganizationId(organizationId);
            testingTemplate.setTitle(testSuiteTitle);
            testingTemplate.setCreationDate(new Date());
            testingTemplate.setCreatedBy(userName);
            testingTemplate.setScheduled(scheduledTemplate);
            // Inserted before it is registered; the caller reads the id from this instance
            // afterwards.
            testingTemplateDao.insert(testingTemplate, batchMode);
            titleToCreatedTestingTemplateMap.put(testingTemplate.getTitle(), testingTemplate);
        }
        return testingTemplate;
    }

    /**
     * Fetches all agent objects named by the models in one search, with object, recording and test
     * configuration initialised. It gives each object a chance to initialise its sender scenario,
     * then keys the objects by id. Collectors.toMap throws IllegalStateException if two results
     * share an id.
     */
    private Map<String, IntegrationObject> getAgentObjectsForRecordingRequests(
        List<RecordingRequestModelV1> recordingRequestModels,
        String organizationId,
        boolean batchMode
    ) {
        return integrationObjectService.searchByCriteria(
                IntegrationObjectSearchCriteria.builder(organizationId)
                                               .integrationObjectIds(recordingRequestModels.stream()
                                                                                           .map(RecordingRequestModelV1::getAgentObjectId)
                                                                                           .toList())
                                               .initObjectData(true)
                                               .initRecordingConfiguration(true)
                                               .initTestConfiguration(true)
                                               .build(),
                batchMode
            )
            .stream()
            .peek(integrationObjectModelInitializationService::initSenderScenarioIfNeeds)
            .collect(Collectors.toMap(IntegrationObject::getId, Function.identity()));
    }

    /**
     * Loads the agents of the given objects in one search, limited to the platforms allowed for
     * creating and testing integration objects, and keys them by agent id.
     */
    private Map<String, Agent> getAgentsForRecordingRequests(
        Collection<IntegrationObject> integrationObjects,
        String organizationId,
        boolean batchMode
    ) {
        List<String> agentIds = integrationObjects.stream().map(IntegrationObject::getAgentId).collect(Collectors.toList());
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        agentSearchCriteria.setAgentIds(agentIds);
        return agentSearchService.searchByCriteria(agentSearchCriteria, batchMode).stream()
            .collect(Collectors.toMap(Agent::getId, Function.identity()));
    }

    /**
     * Fills both output lists from the requests to start. A PRO request gets a logging
     * configuration update or a module addition, and an API_MANAGEMENT request gets a proxy policy
     * request, keyed by object id so an object gets at most one request. PRO requests are skipped
     * when they are tied to a test run, are dual stack, fetch chosen message groups, belong to
     * agents limited to manual updates, or hit an object already handled. Every request, whether
     * or not it triggered an update, becomes one item in its agent's start entry.
     */
    private void createScenarioUpdateRequestsAndStartRecordingRequests(
        List<ScenarioUpdateRequest> scenarioUpdateRequests,
        List<StartRecordingRequestEntry> startRecordingRequests,
        List<RecordingRequest> recordingRequests,
        boolean activateChangelist,
        String organizationId,
        boolean batchMode
    ) {
        Map<String, ScenarioUpdateRequest> integrationObjectIdToScenarioUpdateRequestMap = new HashMap<>();
        // Requests for the same agent id share one Agent instance from usedAgents, through
        // createRecordingRequest, so they fall into one entry.
        Map<Agent, List<RecordingRequest>> agentToRecordingRequestsMap = new HashMap<>();

        for (RecordingRequest recordingRequest : recordingRequests) {
            Agent agent = recordingRequest.getAgentObject().getAgent();
            IntegrationObject integrationObject = recordingRequest.getAgentObject();
            // The final containsKey makes the first request for an object decide its PRO update;
            // later requests for that object add nothing.
            if (agent.getPlatform().equals(Platform.PRO) &&
                !agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate() &&
                recordingRequest.getTestRunId() == null && !recordingRequest.isDualStackObject() &&
                !FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy()) &&
                !integrationObjectIdToScenarioUpdateRequestMap.containsKey(integrationObject.getId())) {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
                ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
                // Log-based retrieval needs the logging configuration, either in this object's
                // model or in a related wildcard sender object; otherwise the module-based branch
                // is tried, and if neither applies no update is queued.
                if (proMessagesRetrievingWay.isPiMessageLog() &&
                    (proIntegrationObjectData.isLoggingConfigurationPresentedInModel() ||
                     integrationObjectService.isLoggingConfigurationPresentedInRelatedWildcardSenderIco(integrationObject, organizationId, batchMode))) {
                    UpdateLoggingConfigurationRequest request = new UpdateLoggingConfigurationRequest();
                    request.setAgentId(integrationObject.getAgentId());
                    request.setIntegrationObjectId(integrationObject.getId());
                    request.setActivateChangeList(activateChangelist);

                    integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
                } else if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                    AddProModuleRequest request = new AddProModuleRequest();
                    request.setAgentId(integrationObject.getAgentId());
                    request.setIntegrationObjectId(integrationObject.getId());
                    // The third-stage module is requested only when the request's recording
                    // configuration records third-stage messages.
                    request.setAdd3rdStageModule(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage());
                    request.setActivateChangeList(activateChangelist);
                    request.setUpdateChannelsWithPassword(recordingRequest.getDeserializedAdditionalData().isUpdateChannelsWithPassword());

                    integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
                }
            } else if (agent.getPlatform().equals(Platform.API_MANAGEMENT) && recordingRequest.getTestRunId() == null) {
                AddApiProxyPoliciesRequest request = new AddApiProxyPoliciesRequest();
                request.setAgentId(integrationObject.getAgentId());
                request.setIntegrationObjectId(integrationObject.getId());

                integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
            }

            if (!agentToRecordingRequestsMap.containsKey(agent)) {
                agentToRecordingRequestsMap.put(agent, new ArrayList<>());
            }
            agentToRecordingRequestsMap.get(agent).add(recordingRequest);
        }

        // Order follows HashMap iteration, not request order.
        scenarioUpdateRequests.addAll(integrationObjectIdToScenarioUpdateRequestMap.values());

        for (Map.Entry<Agent, List<RecordingRequest>> entry : agentToRecordingRequestsMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }

            StartRecordingRequestEntry startRecordingRequestEntry = new StartRecordingRequestEntry(entry.getKey());

            entry.getValue().forEach(recordingRequest -> {
                StartRecordingRequestEntryItem startRecordingRequestEntryItem = new StartRecordingRequestEntryItem(recordingRequest);
                // Each item starts with exactly its own agent object; prepareIntegrationScenarios
                // relies on this single entry and may replace it.
                startRecordingRequestEntryItem.getIntegrationObjectsToRecord().add(recordingRequest.getAgentObject());
                startRecordingRequestEntry.getStartRecordingRequestEntryItems().add(startRecordingRequestEntryItem);
            });

            startRecordingRequests.add(startRecordingRequestEntry);
        }
    }

    /**
     * Loads every test suite of the organization once and indexes it by id and by title; when two
     * suites share a title, the one read last wins in the title map.
     */
    private void attachTestSuites(
        Map<String, TestingTemplate> titleToTestSuiteMap,
        Map<String, TestingTemplate> idToTestSuiteMap,
        String organizationId,
        boolean batchMode
    ) {
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        List<TestingTemplate> existedTestingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);
        for (TestingTemplate testingTemplate : existedTestingTemplates) {
            idToTestSuiteMap.put(testingTemplate.getId(), testingTemplate);
            titleToTestSuiteMap.put(testingTemplate.getTitle(), testingTemplate);
        }
    }

    /**
     * Sends the scenario update requests to the preparation route under a fresh request id. It
     * then polls the shared Hazelcast map every 5 seconds for up to 10 minutes until the result is
     * marked finished. On finishing, it filters startRecordingRequests in place to successfully
     * updated or receiver determination objects and redirects items for additional objects to
     * their primary objects. It throws on timeout or when the result carries an error message.
     */
    private void prepareIntegrationScenarios(
        List<ScenarioUpdateRequest> scenarioUpdateRequests,
        List<StartRecordingRequestEntry> startRecordingRequests,
        String organizationId,
        boolean batchMode
    ) {

        // The random id correlates this call with its entry in scenarioPreparationResultMap.
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("executedBy", userService.retrieveCurrentUserTechnicalId(batchMode));
        headers.put("manualRequest", false);
        headers.put("batchMode", batchMode);

        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);

        // The outcome is not taken from the route's reply; it is read from the shared map below.
        producerTemplate.sendBodyAndHeaders("direct:integrationScenarioPreparationRoute", ExchangePattern.InOut, scenarioPreparationRequest, headers);

        long startTime = System.currentTimeMillis();
        // 10 × 60 × 1000 = 600,000 ms, so with a 5,000 ms sleep there are at most about 120 polls.
        long timeout = 10L * 60 * 1000;
        boolean scenariosUpdateIsFinished = false;

        // poll the shared result map until the preparation is finished or the timeout elapses
        ScenarioPreparationResult scenarioPreparationResult = null;
        while (!scenariosUpdateIsFinished && System.currentTimeMillis() - startTime < timeout) {
            try {
                // The sleep comes before the first read, so even an instantly finished preparation
                // costs at least 5 seconds.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                log.warn("Interrupted exception occurred while waiting for scenarios update result: " + ex.getMessage(), ex);
            }

            IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
            ScenarioPreparationResult resultEntry = scenarioPreparationResultMap.get(requestId);
            // Kept outside the loop so the error message can be checked after polling ends.
            scenarioPreparationResult = resultEntry;

            if (resultEntry.isFinished()) {
                scenariosUpdateIsFinished = true;

                final ScenarioPreparationResult finalResultEntry = resultEntry;
                // Mutates the caller's list. Example: an entry with items for X (updated) and Y
                // (not updated, not receiver determination) keeps only X, and an entry whose only
                // item is Y is removed.
                CollectionUtils.filter(
                    startRecordingRequests,
                    entry -> {

                        CollectionUtils.filter(
                            entry.getStartRecordingRequestEntryItems(),
                            item -> {

                                // Each item holds exactly one object at this point, built that way
                                // in createScenarioUpdateRequestsAndStartRecordingRequests.
                                IntegrationObject integrationObjectToRecord = item.getIntegrationObjectsToRecord().get(0);
                                return finalResultEntry.getSuccessfullyUpdatedIntegrationObjectIds().contains(integrationObjectToRecord.getId()) ||
                                    IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObjectToRecord.getObjectType());
                            }
                        );
                        return !entry.getStartRecordingRequestEntryItems().isEmpty();
                    }
                );

                // Maps each additional object id to the primary objects whose update listed it;
                // for example, P1 and P2 both naming A give A → [P1, P2].
                Map<String, List<IntegrationObject>> additionalIntegrationObjectToPrimaryIntegrationObjectsMap = new HashMap<>();
                resultEntry.getResultItems().forEach(scenarioUpdateResultItem -> {
                    // Result items without additional objects contribute nothing to the mapping.
                    if (CollectionUtils.isEmpty(scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects())) {
                        return;
                    }

                    scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects().forEach(additionalIntegrationObject -> {
                        if (!additionalIntegrationObjectToPrimaryIntegrationObjectsMap.containsKey(additionalIntegrationObject.getId())) {
                            additionalIntegrationObjectToPrimaryIntegrationObjectsMap.put(additionalIntegrationObject.getId(), new LinkedList<>());
                        }
                        additionalIntegrationObjectToPrimaryIntegrationObjectsMap
                            .get(additionalIntegrationObject.getId())
                            .add(scenarioUpdateResultItem.getRequestEntry().getIntegrationObject());
                    });
                });

                // An item recording an additional object now records its primary objects instead,
                // e.g. A becomes [P1, P2]; receiver determination items are left unchanged.
                startRecordingRequests.forEach(
                    startRecordingRequestEntry -> startRecordingRequestEntry.getStartRecordingRequestEntryItems().forEach(startRecordingRequestEntryItem -> {
                        IntegrationObject currentLinkedIntegrationObject = startRecordingRequestEntryItem.getIntegrationObjectsToRecord().get(0);
                        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(currentLinkedIntegrationObject.getObjectType())) {
                            return;
                        }
                        if (additionalIntegrationObjectToPrimaryIntegrationObjectsMap.containsKey(currentLinkedIntegrationObject.getId())) {
                            startRecordingRequestEntryItem.getIntegrationObjectsToRecord().clear();
                            startRecordingRequestEntryItem.getIntegrationObjectsToRecord().addAll(
                                additionalIntegrationObjectToPrimaryIntegrationObjectsMap.get(currentLinkedIntegrationObject.getId())
                            );
                        }
                    })
                );
            }
        }

        // Reached only when the 10-minute window passed without a finished result; nothing is sent
        // to the start route in that case.
        if (!scenariosUpdateIsFinished) {
            throw new ApplicationException("Recording request starting failed due to timeout. ScenarioUpdateRequest: {}.", requestId);
        }

        // A finished result can still carry an error; the in-place filtering above has already
        // happened, but the throw stops the start route from being called.
        if (StringUtils.isNotEmpty(scenarioPreparationResult.getErrorMessage())) {
            throw new ApplicationException(String.format(
                "Test running failed due to scenarios update failure (scenarios update request id %s): %s",
                requestId,
                scenarioPreparationResult.getErrorMessage()
            ));
        }
    }

    /**
     * Writes one CREATED audit entry linking every created suite, worded in the plural when more
     * than one suite was created.
     */
    private void creationTestSuitesAudit(
        Collection<TestingTemplate> createdTestingTemplates,
        String userName,
        String organizationId
    ) {
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            userName,
            EventName.CREATED,
            createdTestingTemplates.size() > 1 ? "Test Suites were created" : "Test Suite was created",
            organizationId
        );
        createdTestingTemplates.forEach(testingTemplate -> AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate));
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
    }

    /**
     * Resolves the distinct agent objects of the requests and their agents, restricted to the
     * allowed platforms, and links them into the requests. It then groups the request ids by agent
     * into one immutable pair per agent, in HashMap iteration order. Grouping uses Agent as a
     * HashMap key, so it depends on Agent's equals and hashCode.
     */
    private List<Pair<Agent, List<String>>> buildStopRecordingRequests(
        List<RecordingRequest> recordingRequests,
        String organizationId,
        boolean batchMode
    ) {
        // A Set removes duplicate object ids, so several requests on one object cause one lookup.
        Set<String> integrationObjectIds = Utils.getValuesSet(recordingRequests, RecordingRequest::getAgentObjectId);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        Set<String> agentIds = Utils.getValuesSet(integrationObjects, IntegrationObject::getAgentId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, batchMode);

        // Objects must receive their agents before the requests receive their objects, because the
        // grouping below reads recordingRequest.getAgentObject().getAgent().
        IntegrationObject.fillAgent(integrationObjects, agents);
        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

        Map<Agent, List<String>> agentToRecordingRequestIdsMap = new HashMap<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            if (!agentToRecordingRequestIdsMap.containsKey(recordingRequest.getAgentObject().getAgent())) {
                agentToRecordingRequestIdsMap.put(recordingRequest.getAgentObject().getAgent(), new ArrayList<>());
            }
            agentToRecordingRequestIdsMap.get(recordingRequest.getAgentObject().getAgent()).add(recordingRequest.getId());
        }

        List<Pair<Agent, List<String>>> stopRecordingRequests = new ArrayList<>();
        for (Map.Entry<Agent, List<String>> entry : agentToRecordingRequestIdsMap.entrySet()) {
            stopRecordingRequests.add(new ImmutablePair<>(entry.getKey(), entry.getValue()));
        }

        return stopRecordingRequests;
    }

    private void checkIfEventMeshRecordingHasUniqueInputTopic(IntegrationObject integrationObject, String organizationId) {
        IntegrationObjectSearchCriteria integrationCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationCriteria.setAgentId(integrationObject.getAgentId());
        integrationCriteria.setObjectType(IntegrationObjectType.EVENT_MESH);
        integrationCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationCriteria);
        // No event mesh objects on the agent means nothing can conflict.
        if (integrationObjects.isEmpty()) {
            return;
        }

        Set<String> integrationObjectIds = integrationObjects.stream()
                                                             .map(IntegrationObject::getId)
                                                             .collect(Collectors.toSet());

        RecordingRequestSearchCriteria recordingCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        recordingCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingCriteria);
        // Objects without a started recording are not compared at all.
        if (recordingRequests.isEmpty()) {
            return;
        }

        Map<String, IntegrationObject> integrationObjectMap = integrationObjects.stream()
                                                                                .collect(Collectors.toMap(
                                                                                    IntegrationObject::getId,
                                                                                    Function.identity()
                                                                                ));

        Set<String> newInputTopics = integrationObject.getCpiIntegrationObjectData()
                                                      .getDeserializedAdditionalData()
                                                      .getSubscriptionsMetadataForInput()
                                                      .stream()
                                                      .map(SubscriptionMetadata::getTopicPattern)
                                                      .collect(Collectors.toSet());

        // Each object with started recordings is compared once, however many started recordings it
        // has.
        Set<String> startedIntObjIds = recordingRequests.stream()
                                                        .map(RecordingRequest::getAgentObjectId)
                                                        .collect(Collectors.toSet());
        for (String intObjId : startedIntObjIds) {
            IntegrationObject existingIntegrationObject = integrationObjectMap.get(intObjId);
            if (existingIntegrationObject != null) {
                Set<String> existingInputTopics = existingIntegrationObject.getCpiIntegrationObjectData()
                                                                           .getDeserializedAdditionalData()
                                                                           .getSubscriptionsMetadataForInput()
                                                                           .stream()
                                                                           .map(SubscriptionMetadata::getTopicPattern)
                                                                           .collect(Collectors.toSet());

                // A copy keeps newInputTopics intact for the next comparison, since retainAll
                // modifies the set it is called on.
                Set<String> commonTopics = new HashSet<>(newInputTopics);
                commonTopics.retainAll(existingInputTopics);

                if (!commonTopics.isEmpty()) {
                    String errorMsg = String.format(
                        "Input topic(s) %s are already configured in integration object %s. " +
                            "Please deactivate this recording and try again",
                        commonTopics,
                        existingIntegrationObject.getTitle()
                    );
                    throw new EventMeshException(errorMsg);
                }
            }
        }
    }
}
