/*
 * Carries an exported alert as a JSON-ready bean that extends the base alert with error details
 * and two optional nested metadata objects. Jackson writes the properties in the fixed order given
 * on the class. Each of the two nested objects is tied to its own serialization view, so a
 * view-based write can leave either one out.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates the accessors, and toString also prints the base alert's fields. The property
 * order lists the inherited alert names first, then the error fields, then the two metadata
 * objects, and Jackson writes them in that order.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder({
    // general Alert properties
    "agentSystemId", "platform", "alertType", "possibleAlertTypes", "alertId", "groupId", "ruleId",
    "consumerId", "alertTime", "dayOfWeek", "supportsReprocessing", "rule", "notificationMessage",

    // Pro Alert
    "piRuleId", "errorCategory", "errorCode", "errorLabel", "errorMessage", "simplifiedErrorMessage", "errorHash",

    // Alert with Scenario metadata
    "scenarioMetadata",

    // Alert with Message metadata
    "messageMetadata"
})
public class ProAlert extends AlertDto {

    // The error fields are plain strings with no checks on them, and any left unset stay null.
    private String piRuleId;
    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;

    // When a write runs under a view, this object is included only if that view is
    // AlertWithScenarioMetadata or a subtype of it. A write with no active view includes it as
    // normal.
    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ScenarioMetadata scenarioMetadata;

    // Gated the same way as scenarioMetadata, but under the AlertWithMessageMetadata view.
    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private MessageMetadata messageMetadata;

    // Describes the scenario, channel and adapter behind the alert, plus one related integration
    // object given by type, name and id. Its own property order fixes the nested JSON layout.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({
        "scenarioId", "channelParty", "channelService", "channelName", "adapterType", "adapterNamespace",
        "relatedIntegrationObjectType", "relatedIntegrationObjectName", "relatedIntegrationObjectId"
    })
    public static class ScenarioMetadata {

        private String scenarioId;
        private String channelParty;
        private String channelService;
        private String channelName;
        private String adapterType;
        private String adapterNamespace;

        private String relatedIntegrationObjectType;
        private String relatedIntegrationObjectName;
        private String relatedIntegrationObjectId;
    }

    // Describes the message the alert concerns: its ids, routing parties, interface, status and
    // restart or cancel options.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({
        "messageId", "referenceId", "parentId", "messageKey",
        "direction", "qualityOfService", "startTime", "status", "monitoringUrl", "timesFailed",
        "fromParty", "fromService", "interfaceName", "interfaceNamespace", "toParty", "toService",
        "restartable", "cancelable", "payloadAttachmentId"
    })
    public static class MessageMetadata {

        private String messageId;
        private String referenceId;
        private String parentId;
        private String messageKey;
        private String direction;
        private String qualityOfService;
        private Date startTime;
        private String status;
        private String monitoringUrl;
        // This is a primitive, so an unset count reads 0 and can never be null.
        private int timesFailed;
        private String fromParty;
        private String fromService;
        private String interfaceName;
        private String interfaceNamespace;
        private String toParty;
        private String toService;
        // Both flags are primitives, so they read false when unset.
        private boolean restartable;
        private boolean cancelable;
        private String payloadAttachmentId;
    }
}
