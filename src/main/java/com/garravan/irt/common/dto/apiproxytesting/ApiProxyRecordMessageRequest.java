/*
 * Serializable carrier of bodies as text and headers as name-to-value maps, so each header name
 * keeps a single value.
 */
package com.garravan.irt.common.dto.apiproxytesting;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One request/response pair that an API proxy reports for recording.
 */
@Getter
@Setter
@ToString
public class ApiProxyRecordMessageRequest implements Serializable {

    private String requestBody;
    private Map<String, String> requestHeaders;
    private String responseBody;
    private Map<String, String> responseHeaders;
}
