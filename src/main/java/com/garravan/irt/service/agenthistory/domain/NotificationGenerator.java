/*
 * Builds the plain-text message that reports an agent's changed build versions. It has one header
 * line with the system and the detection time, then one line per delta, in the order the list
 * gives them.
 */
package com.garravan.irt.service.agenthistory.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.agenthistory.domain.BuildVersionsTrackingProcessor.AgentVersionChangeInfoDelta;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The text that tells of an agent's new build versions: one line per component, its previous and
 * its current version, the changed ones marked.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NotificationGenerator {

    /**
     * Minute precision: a detection time of 2:05 pm on the first of March reads as 2024-03-01
     * 14:05.
     */
    private static final DateTimeFormatter HOUR_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static String generateNotification(List<AgentVersionChangeInfoDelta> agentVersionChangeInfoDeltas, LocalDateTime currentHour, Agent agent) {
        StringBuilder notification = new StringBuilder(String.format("Build versions of system %s changed (detected at %s):%n",
            agent.getSystemId(), HOUR_FORMAT.format(currentHour)));
        for (AgentVersionChangeInfoDelta delta : agentVersionChangeInfoDeltas) {
            // A component with no earlier state (newly seen) shows "-" as its previous version.
            String previousVersion = delta.getExistingState() != null ? delta.getExistingState().getVersion() : "-";
            // Each line starts with "*" for a changed version or a space otherwise, so the rows
            // stay aligned; a changed component reads "* <type>: 1.0 -> 1.1".
            notification.append(String.format("%s %s: %s -> %s%n", delta.isVersionChanged() ? "*" : " ",
                delta.getNewState().getBuildVersionType(), previousVersion, delta.getNewState().getVersion()));
        }
        return notification.toString();
    }
}
