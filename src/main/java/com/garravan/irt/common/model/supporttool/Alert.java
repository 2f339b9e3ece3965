/*
 * Persisted record of an alert caught by a consumer rule. Ids tie it to the organization,
 * consumer, rule, test run and the alert as received, and subject and message hold the text built
 * for it. Delivery is tracked twice: notificationsStatus for the alert as a whole and
 * externalIntegrationResults for each integration, while the reprocessing fields track a resend of
 * the underlying message.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An alert caught by a consumer rule, with the outcome of notifying each external integration.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Alert extends AbstractEntity {

    private String organizationId;
    private String consumerId;
    private String ruleId;
    private String testRunId;
    private String receivedAlertId;
    /**
     * The message the alert is about and its status in the system when the alert was caught.
     */
    private String messageId;
    private String status;
    private NotificationsStatus notificationsStatus;
    private Date creationDate;
    private String subject;
    private String message;
    /**
     * Starts as an empty list, not null, so results can be appended without a check.
     */
    private List<ExternalIntegrationResult> externalIntegrationResults = new ArrayList<>();
    /**
     * A PI alert whose message may be resent; once it was, the outcome (and the error of a failure).
     */
    private boolean supportsReprocessing;
    /**
     * Object field, null by default, unlike the primitive supportsReprocessing, which defaults to
     * false.
     */
    private ReprocessingStatus reprocessingStatus;
    private String reprocessingError;

    /**
     * What became of the notifications of the alert.
     */
    public enum NotificationsStatus {
        NOTIFICATIONS_WILL_BE_SENT,
        NO_EXTERNAL_INTEGRATIONS,
        MUTED,
        /**
         * The message is still being retried; notifications wait for its final status.
         */
        WAITING_FOR_FINAL_MESSAGE_STATUS,
        /**
         * The message was retried successfully, or a later alert of it is notified instead.
         */
        NOT_NEEDED
    }

    /**
     * Outcome of a resend of the alert's message.
     */
    public enum ReprocessingStatus {
        REPROCESSED,
        FAILED
    }

    /**
     * Delivery outcome for one external integration, identified by both id and type; successful is
     * primitive and defaults to false.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExternalIntegrationResult implements Serializable {

        private String externalIntegrationId;
        private ExternalIntegrationType externalIntegrationType;
        private boolean successful;
        private String errorMessage;
    }
}
