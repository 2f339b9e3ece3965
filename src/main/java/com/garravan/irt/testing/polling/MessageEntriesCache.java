/*
 * Tracks which root adapter framework message ids polling has already handled, so that a message
 * is not picked up twice. Polling requests live in a Hazelcast map shared by name across the
 * cluster, while the processed and persisted id sets are local to this instance. At startup, init
 * seeds the persisted set from stored inbound messages of the last 14 days. After that, save marks
 * an id as processed, markProcessedAsPersisted moves it to persisted, and remove clears it from
 * all three places. checkIfRootAfdIdWasAlreadyProcessed reads both sets to decide whether a
 * message was already handled.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MessageEntriesCache {

    /**
     * Sets the window used both for the startup seeding and by getLeftBoundDate.
     */
    public static final int MAX_HISTORICAL_LOOKUP_PERIOD_IN_DAYS = 14;

    private final MessageDao messageDao;
    private final OrganizationDao organizationDao;
    private final IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap;

    /**
     * Holds ids known to have stored messages; it is seeded by init, grown by
     * markProcessedAsPersisted, and an id stays until remove is called.
     */
    private final Set<String> persistedRootAfdIds = ConcurrentHashMap.newKeySet();
    /**
     * Holds ids handled in this process but not yet moved to the persisted set; save adds them,
     * while markProcessedAsPersisted and remove take them out.
     */
    private final Set<String> processedRootAfdIds = ConcurrentHashMap.newKeySet();

    public MessageEntriesCache(
            MessageDao messageDao,
            OrganizationDao organizationDao,
            HazelcastInstance hazelcastInstance
    ) {
        this.messageDao = messageDao;
        this.organizationDao = organizationDao;

        // The map is fetched by name, so every member that asks for this name sees the same
        // requests.
        messageEntryPollingRequestsMap = hazelcastInstance.getMap("messageEntryPollingRequestsMap");
    }

    /**
     * Returns now minus 14 days, computed on each call, so the bound moves with the clock.
     */
    public static Date getLeftBoundDate() {
        return DateUtils.addDays(new Date(), -MAX_HISTORICAL_LOOKUP_PERIOD_IN_DAYS);
    }

    /**
     * Runs once after construction and records only messages whose additional data has an external
     * id; an exception from a query here stops the bean from being created.
     */
    @PostConstruct
    public void init() {
        Date leftBoundDate = getLeftBoundDate();

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setDirection(Direction.INBOUND);
            messageSearchCriteria.setObjectTypes(Arrays.asList(
                    IntegrationObjectType.ICO,
                    IntegrationObjectType.SENDER_AGREEMENT,
                    IntegrationObjectType.RECEIVER_DETERMINATION
            ));
            messageSearchCriteria.setLeftBoundDate(leftBoundDate);

            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);

            for (Message message : messages) {
                if (message.getDeserializedAdditionalData().getExternalId() != null) {
                    persistedRootAfdIds.add(message.getDeserializedAdditionalData().getExternalId());
                }
            }
        }
    }

    public MessageEntryPollingRequest getOrCreateMessageEntryPollingRequest(
            AdapterFrameworkData adapterFrameworkData,
            String integrationObjectId,
            String ownerEntityId
    ) {

        String messageEntryId = adapterFrameworkData.getMessageID().getValue();

        // Returns the stored request if one exists for this message id; otherwise it uses a new
        // IN_PROGRESS request whose start time comes from the adapter data.
        MessageEntryPollingRequest messageEntryPollingRequest = messageEntryPollingRequestsMap.getOrDefault(
                messageEntryId,
                MessageEntryPollingRequest.create(
                        messageEntryId,
                        integrationObjectId,
                        false,
                        ownerEntityId,
                        MessageEntryPollingRequestStatus.IN_PROGRESS,
                        adapterFrameworkData.getStartTimeAsDate()
                )
        );

        // The interface is filled in only when missing, so an existing request keeps the interface
        // it was first given.
        if (messageEntryPollingRequest.getMessageInterface() == null) {
            messageEntryPollingRequest.setMessageInterface(
                    AdapterFrameworkDataUtils.createMessageInterfaceFromAdapterFrameworkData(adapterFrameworkData)
            );
        }

        // Values read from a Hazelcast IMap are copies, so the change becomes visible to other
        // readers only through this write back; it also marks the id as processed.
        save(messageEntryPollingRequest);

        return messageEntryPollingRequest;
    }

    public MessageEntryPollingRequest get(String messageEntryId) {
        return messageEntryPollingRequestsMap.get(messageEntryId);
    }

    /**
     * Puts the request under its message entry id, overwriting any earlier request for that id,
     * and marks the id as processed in this instance.
     */
    public void save(MessageEntryPollingRequest messageEntryPollingRequest) {
        messageEntryPollingRequestsMap.put(messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest);
        processedRootAfdIds.add(messageEntryPollingRequest.getMessageEntryId());
    }

    public void remove(String messageEntryId) {
        messageEntryPollingRequestsMap.remove(messageEntryId);
        processedRootAfdIds.remove(messageEntryId);
        persistedRootAfdIds.remove(messageEntryId);
    }

    /**
     * Only ids first marked as processed here move to persisted; an unknown id is ignored.
     */
    public void markProcessedAsPersisted(String rootAfdId) {
        if (processedRootAfdIds.contains(rootAfdId)) {
            processedRootAfdIds.remove(rootAfdId);
            persistedRootAfdIds.add(rootAfdId);
        }
    }

    public boolean checkIfRootAfdIdWasAlreadyProcessed(String rootAfdId, boolean debugMode) {
        // Because && binds tighter than ||, this evaluates as (!debugMode && processed) ||
        // persisted, so in debug mode only persisted ids count. For example, an id that is
        // processed but not persisted gives true normally and false with debugMode set.
        return !debugMode && processedRootAfdIds.contains(rootAfdId) || persistedRootAfdIds.contains(rootAfdId);
    }

}
