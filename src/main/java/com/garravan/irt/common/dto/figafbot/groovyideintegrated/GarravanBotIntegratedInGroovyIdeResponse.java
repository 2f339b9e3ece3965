/*
 * Holds the assistant's reply to the Groovy IDE: an explanation, an updated script, and a type
 * that tells whether the reply changes the script or is chat only.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GarravanBotIntegratedInGroovyIdeResponse {

    private String explanation;

    private String updatedScript;

    private Type type;

    public enum Type {

        SCRIPT_UPDATE, CHAT_ONLY
    }
}
