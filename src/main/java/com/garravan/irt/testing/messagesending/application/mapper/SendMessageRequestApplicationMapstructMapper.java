/*
 * Maps a send-message upsert request into the SendMessageRequest model. The implementation copies
 * the plain fields, then the after-mapping hook fills the additional data with a header map and
 * the body content type. For live-run requests it also copies the integration object type, the
 * name and the agent system id.
 */
package com.garravan.irt.testing.messagesending.application.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.factory.Mappers;

@Mapper
public interface SendMessageRequestApplicationMapstructMapper {

    SendMessageRequestApplicationMapstructMapper INSTANCE = Mappers.getMapper(SendMessageRequestApplicationMapstructMapper.class);

    /**
     * The implementation shown returns null for a null request.
     */
    SendMessageRequest transformSendMessageRequestRequest(SendMessageUpsertRequest sendMessageUpsertRequest);

    @AfterMapping
    default void addRelevantData(
        SendMessageUpsertRequest sendMessageUpsertRequest,
        @MappingTarget SendMessageRequest sendMessageRequest) {

        sendMessageRequest.getDeserializedAdditionalData().setRequestHeaders(prepareHeadersMap(sendMessageUpsertRequest.getRequestHeaders()));
        sendMessageRequest.getDeserializedAdditionalData().setRequestBodyContentType(sendMessageUpsertRequest.getRequestBodyContentType());

        // Only live-run requests carry these three fields, so plain upsert requests leave them
        // unset on the target.
        if (sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest runRequest) {
            sendMessageRequest.setIntegrationObjectType(runRequest.getIntegrationObjectType());
            sendMessageRequest.setIntegrationObjectName(runRequest.getIntegrationObjectName());
            sendMessageRequest.setAgentSystemId(runRequest.getAgentSystemId());
        }

    }

    /**
     * Turns the header list into a key-to-value map, so [(A,1),(B,2)] becomes {A=1, B=2}; a null
     * list gives a null map rather than an empty one.
     */
    default Map<String, Object> prepareHeadersMap(List<Header> requestHeaders) {
        return requestHeaders != null ? requestHeaders.stream().collect(Collectors.toMap(Header::getKey, Header::getValue, (v1, v2) -> v2)) : null; // on duplicate keys the later value wins
    }


}
