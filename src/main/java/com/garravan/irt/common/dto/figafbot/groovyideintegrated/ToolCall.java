/*
 * Represents one tool call returned by the model: its id and type, plus the called function's name
 * and its arguments kept as one raw string.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ToolCall {

    private String id;

    private String type;

    private Function function;

    @Getter
    @Setter
    @ToString
    public static class Function {

        private String name;

        private String arguments;
    }
}
