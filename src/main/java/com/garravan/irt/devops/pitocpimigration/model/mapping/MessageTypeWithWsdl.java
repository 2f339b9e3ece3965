/*
 * Holds a message type name with its repository XML and WSDL as raw bytes, all final.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A PI message type (its repository XML) with the WSDL that describes its message.
 */
@Getter
@AllArgsConstructor
@ToString(of = "messageTypeName")
public class MessageTypeWithWsdl {

    /**
     * The only field in toString, so payload bytes are never printed.
     */
    private final String messageTypeName;

    private final byte[] xiObjectPayload;

    private final byte[] wsdlPayload;
}
