/*
 * Bundles the flags that choose which extra data a tracked-object load fills in. createDefault
 * goes through the builder with nothing set, so every flag is false.
 */
package com.garravan.irt.dao.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
public class TrackedObjectInitializationParameters {
    private boolean initTags;
    private boolean initCountOfTickets;
    private boolean initOnlyFirstLevelOfChilds;
    private boolean initUIInformation;
    private boolean initSwcUsedInTheLink;

    public static TrackedObjectInitializationParameters createDefault() {
        return TrackedObjectInitializationParameters.builder().build();
    }
}
