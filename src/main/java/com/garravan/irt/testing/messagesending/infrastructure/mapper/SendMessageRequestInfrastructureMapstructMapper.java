/*
 * Converts a SendMessageRequest domain object into a SendMessageRequestDto, one at a time or as a
 * list. Same-named properties are copied by MapStruct, and the after-mapping hook then fills the
 * DTO fields that live inside the request's deserialized additional data and its payload objects.
 */
package com.garravan.irt.testing.messagesending.infrastructure.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;

@Mapper(componentModel = "spring")
public interface SendMessageRequestInfrastructureMapstructMapper {
    /**
     * Copies the plain properties by name; prepareAdditionalData adds the remaining fields to the
     * same DTO.
     */
    SendMessageRequestDto transformSendMessageRequestToDTO(SendMessageRequest sendMessageRequest);

    List<SendMessageRequestDto> transformSendMessageRequestsToDTOs(List<SendMessageRequest> sendMessageRequests);

    /**
     * Runs after the property copy for each mapped request, flattening the nested additional data
     * into top-level DTO fields; both header maps are converted through Header.fromMap.
     */
    @AfterMapping
    default void prepareAdditionalData(SendMessageRequest request, @MappingTarget SendMessageRequestDto target) {
        target.setRequestHeaders(Header.fromMap(request.getDeserializedAdditionalData().getRequestHeaders()));
        target.setResponseHeaders(Header.fromMap(request.getDeserializedAdditionalData().getResponseHeaders()));
        target.setResponseStatus(request.getDeserializedAdditionalData().getResponseStatus());
        target.setExecutionUrl(request.getDeserializedAdditionalData().getExecutionUrl());
        target.setResponseTimeExecution(request.getDeserializedAdditionalData().getResponseTimeExecution());
        target.setRequestBodyContentType(request.getDeserializedAdditionalData().getRequestBodyContentType());
        target.setCorrelationId(request.getDeserializedAdditionalData().getCorrelationId());
        target.setRuntimeLocationId(request.getDeserializedAdditionalData().getRuntimeLocationId());
        target.setMessageProcessingLogId(request.getDeserializedAdditionalData().getMessageProcessingLogId());
        // The request payload is read unconditionally, while the response payload may be absent,
        // in which case the DTO's response body is left unset.
        target.setRequestBody(request.getRequestPayload().stringifyPayload().getStringifiedPayload());
        if (request.getResponsePayload() != null) {
            target.setResponseBody(request.getResponsePayload().stringifyPayload().getStringifiedPayload());
        }
    }
}
