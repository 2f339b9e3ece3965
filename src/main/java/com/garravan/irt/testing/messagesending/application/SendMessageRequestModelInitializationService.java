/*
 * Attaches the request payload blob, and the response payload blob when one is referenced, to a
 * send-message request and decompresses both in place. Any failure becomes an ApplicationException
 * naming the request id.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Data
public class SendMessageRequestModelInitializationService {

    private final BlobStoreEntryDao blobStoreEntryDao;

    public void prepareRequestAndResponseBodyFields(SendMessageRequest sendMessageRequest) {
        try {
            // The request payload is always fetched, so the request must reference one.
            sendMessageRequest.setRequestPayload(blobStoreEntryDao.getById(sendMessageRequest.getRequestPayloadId()));
            sendMessageRequest.getRequestPayload().decompress();
            if (sendMessageRequest.getResponsePayloadId() != null) {
                sendMessageRequest.setResponsePayload(blobStoreEntryDao.getById(sendMessageRequest.getResponsePayloadId()));
                sendMessageRequest.getResponsePayload().decompress();
            }
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't initialize request/response payloads for send message request " + sendMessageRequest.getId(), ex);
        }
    }
}
