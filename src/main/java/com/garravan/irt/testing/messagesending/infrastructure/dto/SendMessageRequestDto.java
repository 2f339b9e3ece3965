/*
 * Mutable holder for one message-sending request and its outcome: the target URL and adapter,
 * identifiers of related objects and payloads, and the response status, body, headers and time.
 * Lombok generates its accessors.
 */
package com.garravan.irt.testing.messagesending.infrastructure.dto;

import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;

import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok bases equals and hashCode on every field, including both header lists, and toString
 * prints every field, bodies included.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class SendMessageRequestDto {

    private String id;

    private String integrationObjectId;

    private String organizationId;

    private String collection;

    private String name;

    private String url;

    private SupportedAdapterType adapterType;

    private String requestPayloadId;

    private String responsePayloadId;

    private String integrationObjectType;

    private String integrationObjectName;

    private String correlationId;

    private String runtimeLocationId;

    private String messageProcessingLogId;

    private String agentSystemId;

    private String responseStatus;

    private String requestBody;

    private String responseBody;

    private Date responseTimeExecution;

    private String executionUrl;

    private RequestBodyContentType requestBodyContentType;

    /**
     * The no-argument constructor leaves this and every other field null, and the setter stores
     * the list as given.
     */
    private List<Header> requestHeaders;

    private List<Header> responseHeaders;
}
