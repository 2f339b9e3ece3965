/*
 * Holds the per-run polling figures shown under an integration object: its message entries, how
 * many messages or groups must be polled and how many were, the counts per polling status, and the
 * run step ids that were not found. PollingRequestsTransformer.fill sets every field from an
 * AbstractEntityPollingRequest and copies each collection.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * UI view of the message polling of one run (recording request or test run) inside an
 * integration object's polling request.
 */
@Getter
@SuperBuilder
public abstract class AbstractMessagesPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private Date entityCreationDate;
    private List<MessageEntryPollingRequest> messageEntryPollingRequests;
    private int countOfRequiredForPollingMessagesOrGroups;
    private int countOfPolledMessagesOrGroups;
    private Map<MessagePollingStatus, Integer> pollingStatistics;
    private Set<String> notFoundRunStepIds;
}
