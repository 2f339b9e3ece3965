/*
 * Implements the mapper interface as a Spring component. Each request has its scalar properties
 * copied one by one and its integration object type reduced to the enum constant name, and the
 * interface's default prepareAdditionalData hook is applied to the same DTO last. The list method
 * delegates to the single-item method for each element, so both share the same null handling.
 */
package com.garravan.irt.testing.messagesending.infrastructure.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SendMessageRequestInfrastructureMapstructMapperImpl implements SendMessageRequestInfrastructureMapstructMapper {

    @Override
    public SendMessageRequestDto transformSendMessageRequestToDTO(SendMessageRequest sendMessageRequest) {
        // A null request maps to null, and the after-mapping hook is not run for it.
        if (sendMessageRequest == null) {
            return null;
        }

        SendMessageRequestDto sendMessageRequestDto = new SendMessageRequestDto();

        sendMessageRequestDto.setId(sendMessageRequest.getId());
        sendMessageRequestDto.setIntegrationObjectId(sendMessageRequest.getIntegrationObjectId());
        sendMessageRequestDto.setOrganizationId(sendMessageRequest.getOrganizationId());
        sendMessageRequestDto.setCollection(sendMessageRequest.getCollection());
        sendMessageRequestDto.setName(sendMessageRequest.getName());
        sendMessageRequestDto.setUrl(sendMessageRequest.getUrl());
        sendMessageRequestDto.setAdapterType(sendMessageRequest.getAdapterType());
        sendMessageRequestDto.setRequestPayloadId(sendMessageRequest.getRequestPayloadId());
        sendMessageRequestDto.setResponsePayloadId(sendMessageRequest.getResponsePayloadId());
        // The enum is stored as its constant name string; a null type leaves the DTO field unset.
        if (sendMessageRequest.getIntegrationObjectType() != null) {
            sendMessageRequestDto.setIntegrationObjectType(sendMessageRequest.getIntegrationObjectType().name());
        }
        sendMessageRequestDto.setIntegrationObjectName(sendMessageRequest.getIntegrationObjectName());
        sendMessageRequestDto.setAgentSystemId(sendMessageRequest.getAgentSystemId());
        // Called last so the hook works on a DTO whose plain fields are already filled.
        this.prepareAdditionalData(sendMessageRequest, sendMessageRequestDto);

        return sendMessageRequestDto;
    }

    @Override
    public List<SendMessageRequestDto> transformSendMessageRequestsToDTOs(List<SendMessageRequest> sendMessageRequests) {
        // A null list maps to null rather than to an empty list, while an empty list yields an
        // empty list.
        if (sendMessageRequests == null) {
            return null;
        }

        List<SendMessageRequestDto> list = new ArrayList<>(sendMessageRequests.size());

        // Order and size are kept, and a null element becomes a null entry because the single-item
        // method returns null for it.
        for (SendMessageRequest sendMessageRequest : sendMessageRequests) {
            list.add(this.transformSendMessageRequestToDTO(sendMessageRequest));
        }

        return list;
    }
}
