/*
 * Read-only bot settings: they are set once through the all-argument constructor, in field order,
 * and read through getters; every field is boxed and may be null.
 */
package com.garravan.irt.common.dto.figafbot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class GarravanBotConfig {

    private Boolean enableGarravanBot;
    private String openAiDefaultModel;
    private Double openAiDefaultTemperature;
}
