/*
 * Target for reading a tool call's argument string: an explanation and the new script, which JSON
 * supplies under the key updated_script.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ToolCallResponseArguments {

    private String explanation;

    @JsonProperty(value = "updated_script")
    private String updatedScript;
}
