/*
 * Serializable, builder-made settings for one receiver interface, held in the interface list of a
 * ReceiverProjectionConfig.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One receiver interface of a migrated PI scenario: its mapping, its routing condition and whether
 * it is left out.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class InterfaceProjectionConfig implements Serializable {

    private String name;
    private String mapping;
    private String condition;
    /**
     * excluded and ignored are separate flags, both false unless set.
     */
    private boolean excluded;
    private boolean ignored;
}
