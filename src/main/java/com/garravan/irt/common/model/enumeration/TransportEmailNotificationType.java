/*
 * Picks the recipients of an approval-change email, or suppresses the email entirely with
 * WITHOUT_NOTIFICATION.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Who is told about a change of a transport group's approval state.
 */
public enum TransportEmailNotificationType {
    NOTIFICATION_TO_REVIEWERS,
    NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE,
    WITHOUT_NOTIFICATION
}
