/*
 * Records audit entries for changes to scenario modules and logging settings, and links each entry
 * to the affected integration objects and to the agent. registerChannelUpdate first finds the
 * latest version of a channel. It then collects the ICO, sender agreement and receiver agreement
 * objects that point to that channel and stores their names, plus the channel's direction and
 * adapter type, in the entry's additional data. Finally it inserts the entry and its links, and it
 * logs any failure instead of throwing it. registerLoggingConfigurationUpdate does the same for
 * one tracked object, without additional data, and lets failures reach the caller. Both methods
 * get their event name from one shared switch.
 */
package com.garravan.irt.testing.piscenariopreparation.audit;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.audit.PiModuleManagementAuditEventData;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.testing.ScenarioUpdateRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@AllArgsConstructor
@Service
public class PiScenarioPreparationAuditProcessor {

    /**
     * The arguments fill in order as channel name, creating user id and operation title; for
     * example channel X, user U and title T give "Channel X has been modified by U, action: T".
     */
    private static final String PI_MODULE_MANAGEMENT_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE = "Channel %s has been modified by %s, action: %s";
    /**
     * Has the same shape as the channel template, but its first argument is the name of the
     * tracked object whose logging setting changed.
     */
    private static final String PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE = "Scenario %s has been modified by %s, action: %s";

    private final AuditEntryDao auditEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Builds and stores one PI_MODULE_MANAGEMENT audit entry for a channel change. It returns
     * without writing anything when operationType is null, and after that check any error is
     * logged rather than thrown.
     */
    public void registerChannelUpdate(
            ScenarioUpdateRequest.OperationType operationType,
            CommunicationChannelID channelId,
            Agent agent,
            String currentUserTechnicalId
    ) {
        log.debug("Registering channel management audit entry. Operation type: {}, channelId: {},  agent: {}, currentUserTechnicalId: {}", operationType, channelId, agent, currentUserTechnicalId);

        if (operationType == null) {
            log.debug("operationType is null, audit entry will not be added");
            return;
        }

        // All the steps below share one try, so a missing channel, an unmapped operation type or a
        // failed insert ends in the error log line at the bottom.
        try {

            PiModuleManagementAuditEventData piModuleManagementAuditEventData = new PiModuleManagementAuditEventData();

            // Looks up the latest version of the channel by its identifier string within the
            // agent; if none is found, the IllegalStateException is caught below and nothing is
            // written.
            TrackedObject foundChannelVersionBeforeUpdate = trackedObjectSearchService.findOneByCriteria(
                    TrackedObjectSearchCriteria
                            .builder(agent.getOrganizationId())
                            .agentId(agent.getId())
                            .objectTypes(Collections.singletonList(TrackedObjectType.CHANNEL))
                            .objectNames(Collections.singletonList(channelId.toString()))
                            .isLastObjects(true)
                            .build(),
                    false
            ).orElseThrow(() -> new IllegalStateException(
                    String.format("Couldn't find last channel tracked object version by agent id: %s, name: %s", agent.getId(), channelId)));

            // The channel version's parent links give the candidate ids, and the criteria keep
            // only the latest, non-deleted ICO, sender agreement and receiver agreement objects
            // among them, so a channel used by two ICOs yields two objects here.
            List<TrackedObject> icoOrSaOrRaTrackedObjectsRelatedToTheChannel = trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                            .agentId(agent.getId())
                            .objectTypes(Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT))
                            .trackedObjectIds(trackedObjectDao.getAllParentLinksByObjectId(foundChannelVersionBeforeUpdate.getId(), false))
                            .isLastObjects(true)
                            .isDeleted(false)
                            .build(),
                    false);

            piModuleManagementAuditEventData.setChannelTrackedObjectIdBeforeUpdate(foundChannelVersionBeforeUpdate.getId());
            piModuleManagementAuditEventData.setRelatedIcoOrSaOrRaObjectNames(
                    icoOrSaOrRaTrackedObjectsRelatedToTheChannel.stream().map(TrackedObject::getName).collect(Collectors.toList())
            );

            piModuleManagementAuditEventData.setChannelName(foundChannelVersionBeforeUpdate.getName());

            // Direction and adapter type come from the channel's deserialized additional data; if
            // the channel info or either field is absent, the exception is caught below before any
            // insert happens.
            ChannelInfo channelInfo = foundChannelVersionBeforeUpdate.getDeserializedAdditionalData().getChannelInfo();
            piModuleManagementAuditEventData.setChannelDirection(channelInfo.getDirection().toString());
            piModuleManagementAuditEventData.setAdapterType(channelInfo.getAdapterType().getTitle());

            AuditEntry piModulesManagementAuditEntry = new AuditEntry();

            piModulesManagementAuditEntry.setOrganizationId(agent.getOrganizationId());
            // Uses a fresh random group id on every call, so each audit event forms its own group.
            piModulesManagementAuditEntry.setGroupId(UUID.randomUUID().toString());

            piModulesManagementAuditEntry.setEventType(EventType.PI_MODULE_MANAGEMENT);
            // Operation types outside the five mapped ones throw here and end in the catch, so no
            // entry is stored for them.
            piModulesManagementAuditEntry.setEventName(convertOperationTypeToEventName(operationType));
            piModulesManagementAuditEntry.setEventLevel(EventLevel.INFO);

            piModulesManagementAuditEntry.setCreatedBy(currentUserTechnicalId);
            piModulesManagementAuditEntry.setCreationDate(new Date());

            // Reads createdBy back from the entry, so this step must follow setCreatedBy; the
            // channel name comes from the event data filled in above.
            piModulesManagementAuditEntry.setMessageHeader(
                    String.format(
                            PI_MODULE_MANAGEMENT_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE,
                            piModuleManagementAuditEventData.getChannelName(),
                            piModulesManagementAuditEntry.getCreatedBy(),
                            operationType.getTitle()
                    )
            );

            // The event data is set on the deserialized additional data, and
            // serializeAdditionalData is called only afterwards, so the serialized form is built
            // from the filled object.
            piModulesManagementAuditEntry.getDeserializedAdditionalData()
                    .setPiModuleManagementAuditEventData(piModuleManagementAuditEventData);

            piModulesManagementAuditEntry.serializeAdditionalData();

            // Creates one link per related object, keyed by that object's group id rather than its
            // version id; each link takes the entry id as it stands now, before the entry is
            // inserted.
            List<EntityToAuditEntryLink> auditEntryLinks = icoOrSaOrRaTrackedObjectsRelatedToTheChannel.stream().map(icoOrSaOrRaTrackedObjectRelatedToTheChannel ->
                            EntityToAuditEntryLink.builder()
                                    .auditEntryId(piModulesManagementAuditEntry.getId())
                                    .entityId(icoOrSaOrRaTrackedObjectRelatedToTheChannel.getGroupId())
                                    .entityType(EntityType.TRACKED_OBJECT_GROUP)
                                    .entityTitle(icoOrSaOrRaTrackedObjectRelatedToTheChannel.getName())
                                    .build()
                    )
                    .collect(Collectors.toList());

            // The agent link is appended last, so n related objects give n + 1 links; with no
            // related objects, only this link is written.
            auditEntryLinks.add(
                    EntityToAuditEntryLink.builder()
                            .auditEntryId(piModulesManagementAuditEntry.getId())
                            .entityId(agent.getId())
                            .entityType(EntityType.AGENT)
                            .entityTitle(agent.getSystemId())
                            .build()
            );

            log.debug("Prepared pi module management audit entry: {}", piModulesManagementAuditEntry);
            log.debug("Prepared pi module management audit entry links: {}", auditEntryLinks);

            // The entry is inserted before its links, which refer to it by id.
            auditEntryDao.insert(piModulesManagementAuditEntry, false);

            auditEntryLinks.forEach(
                    auditEntryLink -> auditEntryDao.insertEntityToAuditEntryLink(auditEntryLink, false)
            );
        } catch (Exception ex) {
            // The full stack trace is logged, but the caller gets no signal that auditing failed.
            log.error("Couldn't register channel management audit entry: " + ex.getMessage(), ex);
        }

    }

    /**
     * Writes one PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE entry for the tracked object with the
     * given id and links it to that object's group and to the agent. Unlike the channel variant it
     * has no catch, so exceptions from the lookup, the event-name mapping or the inserts reach the
     * caller.
     */
    public void registerLoggingConfigurationUpdate(
            ScenarioUpdateRequest.OperationType operationType,
            String trackedObject,
            Agent agent,
            String currentUserTechnicalId
    ) {

        TrackedObject icoTrackedObject = trackedObjectDao.getById(trackedObject, false);
        AuditEntry auditEntry = new AuditEntry();

        auditEntry.setOrganizationId(agent.getOrganizationId());
        auditEntry.setGroupId(UUID.randomUUID().toString());

        auditEntry.setEventType(EventType.PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE);
        // Here an unmapped operation type throws IllegalArgumentException to the caller before
        // anything is inserted.
        auditEntry.setEventName(convertOperationTypeToEventName(operationType));
        auditEntry.setEventLevel(EventLevel.INFO);

        auditEntry.setCreatedBy(currentUserTechnicalId);
        auditEntry.setCreationDate(new Date());

        auditEntry.setMessageHeader(
                String.format(
                        PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE_AUDIT_EVENT_MESSAGE_HEADER_TEMPLATE,
                        icoTrackedObject.getName(),
                        auditEntry.getCreatedBy(),
                        operationType.getTitle()
                )
        );

        // Holds exactly two links: the tracked object's group first, then the agent.
        List<EntityToAuditEntryLink> auditEntryLinks = new ArrayList<>();

        auditEntryLinks.add(
                EntityToAuditEntryLink.builder()
                        .auditEntryId(auditEntry.getId())
                        .entityId(icoTrackedObject.getGroupId())
                        .entityType(EntityType.TRACKED_OBJECT_GROUP)
                        .entityTitle(icoTrackedObject.getName())
                        .build()
        );

        auditEntryLinks.add(
                EntityToAuditEntryLink.builder()
                        .auditEntryId(auditEntry.getId())
                        .entityId(agent.getId())
                        .entityType(EntityType.AGENT)
                        .entityTitle(agent.getSystemId())
                        .build()
        );

        auditEntryDao.insert(auditEntry, false);

        auditEntryLinks.forEach(
                auditEntryLink -> auditEntryDao.insertEntityToAuditEntryLink(auditEntryLink, false)
        );
    }

    /**
     * Maps the five supported operation types one to one onto event names. Any other value throws
     * IllegalArgumentException, and a null value fails in the switch with a NullPointerException.
     */
    private EventName convertOperationTypeToEventName(ScenarioUpdateRequest.OperationType operationType) {
        switch (operationType) {
            case GARRAVAN_MODULE_ADDED:
                return EventName.GARRAVAN_AGENT_MODULE_ADDED;
            case GARRAVAN_MODULE_REMOVED:
                return EventName.GARRAVAN_AGENT_MODULE_REMOVED;
            case SAP_LOG_MODULE_ADDED:
                return EventName.SAP_LOG_MODULE_ADDED;
            case SAP_LOG_MODULE_REMOVED:
                return EventName.SAP_LOG_MODULE_REMOVED;
            case BI_AND_AM_LOGGING_ENABLED:
                return EventName.BI_AND_AM_LOGGING_ENABLED;
            default:
                throw new IllegalArgumentException("Unexpected operation type " + operationType);
        }
    }

}
