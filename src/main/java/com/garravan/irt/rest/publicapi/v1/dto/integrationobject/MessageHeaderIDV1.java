/*
 * Public API form of a message header (sender party and component, interface name and namespace,
 * receiver party and component), mapped field for field to MessageHeaderID.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Message header of a PRO integration object")
public class MessageHeaderIDV1 {

    private String senderPartyID;
    private String senderComponentID;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverPartyID;
    private String receiverComponentID;
}
