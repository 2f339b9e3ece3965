package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * UI view of the polling of one recording request.
 */
@Getter
public class RecordingRequestPollingRequestForUI extends AbstractPollingRequestForUI {

    private RecordingRequest recordingRequest;
    private String ownerGlobalPoolingRequestId;
    private Date entityCreationDate;
    private List<MessageEntryPollingRequest> messageEntryPollingRequests;
    private int countOfRequiredForPollingMessagesOrGroups;
    private int countOfPolledMessagesOrGroups;
    private Map<MessagePollingStatus, Integer> pollingStatistics;
    private Set<String> notFoundRunStepIds;

    /**
     * On the constructor, so the builder also sets the fields of AbstractPollingRequestForUI.
     */
    @Builder
    public RecordingRequestPollingRequestForUI(
        WsPollingStatus status,
        boolean ignoreMessagesCache,
        String reason,
        boolean finished,
        String errorMessage,
        String entityType,
        String entityId,
        RecordingRequest recordingRequest,
        String ownerGlobalPoolingRequestId,
        Date entityCreationDate,
        List<MessageEntryPollingRequest> messageEntryPollingRequests,
        int countOfRequiredForPollingMessagesOrGroups,
        int countOfPolledMessagesOrGroups,
        Map<MessagePollingStatus, Integer> pollingStatistics,
        Set<String> notFoundRunStepIds
    ) {
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        this.recordingRequest = recordingRequest;
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.entityCreationDate = entityCreationDate;
        this.messageEntryPollingRequests = messageEntryPollingRequests;
        this.countOfRequiredForPollingMessagesOrGroups = countOfRequiredForPollingMessagesOrGroups;
        this.countOfPolledMessagesOrGroups = countOfPolledMessagesOrGroups;
        this.pollingStatistics = pollingStatistics;
        this.notFoundRunStepIds = notFoundRunStepIds;
    }
}
