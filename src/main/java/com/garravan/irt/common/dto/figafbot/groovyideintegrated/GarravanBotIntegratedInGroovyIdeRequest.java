/*
 * Carries a request from the Groovy IDE to the assistant: the model to use, earlier captured chat
 * messages, the user's new instruction and the script currently being edited.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GarravanBotIntegratedInGroovyIdeRequest {

    private String model;

    private List<OpenAiPlainMessage> capturedMessages;

    private String userInstruction;

    private String currentScript;
}
