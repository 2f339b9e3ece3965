/*
 * Carries the fields that every alert has when it is handed to external integrations; Lombok
 * generates its getters, setters and toString, and AlertSerializer turns it into JSON.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An alert as it is handed to external integrations: what every kind of alert has. Alerts of PI
 * systems add their error and metadata (ProAlert).
 */
@Getter
@Setter
@ToString
public class AlertDto {

    private String agentSystemId;
    private String platform;
    private String alertType;
    private List<String> possibleAlertTypes;
    private String alertId;
    /**
     * Alerts of the same message share the group id.
     */
    private String groupId;
    private String ruleId;
    private String consumerId;
    /**
     * AlertSerializer writes this as a date string, not as epoch milliseconds, because it disables
     * date timestamps.
     */
    private Date alertTime;
    /**
     * 1 (Monday) to 7 (Sunday).
     */
    private Integer dayOfWeek;
    private boolean supportsReprocessing;
    /**
     * The subject of the rule that caught the alert.
     */
    private String rule;
    private String notificationMessage;
}
