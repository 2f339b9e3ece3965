/*
 * Carries one bot chat request made of a mode and a nested request; validate() must be called
 * before use and checks both parts through a single validator.
 */
package com.garravan.irt.common.dto.figafbot;

import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A chat turn from the client; the mode picks the system message put in front of the
 * conversation.
 */
@Getter
@Setter
@ToString
public class GarravanBotChatRequest {

    private Mode mode;
    private OpenAiRequest openAiRequest;

    public void validate() {
        Validator<IllegalArgumentException> validator = Validator.requestValidator(false);
        validator
            .requireObjectIsNotNull(mode, "'mode' can't be empty")
            .requireObjectIsNotNull(openAiRequest, "'openAiRequest' can't be empty");
        // Runs after the two null checks and reuses the same validator, so the nested request is
        // checked under the same settings.
        openAiRequest.validate(validator);
    }

    public enum Mode {
        GROOVY_IDE,
        ALERT
    }
}
