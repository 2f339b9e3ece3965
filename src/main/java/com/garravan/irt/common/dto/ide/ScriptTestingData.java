/*
 * Holds one script test case: the input body, headers and properties, and the body, headers and
 * properties expected as the result.
 */
package com.garravan.irt.common.dto.ide;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScriptTestingData {

    private String body;
    private Map<String, String> headers;
    private Map<String, String> properties;

    private String expectedBody;
    private Map<String, String> expectedHeaders;
    private Map<String, String> expectedProperties;
}
