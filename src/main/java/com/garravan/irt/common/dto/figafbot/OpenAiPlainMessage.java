/*
 * Plain chat message made of a role string and its text content, with Lombok accessors.
 */
package com.garravan.irt.common.dto.figafbot;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class OpenAiPlainMessage {

    private String role;
    private String content;
}
