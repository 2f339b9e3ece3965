/*
 * Lists the iFlow element kinds, each carrying a fixed activity type string, or null for kinds
 * that are not call activities.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

/**
 * The kinds of iFlow elements a converted PI scenario is built of. Participants (sender and
 * receiver) sit outside the integration process, events and gateways inside it, and every other
 * step is a call activity of the given activity type.
 */
public enum CPIComponentType {
    SENDER(null),
    RECEIVER(null),
    START_MESSAGE_EVENT(null),
    START_EVENT(null),
    END_EVENT(null),
    END_MESSAGE_EVENT(null),
    ROUTER(null),
    PARALLEL_MULTICAST(null),
    /**
     * The activity type differs from the constant's name (CONTENT_MODIFIER is "Enricher"), so
     * callers must use getActivityType rather than name().
     */
    CONTENT_MODIFIER("Enricher"),
    MESSAGE_MAPPING("Mapping"),
    SCRIPT("Script"),
    XML_MODIFIER("XmlModifier"),
    SPLITTER("Splitter"),
    FILTER("Filter");

    private final String activityType;

    CPIComponentType(String activityType) {
        this.activityType = activityType;
    }

    /**
     * The iFlow activity type of a step, null for participants, events and gateways.
     */
    public String getActivityType() {
        return activityType;
    }
}
