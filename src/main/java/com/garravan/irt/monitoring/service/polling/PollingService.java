/*
 * Turns each poll of an integration object monitor into stored monitored messages and their
 * payloads. pollMessages reads a window from the latest registration date of the monitor's
 * messages to a polling date taken now, and collects CPI logs or PI/PO entries into a
 * PolledMessages. handlePolledMessages stores each one at that polling date with platform
 * metadata, which moves the next poll's window forward; downloadPayloads then fetches payloads per
 * stored message. The acquire and release methods bracket a poll with a cluster-wide lock in a
 * Hazelcast map.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.commons.DocumentHelper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRun;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.PostProcessingStatus;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunDao;
import com.garravan.irt.monitoring.dao.daowrapper.CpiMonitoredMessageRunStepDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dao.daowrapper.ProMonitoredMessageMetadataDao;
import com.garravan.irt.monitoring.dto.MonitoredMessageSearchCriteria;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.hazelcast.core.HazelcastInstance;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Polls the messages of integration object monitors (the routes of PollingRouter call it). Each poll
 * takes the messages of the monitored integration object that started after the previous poll that
 * found messages (all the system holds at the first poll), stores them as monitored messages with the
 * message processing log (CPI) or message monitor (PI/PO) data, and then downloads their payloads:
 * the traced run steps of CPI messages, the logged versions of PI/PO messages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PollingService {

    /**
     * Name of the Hazelcast map that holds the locks: keys are monitor ids and values are the time
     * the lock was taken, and every node using the same instance sees the same entries.
     */
    private static final String LOCKS_MAP = "monitoredMessagesPollingLocks";
    /**
     * A lock left by a node that stopped while polling expires after this many minutes.
     */
    private static final long LOCK_TIMEOUT_MINUTES = 60;
    /**
     * Camel endpoint that receives, in one message, the list of one organization's monitored
     * messages without downloaded payloads.
     */
    private static final String SPLIT_MONITORED_MESSAGES_ENDPOINT = "direct:monitoring/splitMonitoredMessagesRoute";
    /**
     * The logged versions of a PI/PO message that are downloaded: before and after mapping.
     */
    private static final List<String> PRO_MESSAGE_VERSIONS = List.of("BI", "AM");

    /**
     * Source of the distributed lock map; the two lock methods are its only users.
     */
    private final HazelcastInstance hazelcastInstance;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final MonitoredMessageDao monitoredMessageDao;
    private final CpiMonitoredMessageMetadataDao cpiMonitoredMessageMetadataDao;
    private final CpiMonitoredMessageRunDao cpiMonitoredMessageRunDao;
    private final CpiMonitoredMessageRunStepDao cpiMonitoredMessageRunStepDao;
    private final ProMonitoredMessageMetadataDao proMonitoredMessageMetadataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Used for CPI agents only, to poll logs and to read run steps with their trace payloads.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    /**
     * Used for the other platforms, to page message lists, look up message keys and read logged
     * versions.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Used only at startup, to hand messages without payloads to the split endpoint.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * The messages found by one poll of a monitor.
     */
    @Getter
    @RequiredArgsConstructor
    public static class PolledMessages {
        private final Agent agent;
        private final IntegrationObjectMonitor integrationObjectMonitor;
        /**
         * The end of the polling window: the messages are registered at it.
         */
        private final Date pollingDate;
        /**
         * Filled only when the agent's platform is CPI; in that case the other list stays empty.
         */
        private final List<MessageProcessingLog> messageProcessingLogs = new ArrayList<>();
        /**
         * Filled only for the other platforms, already filtered by the window and free of repeated
         * message ids.
         */
        private final List<AdapterFrameworkData> adapterFrameworkData = new ArrayList<>();
    }

    /**
     * One poll of a monitor at a time, over all nodes; fails when the monitor is being polled.
     */
    public void acquireLockForIntegrationObjectMonitor(@Header("integrationObjectMonitorId") String integrationObjectMonitorId) {
        // putIfAbsent is atomic across the cluster and returns the existing value when the key is
        // present. A non-null result therefore means another poll holds the lock, and this one
        // fails before doing any work. The entry also expires on its own: if a node takes the lock
        // at 10:00 and dies, later attempts fail until 11:00.
        if (hazelcastInstance.getMap(LOCKS_MAP).putIfAbsent(integrationObjectMonitorId, new Date(), LOCK_TIMEOUT_MINUTES, TimeUnit.MINUTES) != null) {
            throw new ApplicationException(String.format("Messages of integration object monitor %s are being polled already", integrationObjectMonitorId));
        }
    }

    public void releaseLockForIntegrationObjectMonitor(@Header("integrationObjectMonitorId") String integrationObjectMonitorId) {
        // Removes the entry without checking who placed it, so it must run only in the poll that
        // acquired the lock. Removing an absent key does nothing.
        hazelcastInstance.getMap(LOCKS_MAP).remove(integrationObjectMonitorId);
    }

    /**
     * The messages of the monitored integration object that started after the last registration
     * date of the monitor's messages and up to now.
     */
    public PolledMessages pollMessages(@Header("integrationObjectMonitorId") String integrationObjectMonitorId,
                                       @Header("organizationId") String organizationId) {
        // The lookup is scoped to the organization, so a monitor of another organization counts as
        // not found and the poll fails before any remote call.
        IntegrationObjectMonitor monitor = integrationObjectMonitorDao.getByIdAndOrganizationId(integrationObjectMonitorId, organizationId, false);
        if (monitor == null) {
            throw new ApplicationException(String.format("Integration object monitor %s not found", integrationObjectMonitorId));
        }
        Agent agent = agentDao.getByIdAndOrganizationId(monitor.getAgentId(), organizationId);
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(monitor.getIntegrationObjectId(), organizationId);
        // Null when the monitor has no messages yet, and then every message the system returns is
        // taken. Otherwise it is the polling date of the latest poll that stored messages, since
        // insertMonitoredMessage registers them at that date. Polls that stored nothing leave it
        // unchanged, so the next poll covers their windows again.
        Date from = monitoredMessageDao.getLastRegistrationDate(integrationObjectMonitorId, false);
        // The polling date is read once, here. It is the upper bound for both platforms and later
        // the registration date of every message from this poll.
        PolledMessages polledMessages = new PolledMessages(agent, monitor, new Date());
        // Any platform other than CPI takes the PI/PO branch.
        if (Platform.CPI.equals(agent.getPlatform())) {
            // Single quotes in the technical name are doubled, as an OData string literal needs; a
            // name A'B becomes the filter IntegrationFlowName eq 'A''B'.
            String condition = String.format("IntegrationFlowName eq '%s'",
                integrationObject.getCpiIntegrationObjectData().getTechnicalName().replace("'", "''"));
            // Only the polling date goes with the request; the lower bound is applied below, one
            // log at a time.
            for (MessageProcessingLog messageProcessingLog : messageProcessingLogClient.getMessageProcessingLogsByFilter(
                requestContextCreationService.createRequestContext(agent), condition, polledMessages.getPollingDate())) {
                // Strictly after from, so a log whose start equals from is left out; with no from,
                // every log is taken.
                if (from == null || messageProcessingLog.getLogStart().after(from)) {
                    polledMessages.getMessageProcessingLogs().add(messageProcessingLog);
                }
            }
        } else {
            // The sender interface name, namespace, party and component of the integration object
            // are the only filters, and the null arguments match any value.
            MessageHeaderID header = integrationObject.getProIntegrationObjectData().getHeader();
            Date to = polledMessages.getPollingDate();
            List<AdapterFrameworkData> entries = new ArrayList<>();
            // newest first, a page at a time; the start of the window is not part of it
            while (to != null) {
                // The three flags are includeOutbound true, includeInbound false and
                // includeLogLocations false, and every page is appended to entries.
                to = adapterMessageMonitorClient.getMessageList(agent.toConnectionProperties(), from, to, header.getInterfaceName(),
                    header.getInterfaceNamespace(), header.getSenderPartyID(), header.getSenderComponentID(), null, null, null, null,
                    null, null, null, true, false, false, entries);
            }
            // Consecutive pages meet at the oldest start time of the earlier page, so entries at
            // that instant can arrive twice. Keying by message id, with a merge that keeps the
            // first entry and a LinkedHashMap, drops such repeats while keeping the newest-first
            // order.
            entries.stream()
                .filter(entry -> from == null || entry.getStartTimeAsDate().after(from))
                .collect(Collectors.toMap(entry -> value(entry.getMessageID()), entry -> entry, (first, second) -> first, LinkedHashMap::new))
                .values().forEach(polledMessages.getAdapterFrameworkData()::add);
        }
        // Only one of the two lists is filled, so the sum is the count for the polled platform.
        log.info("{} messages polled for integration object monitor {} of agent {}", polledMessages.getMessageProcessingLogs().size()
            + polledMessages.getAdapterFrameworkData().size(), integrationObjectMonitorId, agent.getSystemId());
        return polledMessages;
    }

    /**
     * Stores the polled messages with their metadata; with checkMplExistence, messages the monitor
     * has already are skipped. Returns the stored messages.
     */
    public List<MonitoredMessage> handlePolledMessages(PolledMessages polledMessages, @Header("agentId") String agentId,
                                                       @Header("checkMplExistence") boolean checkMplExistence) {
        IntegrationObjectMonitor monitor = polledMessages.getIntegrationObjectMonitor();
        // Without checkMplExistence the set stays empty, and every polled message is stored, even
        // one that was stored before.
        Set<String> existingMessageIds = Set.of();
        if (checkMplExistence) {
            MonitoredMessageSearchCriteria searchCriteria = new MonitoredMessageSearchCriteria(monitor.getOrganizationId());
            searchCriteria.setIntegrationObjectMonitorId(monitor.getId());
            // The message ids found for the monitor are read into a set once, so each polled
            // message is checked in memory rather than by a query.
            existingMessageIds = monitoredMessageDao.searchProMonitoredMessagesByCriteria(searchCriteria, false).stream()
                .map(MonitoredMessage::getMessageId).collect(Collectors.toSet());
        }
        // Collects only the messages inserted now, CPI ones first, each in polled order.
        List<MonitoredMessage> monitoredMessages = new ArrayList<>();
        for (MessageProcessingLog messageProcessingLog : polledMessages.getMessageProcessingLogs()) {
            if (!existingMessageIds.contains(messageProcessingLog.getMessageGuid())) {
                // insertMonitoredMessage returns the message after the insert has given it an id,
                // and the metadata takes that id as its link.
                MonitoredMessage monitoredMessage = insertMonitoredMessage(polledMessages, agentId, messageProcessingLog.getMessageGuid(), messageProcessingLog.getStatus());
                CpiMonitoredMessageMetadata metadata = new CpiMonitoredMessageMetadata();
                metadata.setOrganizationId(monitor.getOrganizationId());
                metadata.setMonitoredMessageId(monitoredMessage.getId());
                metadata.setMessageGuid(messageProcessingLog.getMessageGuid());
                metadata.setCorrelationId(messageProcessingLog.getCorrelationId());
                metadata.setIntegrationFlowName(messageProcessingLog.getIntegrationFlowName());
                metadata.setStatus(messageProcessingLog.getStatus());
                metadata.setLogLevel(messageProcessingLog.getLogLevel());
                metadata.setLogStart(messageProcessingLog.getLogStart());
                metadata.setLogEnd(messageProcessingLog.getLogEnd());
                metadata.setApplicationMessageId(messageProcessingLog.getApplicationMessageId());
                metadata.setSender(messageProcessingLog.getSender());
                metadata.setReceiver(messageProcessingLog.getReceiver());
                // One metadata row per monitored message, holding the log's fields as they were
                // polled.
                cpiMonitoredMessageMetadataDao.insert(metadata, false);
                monitoredMessages.add(monitoredMessage);
            }
        }
        for (AdapterFrameworkData entry : polledMessages.getAdapterFrameworkData()) {
            // The message id and status are unwrapped from their JAXB elements, and an absent
            // element gives null.
            String messageId = value(entry.getMessageID());
            if (!existingMessageIds.contains(messageId)) {
                // The status is stored both on the monitored message and in the metadata.
                MonitoredMessage monitoredMessage = insertMonitoredMessage(polledMessages, agentId, messageId, value(entry.getStatus()));
                ProMonitoredMessageMetadata metadata = new ProMonitoredMessageMetadata();
                metadata.setOrganizationId(monitor.getOrganizationId());
                metadata.setMonitoredMessageId(monitoredMessage.getId());
                metadata.setScenarioId(value(entry.getScenarioIdentifier()));
                metadata.setStatus(value(entry.getStatus()));
                metadata.setStartTime(entry.getStartTimeAsDate());
                // Sender and receiver parties are reduced to their names.
                metadata.setSenderParty(partyName(entry.getSenderParty()));
                metadata.setSenderComponent(value(entry.getSenderName()));
                metadata.setInterfaceName(value(entry.getSenderInterfaceName()));
                metadata.setInterfaceNamespace(value(entry.getSenderInterfaceNamespace()));
                metadata.setReceiverParty(partyName(entry.getReceiverParty()));
                metadata.setReceiverComponent(value(entry.getReceiverName()));
                proMonitoredMessageMetadataDao.insert(metadata, false);
                monitoredMessages.add(monitoredMessage);
            }
        }
        // Messages skipped as already existing are not in the list, so an empty list means nothing
        // new was stored.
        return monitoredMessages;
    }

    /**
     * CPI: the runs of the message processing log with their steps and traced payloads. PI/PO: the
     * logged versions of the message that the system holds.
     */
    public void downloadPayloads(MonitoredMessage monitoredMessage) throws IOException {
        String organizationId = monitoredMessage.getOrganizationId();
        Agent agent = agentDao.getByIdAndOrganizationId(monitoredMessage.getAgentId(), organizationId);
        // The stored metadata decides the platform, not the agent. A message with CPI metadata
        // takes the CPI path, and the return after it keeps it out of the PI/PO path.
        CpiMonitoredMessageMetadata cpiMetadata = cpiMonitoredMessageMetadataDao.selectByMonitoredMessageId(monitoredMessage.getId(), false);
        if (cpiMetadata != null) {
            // One request context serves every call for this message.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            // Runs are keyed by run id in first-seen order, so each run is inserted once, when its
            // first step appears.
            Map<String, CpiMonitoredMessageRun> runs = new LinkedHashMap<>();
            for (MessageProcessingLogRunStep step : messageProcessingLogClient.getRunsMetadata(requestContext, cpiMetadata.getMessageGuid())) {
                // A new run takes its start and stop from the step that created it. With r1 steps
                // at 10:00 to 10:01 and 10:01 to 10:02 plus one r2 step, two runs are stored, and
                // r1 gets 10:00 to 10:01.
                CpiMonitoredMessageRun run = runs.computeIfAbsent(step.getRunId(), runId -> {
                    CpiMonitoredMessageRun newRun = new CpiMonitoredMessageRun();
                    newRun.setOrganizationId(organizationId);
                    newRun.setMonitoredMessageId(monitoredMessage.getId());
                    newRun.setRunId(runId);
                    newRun.setRunStart(step.getStepStart());
                    newRun.setRunStop(step.getStepStop());
                    cpiMonitoredMessageRunDao.insert(newRun, false);
                    return newRun;
                });
                CpiMonitoredMessageRunStep runStep = new CpiMonitoredMessageRunStep();
                runStep.setOrganizationId(organizationId);
                // computeIfAbsent returns the run inserted for the first step, so its id links
                // every later step of the same run.
                runStep.setCpiMonitoredMessageRunId(run.getId());
                runStep.setMonitoredMessageId(monitoredMessage.getId());
                runStep.setIntegrationObjectMonitorId(monitoredMessage.getIntegrationObjectMonitorId());
                runStep.setModelStepId(step.getModelStepId());
                // The step id from the log is stored as the step name.
                runStep.setStepName(step.getStepId());
                runStep.setActivity(step.getActivity());
                runStep.setBranchId(step.getBranchId());
                runStep.setChildCount(step.getChildCount());
                runStep.setStepStart(step.getStepStart());
                runStep.setStepStop(step.getStepStop());
                cpiMonitoredMessageRunStepDao.insert(runStep, false);
                // Only steps with a trace payload get a blob and a link; the others are stored
                // without one.
                if (step.getTracePayload() != null) {
                    CpiMonitoredMessageRunStepPayload payload = new CpiMonitoredMessageRunStepPayload();
                    payload.setCpiMonitoredMessageRunStepId(runStep.getId());
                    // The payload goes to the blob store, and only its id is linked to the step.
                    payload.setPayloadId(insertPayload(step.getTracePayload(), BlobStoreEntryType.CPI_RUN_STEP_PAYLOAD, organizationId));
                    cpiMonitoredMessageRunStepDao.addLinkToPayload(payload, false);
                }
            }
            return;
        }
        // The selection is limited to this one message id, and when it returns no row, nothing is
        // downloaded for the message.
        for (ProMonitoredMessageMetadata proMetadata : proMonitoredMessageMetadataDao.selectForPayloadDownload(List.of(monitoredMessage.getId()), organizationId, false)) {
            // The message is looked up again by id because logged versions are read by message
            // key, not by id.
            MessageSearchReturnValue found = adapterMessageMonitorClient.getMessagesByIDs(agent.toConnectionProperties(), List.of(monitoredMessage.getMessageId()));
            if (found == null || found.getList() == null || found.getList().getValue().getAdapterFrameworkData().isEmpty()) {
                log.warn("PI message {} of monitored message {} not found", monitoredMessage.getMessageId(), monitoredMessage.getId());
                // This return ends the whole method, so a message the system no longer holds gets
                // no payloads and raises no exception.
                return;
            }
            // The key of the first entry returned is used.
            String messageKey = value(found.getList().getValue().getAdapterFrameworkData().get(0).getMessageKey());
            for (String version : PRO_MESSAGE_VERSIONS) {
                byte[] bytes;
                // Any failure for one version is logged at debug and skipped, so the other version
                // is still tried; a connection error is treated like a version that was not
                // logged.
                try {
                    bytes = adapterMessageMonitorClient.getLoggedMessageBytes(agent.toConnectionProperties(), messageKey, version);
                } catch (Exception ex) {
                    log.debug("Version {} of PI message {} is not logged: {}", version, monitoredMessage.getMessageId(), ex.getMessage());
                    continue;
                }
                // Each version that was read becomes its own payload row, linked to the metadata
                // and the monitored message and tagged with its version.
                ProMonitoredMessagePayload payload = new ProMonitoredMessagePayload();
                payload.setProMonitoredMessageMetadataId(proMetadata.getId());
                payload.setMonitoredMessageId(monitoredMessage.getId());
                payload.setVersion(version);
                payload.setPayloadId(insertPayload(bytes, BlobStoreEntryType.MESSAGE_PAYLOAD, organizationId));
                proMonitoredMessageMetadataDao.addLinkToPayload(payload, false);
            }
        }
    }

    /**
     * The messages whose payloads were not downloaded before the program stopped are downloaded now.
     */
    public void downloadMessagePayloadsOnStartup() {
        // One send per active organization with its whole list; organizations with no such
        // messages send nothing.
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            List<MonitoredMessage> monitoredMessages = monitoredMessageDao.selectWithoutDownloadedPayloads(organizationId, false);
            if (!monitoredMessages.isEmpty()) {
                producerTemplate.sendBody(SPLIT_MONITORED_MESSAGES_ENDPOINT, monitoredMessages);
            }
        }
    }

    /**
     * Every message of one poll gets the same registration date, the polling date, which the next
     * pollMessages reads through getLastRegistrationDate as its lower bound. New messages start as
     * NOT_PROCESSED.
     */
    private MonitoredMessage insertMonitoredMessage(PolledMessages polledMessages, String agentId, String messageId, String status) {
        MonitoredMessage monitoredMessage = new MonitoredMessage();
        monitoredMessage.setOrganizationId(polledMessages.getIntegrationObjectMonitor().getOrganizationId());
        monitoredMessage.setIntegrationObjectMonitorId(polledMessages.getIntegrationObjectMonitor().getId());
        monitoredMessage.setAgentId(agentId);
        monitoredMessage.setMessageId(messageId);
        monitoredMessage.setStatus(status);
        monitoredMessage.setPostProcessingStatus(PostProcessingStatus.NOT_PROCESSED);
        monitoredMessage.setRegistrationDate(polledMessages.getPollingDate());
        monitoredMessageDao.insert(monitoredMessage, false);
        return monitoredMessage;
    }

    /**
     * The hash and file type are taken from the uncompressed bytes before compress(). The
     * additional data is serialized only after they are set, so the stored entry carries them. The
     * returned id is the one the insert gives the entry.
     */
    private String insertPayload(byte[] bytes, BlobStoreEntryType entryType, String organizationId) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(entryType);
        payloadEntry.setPayload(bytes);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(IrtUtils.getHashFromPayload(bytes));
        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(bytes));
        payloadEntry.compress();
        payloadEntry.serializeAdditionalData();
        blobStoreEntryDao.insert(payloadEntry, false);
        return payloadEntry.getId();
    }

    /**
     * Unwraps an optional JAXB element; an absent element gives null rather than an exception.
     */
    private static String value(JAXBElement<String> element) {
        return element == null ? null : element.getValue();
    }

    /**
     * An absent party gives null, and a present party yields its name through value, so an absent
     * name gives null too.
     */
    private static String partyName(JAXBElement<MessageParty> party) {
        return party == null ? null : value(party.getValue().getName());
    }
}
