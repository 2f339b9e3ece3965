// Stands in for the maker's client library (com.garravan.integration): message processing logs of a Cloud Integration tenant (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.standin.CpiSystemState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;

public class MessageProcessingLogClient {

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationId(RequestContext requestContext, String correlationId) {
        return CpiSystemState.of(requestContext).findMessageProcessingLogs(
            String.format("CorrelationId eq '%s'", String.valueOf(correlationId).replace("'", "''")), null);
    }

    /**
     * Logs matching the OData filter condition, started up to the given date; an invalid condition fails.
     */
    public List<MessageProcessingLog> getMessageProcessingLogsByFilter(RequestContext requestContext, String condition, Date date) {
        return CpiSystemState.of(requestContext).findMessageProcessingLogs(condition, date);
    }

    /**
     * The run steps of the log's runs (without the traced payloads).
     */
    public List<MessageProcessingLogRunStep> getRunsMetadata(RequestContext requestContext, String messageProcessingLogId) {
        return CpiSystemState.of(requestContext).getRunSteps(messageProcessingLogId);
    }

    /**
     * The payload traced at the run step (log level TRACE), null when none was traced.
     */
    public byte[] getTracedPayload(RequestContext requestContext, String messageProcessingLogId, String runId, int childCount) {
        return CpiSystemState.of(requestContext).getRunSteps(messageProcessingLogId).stream()
            .filter(step -> step.getRunId().equals(runId) && step.getChildCount() == childCount)
            .map(MessageProcessingLogRunStep::getTracePayload)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }

    /**
     * The names of the attachments of the log, in the order they were added.
     */
    public List<String> getAttachmentNames(RequestContext requestContext, String messageProcessingLogId) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return new ArrayList<>(state.getAttachments().getOrDefault(messageProcessingLogId, Map.of()).keySet());
        }
    }

    /**
     * The content of an attachment of the log; a missing one fails with 404.
     */
    public byte[] getAttachment(RequestContext requestContext, String messageProcessingLogId, String attachmentName) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            byte[] attachment = state.getAttachments().getOrDefault(messageProcessingLogId, Map.of()).get(attachmentName);
            if (attachment == null) {
                throw CpiSystemState.error(HttpStatus.NOT_FOUND, "Attachment " + attachmentName + " of " + messageProcessingLogId + " not found");
            }
            return attachment;
        }
    }

    /**
     * The error text of a failed message, null when it has none.
     */
    public String getErrorInformationValue(RequestContext requestContext, String messageProcessingLogId) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return state.getErrorInformation().get(messageProcessingLogId);
        }
    }
}
