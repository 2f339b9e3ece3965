/*
 * Serializable review record for one landscape item, stored by landscape item id in the approval
 * map of a transport's additional data.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Review of a transport for one target landscape item.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class LandscapeItemApprovalData implements Serializable {

    private LandscapeItemStatus landscapeItemStatus;
    private String reviewer;
    private String reviewerComment;
    private Date approvalDate;
}
