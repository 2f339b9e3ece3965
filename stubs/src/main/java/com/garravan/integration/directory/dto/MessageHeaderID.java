// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import com.garravan.commons.HashBuilder;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * The message header that identifies an integrated configuration, a receiver determination or an
 * agreement: sender, interface and receiver.
 */
@Getter
@Setter
@Builder
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class MessageHeaderID implements Serializable {

    private String senderPartyID;
    private String senderComponentID;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverPartyID;
    private String receiverComponentID;

    /**
     * Hash of the six header fields in order; a missing field counts as "".
     */
    public String hash() {
        return HashBuilder.init()
            .append(senderPartyID)
            .append(senderComponentID)
            .append(interfaceName)
            .append(interfaceNamespace)
            .append(receiverPartyID)
            .append(receiverComponentID)
            .build();
    }

    /**
     * "senderParty|senderComponent|interfaceName|interfaceNamespace|receiverParty|receiverComponent",
     * missing fields left empty in place.
     */
    @Override
    public String toString() {
        return String.join("|",
            StringUtils.defaultString(senderPartyID),
            StringUtils.defaultString(senderComponentID),
            StringUtils.defaultString(interfaceName),
            StringUtils.defaultString(interfaceNamespace),
            StringUtils.defaultString(receiverPartyID),
            StringUtils.defaultString(receiverComponentID)
        );
    }
}
