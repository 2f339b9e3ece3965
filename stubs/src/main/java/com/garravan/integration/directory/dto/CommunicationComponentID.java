// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A communication component (business system or component), optionally of a communication party.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationComponentID implements Serializable {

    private String partyID;
    private String componentID;

    /**
     * "party|component", or just the component when there is no party.
     */
    @Override
    public String toString() {
        return StringUtils.isBlank(partyID)
            ? StringUtils.defaultString(componentID)
            : partyID + "|" + StringUtils.defaultString(componentID);
    }
}
