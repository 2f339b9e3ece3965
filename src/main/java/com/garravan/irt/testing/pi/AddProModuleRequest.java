package com.garravan.irt.testing.pi;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds the message capturing module to the channels of a PI scenario.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AddProModuleRequest extends AddOrRemoveProModuleRequest {

    /**
     * Whether the module is also added for the third stage (the message after mapping).
     */
    private boolean add3rdStageModule;
}
