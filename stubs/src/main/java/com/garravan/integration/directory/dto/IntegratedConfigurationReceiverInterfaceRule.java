// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Receiver interfaces reached through one operation mapping, when the condition holds.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class IntegratedConfigurationReceiverInterfaceRule implements Serializable {

    private DesignObjectID mapping;
    private Condition condition;
    /**
     * The receiver interfaces ("interface" in the directory, a Java keyword).
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private List<DesignObjectID> interfaces = new ArrayList<>();

    public List<DesignObjectID> getInterface() {
        return interfaces;
    }

    public void setInterface(List<DesignObjectID> interfaces) {
        this.interfaces = interfaces;
    }
}
