/*
 * Chat message sent in a request, made of a role and content, built empty for JSON binding or with
 * both fields.
 */
package com.garravan.irt.common.dto.figafbot;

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
public class OpenAiRequestMessage {

    private String role;
    private String content;
}
