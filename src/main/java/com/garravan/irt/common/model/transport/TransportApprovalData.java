/*
 * Serializable record of one review of a whole transport, kept in the transport's review list and
 * chosen by getLastTransportApprovalDataByApprovalStatus using its status and date.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One review of a whole transport.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TransportApprovalData implements Serializable {

    private TransportApprovalStatus approvalStatus;
    private String reviewer;
    private String reviewerComment;
    private Date approvalDate;
}
