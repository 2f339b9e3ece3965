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
 * A communication channel, named within its communication component.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationChannelID implements Serializable {

    private String partyID;
    private String componentID;
    private String channelID;

    /**
     * "party|component|channel", or "component|channel" when there is no party.
     */
    @Override
    public String toString() {
        String component = StringUtils.defaultString(componentID) + "|" + StringUtils.defaultString(channelID);
        return StringUtils.isBlank(partyID) ? component : partyID + "|" + component;
    }
}
