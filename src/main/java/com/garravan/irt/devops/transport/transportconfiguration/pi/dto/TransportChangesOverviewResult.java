/*
 * Carries, for one transport, a flat list of changes: one row per object and parameter, with its
 * value before and after.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a transport changes on its target system: per object, each configuration value before and
 * after the transport.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TransportChangesOverviewResult {

    /**
     * Starts as an empty list, so a new result reads as having no changes rather than null.
     */
    private List<Change> changes = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class Change {
        private String objectName;
        private String objectType;
        private String parameterName;
        private String valueBeforeTransport;
        private String valueAfterTransport;
    }
}
