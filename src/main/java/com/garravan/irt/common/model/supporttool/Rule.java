/*
 * Data holder for one alert rule of a consumer, with Lombok generating getters, setters and a
 * toString. The toString leaves out the consumer back-reference, so printing a rule does not also
 * print its consumer, and Jackson leaves organizationId out of JSON.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ExternalIntegration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Alert rule of a consumer: alerts whose XML matches the XPath produce a notification with this
 * subject and message. Rules are tried in ascending step number.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "consumer")
public class Rule extends AbstractEntity {

    @JsonIgnore
    private String organizationId;
    /**
     * Id of the owning consumer, while the consumer field below holds the object itself.
     */
    private String consumerId;
    private int stepNum;
    private String xpath;
    private String subject;
    private String message;
    /**
     * Sample alert XML the rule is tried on before saving.
     */
    private String testXml;
    /**
     * Minutes during which alerts similar to a notified one are not notified again.
     */
    private int muteSimilarNotificationsPeriod;
    private String createdBy;
    private Date creationDate;

    private Consumer consumer;
    /**
     * Starts as an empty list, so a new rule can take integrations without a null check.
     */
    private List<ExternalIntegration> externalIntegrations = new ArrayList<>();

    /**
     * Kinds of sample alert XML offered when writing a rule.
     */
    public enum TestXmlType {
        PRO_ALERT,
        CPI_MPL_ALERT,
        CPI_METRIC_ALERT,
        API_MGMT_ALERT
    }
}
