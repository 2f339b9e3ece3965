/*
 * Describes one system of a business entity and the communications attached to it, each
 * communication being a plain record of name, alias, direction and adapter type.
 */
package com.garravan.irt.service.b2b.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BusinessEntitySystemWithCommunications {

    private String systemId;

    private String systemName;

    private String systemAlias;

    private String systemTypeId;

    private String systemTypeName;

    private String systemPurpose;

    private List<Communication> communications;

    /**
     * Replaces the Lombok getter to create an empty mutable list on first access, so callers can
     * add communications without a null check; the same list is then stored and returned each
     * time.
     */
    public List<Communication> getCommunications() {
        if (communications == null) {
            communications = new ArrayList<>();
        }
        return communications;
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    public static class Communication {

        private String communicationName;

        private String communicationAlias;

        private String communicationDirection;

        private String communicationAdapterType;
    }
}
