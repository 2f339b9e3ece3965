// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The outbound side of an integrated configuration for one receiver and receiver interface.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class OutboundProcessing implements Serializable {

    private CommunicationComponentID receiver;
    private DesignObjectID receiverInterface;
    private CommunicationChannelID communicationChannel;
}
