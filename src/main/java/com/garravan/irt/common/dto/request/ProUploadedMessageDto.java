/*
 * Adds the PI/PO routing fields to the shared uploaded-message fields, and toString includes the
 * parent's fields. stage is a nullable Integer, while processingType uses the ProcessingType enum
 * that the message filters also match against.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An uploaded PI/PO message, placed in its scenario by sender, interface, receiver and stage.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ProUploadedMessageDto extends AbstractUploadedMessageDto {

    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    private Integer stage;
    private ProcessingType processingType;
}
