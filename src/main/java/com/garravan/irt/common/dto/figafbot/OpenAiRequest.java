/*
 * Request body carrying a model name and a list of messages. validate checks, through the supplied
 * Validator, that the model is not blank, that the list is not empty, and that no message has the
 * role "system". How each failure is reported depends on the Validator passed in.
 */
package com.garravan.irt.common.dto.figafbot;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString
public class OpenAiRequest {

    private String model;
    private List<OpenAiRequestMessage> messages;

    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(
            this.model, "'model' can't be empty"
        );
        validator.requireCollectionIsNotEmpty(
            this.messages, "'messages' can't be empty"
        );
        // The loop is skipped for a null or empty list, so it never iterates a null list even if
        // the check above does not stop execution.
        if (CollectionUtils.isNotEmpty(messages)) {
            // messages with the role "system" are rejected
            for (OpenAiRequestMessage plainMessage : messages) {
                // The constant is on the left, so a message with a null role passes this check.
                validator.requireConditionIsMet(
                    () -> !"system".equals(plainMessage.getRole()),
                    "message with a role 'system' is not allowed in the Garravan Bot API"
                );
            }
        }

    }
}
