/*
 * Serializable output of a script test case run; Lombok equality compares body, headers and
 * properties, so two results match only when all three agree.
 */
package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a script run gives: the message body, headers and properties.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class ScriptTestCaseRunResult implements Serializable {

    private String body;
    private Map<String, String> headers;
    private Map<String, String> properties;
}
