/*
 * Implements the mapper: it returns null for a null request, otherwise builds a new
 * SendMessageRequest, copies six plain fields and then runs the interface's after-mapping hook on
 * it.
 */
package com.garravan.irt.testing.messagesending.application.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;

public class SendMessageRequestApplicationMapstructMapperImpl implements SendMessageRequestApplicationMapstructMapper {

    @Override
    public SendMessageRequest transformSendMessageRequestRequest(SendMessageUpsertRequest sendMessageUpsertRequest) {
        if ( sendMessageUpsertRequest == null ) {
            return null;
        }

        SendMessageRequest sendMessageRequest = new SendMessageRequest();

        sendMessageRequest.setId( sendMessageUpsertRequest.getId() );
        sendMessageRequest.setIntegrationObjectId( sendMessageUpsertRequest.getIntegrationObjectId() );
        sendMessageRequest.setCollection( sendMessageUpsertRequest.getCollection() );
        sendMessageRequest.setName( sendMessageUpsertRequest.getName() );
        sendMessageRequest.setUrl( sendMessageUpsertRequest.getUrl() );
        sendMessageRequest.setAdapterType( sendMessageUpsertRequest.getAdapterType() );

        // Runs after the field copies and on the same instance, so the headers, the content type
        // and the live-run fields are set before the object is returned.
        addRelevantData(sendMessageUpsertRequest, sendMessageRequest);

        return sendMessageRequest;
    }
}
