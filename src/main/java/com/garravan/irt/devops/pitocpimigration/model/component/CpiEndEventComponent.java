/*
 * Adds a mutable element index to an end-event component.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import lombok.Getter;
import lombok.Setter;

/**
 * An end event numbered within its conversion, so several default ends get distinct ids.
 */
@Getter
@Setter
public class CpiEndEventComponent extends CPIFlowComponent {

    /**
     * Stays 0 until set, so unset end events would share an index.
     */
    private int elementIndex;

    public CpiEndEventComponent(CPIComponentType type, String name) {
        super(type, name);
    }
}
