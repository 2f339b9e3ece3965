/*
 * Alert filters set through the constructor and setters. The organization is fixed at
 * construction, and the other fields stay null until set.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.supporttool.Alert;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Filters for alerts of an organization; unset fields do not filter.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AlertSearchCriteria extends AbstractEntitySearchCriteria {

    private String testRunId;
    private String consumerId;
    private String receivedAlertId;
    private String ruleId;
    private String subject;
    private Alert.NotificationsStatus notificationsStatus;
    private Date createdAfter;

    public AlertSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
