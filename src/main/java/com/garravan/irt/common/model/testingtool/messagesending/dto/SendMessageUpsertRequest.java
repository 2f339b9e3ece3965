/*
 * Describes one message request to create or update: target URL, adapter type, body content type,
 * headers and body. The headers getter stores an empty list in place of null, while the body
 * getter returns an empty string without storing it.
 */
package com.garravan.irt.common.model.testingtool.messagesending.dto;

import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SendMessageUpsertRequest {

    private String id;

    private String integrationObjectId;

    private String collection;

    private String name;

    private String url;

    private SupportedAdapterType adapterType;

    private RequestBodyContentType requestBodyContentType;

    /**
     * Headers and body are left out of the generated toString, so logging the request prints only
     * the identifying and routing fields.
     */
    @ToString.Exclude
    private List<Header> requestHeaders;

    @ToString.Exclude
    private String requestBody;

    public List<Header> getRequestHeaders() {
        if (requestHeaders == null) {
            requestHeaders = new ArrayList<>();
        }
        return requestHeaders;
    }

    /**
     * Unlike the headers getter, the field stays null here, so each call on an unset body returns
     * an empty string again.
     */
    public String getRequestBody() {
        return requestBody != null ? requestBody : "";
    }
}
