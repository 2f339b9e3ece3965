/*
 * Immutable value that ScenarioMapping fills from one side of an entry. The constructor order is
 * system, party, component, interface name, namespace.
 */
package com.garravan.irt.common.facade.scenariomapping;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The target side of one scenario mapping entry: the system and the communication component it
 * maps to, and the interface when the entry maps a whole scenario (blank for a component entry).
 */
@Getter
@ToString
@AllArgsConstructor
public class ParsedScenarioMappingDto {

    private final String systemId;
    private final String partyID;
    private final String componentID;
    /**
     * Holds an empty string, not null, for a component entry, because ScenarioMapping fills the
     * missing fields with "".
     */
    private final String interfaceName;
    private final String interfaceNamespace;
}
