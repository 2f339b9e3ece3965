/*
 * Immutable public API summary of a GlobalPollingRequest, holding its identity, creator, creation
 * date and status fields. buildFromGlobalPollingRequest builds it, and it leaves out the agent
 * tree that GlobalPollingRequestForUI carries.
 */
package com.garravan.irt.rest.publicapi.v1.dto.polling;

import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Summary of a global polling request for the public API.
 */
@Getter
@Builder
@ToString
public class GlobalPollingRequestUIDataV1 {

    private final String pollingRequestId;
    private final String createdBy;
    private final Date creationDate;
    private final WsPollingStatus status;
    private final boolean finished;
    private final String reason;
    private final String errorMessage;

    /**
     * Copies seven fields directly from the request without filtering. A null request throws
     * NullPointerException at the first getter. The Date reference is stored as is, so it is the
     * request's own Date object.
     */
    public static GlobalPollingRequestUIDataV1 buildFromGlobalPollingRequest(GlobalPollingRequest globalPollingRequest) {
        return GlobalPollingRequestUIDataV1.builder()
            .pollingRequestId(globalPollingRequest.getPollingRequestId())
            .createdBy(globalPollingRequest.getCreatedBy())
            .creationDate(globalPollingRequest.getCreationDate())
            .status(globalPollingRequest.getStatus())
            .finished(globalPollingRequest.isFinished())
            .reason(globalPollingRequest.getReason())
            .errorMessage(globalPollingRequest.getErrorMessage())
            .build();
    }
}
