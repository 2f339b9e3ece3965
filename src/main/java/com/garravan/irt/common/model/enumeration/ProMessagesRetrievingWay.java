/*
 * Message retrieval modes, with helpers for the groupings that callers check.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * How messages of a PI system reach this application.
 */
public enum ProMessagesRetrievingWay {
    AGENT_COMPONENT,
    SAP_LOG_MODULE,
    PI_MESSAGE_LOG;

    public boolean isPiMessageLog() {
        return this == PI_MESSAGE_LOG;
    }

    public boolean isSapLogModule() {
        return this == SAP_LOG_MODULE;
    }

    /**
     * SAP_LOG_MODULE is part of both pair checks, so those two helpers overlap.
     */
    public boolean isSapLogModuleOrPiMessageLog() {
        return this == SAP_LOG_MODULE || this == PI_MESSAGE_LOG;
    }

    public boolean isSapLogModuleOrAgentComponent() {
        return this == SAP_LOG_MODULE || this == AGENT_COMPONENT;
    }
}
