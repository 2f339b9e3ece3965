/*
 * Immutable pair of a communication component id and a design object id. Only getters and an
 * all-arguments constructor are generated, and the constructor takes the receiver first.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One receiver of an integrated configuration with one of its receiver interfaces.
 */
@Getter
@ToString
@AllArgsConstructor
public class ReceiverMetadataResponse {

    private CommunicationComponentID receiver;
    private DesignObjectID receiverInterface;
}
