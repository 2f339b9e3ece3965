/*
 * Message returned in a response, holding a role, text content and tool calls. Jackson binds the
 * tool calls from the snake_case JSON key tool_calls.
 */
package com.garravan.irt.common.dto.figafbot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCall;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class OpenAiResponseMessage {

    private String role;
    private String content;
    @JsonProperty("tool_calls")
    private List<ToolCall> toolCalls;
}
