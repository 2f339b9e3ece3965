/*
 * Serializable, builder-made settings for one receiver, holding the settings of each of its
 * interfaces.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One receiver of a migrated PI scenario with its interfaces.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ReceiverProjectionConfig implements Serializable {

    private String name;
    /**
     * Both flags default to false, whether the object comes from the builder or from the
     * no-argument constructor.
     */
    private boolean excluded;
    private boolean ignored;

    // Starts empty, so interfaces can be added right after building.
    @Builder.Default
    private List<InterfaceProjectionConfig> interfaceProjectionConfigs = new ArrayList<>();
}
