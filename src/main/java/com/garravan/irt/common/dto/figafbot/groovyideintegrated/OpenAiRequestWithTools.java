/*
 * Models a chat request body that offers tools to the model: model name, message list, tool
 * definitions as free-form maps, and a tool choice written under the JSON key tool_choice.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class OpenAiRequestWithTools {

    private String model;

    private List<OpenAiRequestMessage> messages;

    private List<Map<String, Object>> tools;

    @JsonProperty("tool_choice")
    private String toolChoice;

    /**
     * Creates and stores an empty list on first access, so callers can append messages without a
     * null check and later reads return the same list.
     */
    public List<OpenAiRequestMessage> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }
}
