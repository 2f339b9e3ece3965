/*
 * PI/PO monitor data, linked to its message by monitoredMessageId. Sender and receiver are each
 * split into party and component, and the interface into name and namespace;
 * ProMonitoredMessagePayload rows reference this entity by id.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * PI/PO message monitor data of a monitored message.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ProMonitoredMessageMetadata extends AbstractEntity {

    private String organizationId;
    private String monitoredMessageId;
    private String scenarioId;
    private String status;
    private Date startTime;
    private Date endTime;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;
}
