/*
 * Response body holding a list of choices, each pairing its index with one returned message.
 */
package com.garravan.irt.common.dto.figafbot;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class OpenAiResponse {

    private List<Choice> choices;

    @Getter
    @Setter
    @ToString
    public static class Choice {

        private int index;
        private OpenAiResponseMessage message;
    }
}
