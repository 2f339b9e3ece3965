/*
 * A mutable Lombok bean with an empty and an all-arguments constructor. The all-arguments
 * constructor takes its values in field order: logs, total count, then the payload visibility
 * flag.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of message processing logs and the total count the filter selects.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetMessageProcessingLogsResponse {

    private List<MessageProcessingLog> messageProcessingLogs;
    private int totalCount;
    private boolean canSeePayloads;
}
