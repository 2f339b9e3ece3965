/*
 * Request body holder. toString leaves out both the script and the message body, and the headers
 * and properties of the test message are plain string-to-string maps.
 */
package com.garravan.irt.common.dto.ide;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Runs a script (Groovy function or XSLT mapping) on an agent against a test message.
 */
@Getter
@Setter
@ToString(exclude = {"script", "body"})
public class ScriptTestingRequest {

    private String agentId;
    private ScriptType scriptType;
    private String script;
    private String functionName;
    private String body;
    private Map<String, String> headers;
    private Map<String, String> properties;
}
