/*
 * Records the outcome of polling a single message: its identifiers, polling status, timing and
 * attached processing data. It also offers a status check over a list of results and a deep copy.
 * MessageEntryPollingRequest keeps these results in its list and uses the static check to detect
 * payloads that were not loaded.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.pro.integration.ProReceivedMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import static com.garravan.irt.common.dto.wspolling.MessagePollingStatus.CANT_GET_PAYLOAD;
import static com.garravan.irt.common.dto.wspolling.MessagePollingStatus.NOT_READY_FOR_DOWNLOAD;
import static com.garravan.irt.common.dto.wspolling.MessagePollingStatus.PAYLOAD_NOT_FOUND;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessagePollingResult implements Serializable {

    private String externalId;
    private String irtInsertedEntityId;
    private String messageEntryId;

    private MessagePollingStatus status;
    /**
     * Final and initialized inline, so Lombok's setters and constructors skip it, and every
     * instance, copies included, carries its own construction time.
     */
    private final Date entityCreationDate = new Date();
    private Date startTime;
    private boolean unexpectedTestRunResult;
    private String additionalMessage;
    private String messageInterface;
    private MessageProcessingStage messageProcessingStage;

    private ProReceivedMessage proReceivedMessage;
    private HandleMessageResult handleMessageResult;
    private Integer step;
    private List<String> adviceIds;

    /**
     * Creates and stores an empty list on first access when the field is null, as after no-args
     * construction or a builder call without advice ids, so callers can add to the result
     * directly.
     */
    public List<String> getAdviceIds() {
        if (adviceIds == null) {
            adviceIds = new ArrayList<>();
        }
        return adviceIds;
    }


    /**
     * Only CANT_GET_PAYLOAD, PAYLOAD_NOT_FOUND and NOT_READY_FOR_DOWNLOAD count as not loaded; a
     * null status or an empty list yields false.
     */
    public static boolean checkIfMessagePollingRequestsHaveNotLoadedMessages(List<MessagePollingResult> messagePollingResults) {
        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            if (CANT_GET_PAYLOAD.equals(messagePollingResult.getStatus()) || PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus())
                || NOT_READY_FOR_DOWNLOAD.equals(messagePollingResult.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dates and the advice list are duplicated, while strings, enums and the Integer step are
     * shared because they are immutable. handleMessageResult is not copied and stays null in the
     * copy, and adviceIds is read through the field, so a null list stays null.
     */
    public MessagePollingResult deepCopy() {
        MessagePollingResult copy = new MessagePollingResult();
        copy.setExternalId(externalId);
        copy.setIrtInsertedEntityId(irtInsertedEntityId);
        copy.setMessageEntryId(messageEntryId);
        copy.setStatus(status);
        copy.setStartTime(startTime != null ? new Date(startTime.getTime()) : null);
        copy.setUnexpectedTestRunResult(unexpectedTestRunResult);
        copy.setAdditionalMessage(additionalMessage);
        copy.setMessageInterface(messageInterface);
        copy.setMessageProcessingStage(messageProcessingStage);
        copy.setStep(step);
        copy.setAdviceIds(adviceIds != null ? new ArrayList<>(adviceIds) : null);
        if (proReceivedMessage != null) {
            copy.setProReceivedMessage(proReceivedMessage.deepCopy());
        }

        return copy;
    }
}
