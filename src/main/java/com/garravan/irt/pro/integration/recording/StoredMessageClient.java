/*
 * Builds the request types of the stored-message service from plain arguments and sends each one
 * through a single private helper to the same service path. Reads can filter by ids, creation time
 * range and read state, page with offset and limit, and leave out payloads. A single uploaded
 * message can be read and, in the same call, optionally deleted. Id lists passed in are copied
 * into the request.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.recording.ws.DeleteStoredMessagesIn;
import com.garravan.irt.pro.integration.recording.ws.DeleteStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesIn;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.GetUploadedMessageIn;
import com.garravan.irt.pro.integration.recording.ws.GetUploadedMessageOut;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Client of the stored-message service of the IRT component deployed on a PI system: the messages
 * the component recorded, read and deleted by id.
 */
@RequiredArgsConstructor
public class StoredMessageClient {

    static final String STORED_MESSAGE_SERVICE_PATH = "/IrtProdComponent/StoredMessageService";

    private final BasicAuthWebServiceTemplateFactory templateFactory;
    private final SpringWebServiceExtractor extractor = new SpringWebServiceExtractor();

    public GetStoredMessagesOut getStoredMessages(ConnectionProperties connectionProperties, String webApplicationId, List<String> messageIds,
                                                  Date createdFrom, Date createdTo, boolean onlyUnread, boolean withPayload,
                                                  Integer offset, Integer limit) {
        GetStoredMessagesIn request = new GetStoredMessagesIn();
        request.setWebApplicationId(webApplicationId);
        // A null id list leaves the request's default empty list in place; a given list is copied,
        // so the caller's later changes do not reach the request.
        if (messageIds != null) {
            request.setMessageIds(new ArrayList<>(messageIds));
        }
        request.setCreatedFrom(createdFrom);
        request.setCreatedTo(createdTo);
        request.setOnlyUnread(onlyUnread);
        request.setWithPayload(withPayload);
        // offset and limit are Integer, so a null passes through as unset instead of being turned
        // into 0.
        request.setOffset(offset);
        request.setLimit(limit);
        return send(connectionProperties, request, GetStoredMessagesOut.class);
    }

    public DeleteStoredMessagesOut deleteStoredMessages(ConnectionProperties connectionProperties, List<String> messageIds) {
        DeleteStoredMessagesIn request = new DeleteStoredMessagesIn();
        // There is no null check here, unlike in getStoredMessages: a null list makes the
        // ArrayList copy throw NullPointerException before anything is sent.
        request.setMessageIds(new ArrayList<>(messageIds));
        return send(connectionProperties, request, DeleteStoredMessagesOut.class);
    }

    public GetUploadedMessageOut getUploadedMessage(ConnectionProperties connectionProperties, String webApplicationId, String messageId,
                                                    boolean withPayload, boolean deleteAfterRead) {
        GetUploadedMessageIn request = new GetUploadedMessageIn();
        request.setWebApplicationId(webApplicationId);
        request.setMessageId(messageId);
        request.setWithPayload(withPayload);
        request.setDeleteAfterRead(deleteAfterRead);
        return send(connectionProperties, request, GetUploadedMessageOut.class);
    }

    /**
     * Single sending point for all three operations; the result type decides what the reply is
     * read as.
     */
    private <T> T send(ConnectionProperties connectionProperties, Object request, Class<T> resultType) {
        return extractor.marshalSendAndReceive(templateFactory, connectionProperties, STORED_MESSAGE_SERVICE_PATH, request, resultType);
    }
}
