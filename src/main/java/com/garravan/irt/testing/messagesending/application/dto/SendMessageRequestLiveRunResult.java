/*
 * Carries the outcome of a live send-message run: the response body, headers and status, the URL
 * called, the execution time and two tracking ids.
 */
package com.garravan.irt.testing.messagesending.application.dto;

import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class SendMessageRequestLiveRunResult {

    private String responseBody;
    private List<Header> responseHeaders;
    private String responseStatus;
    private String executionUrl;
    private Date responseTimeExecution;
    private String correlationId;
    private String messageProcessingLogId;
}
