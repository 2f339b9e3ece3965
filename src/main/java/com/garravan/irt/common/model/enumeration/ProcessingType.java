/*
 * Quality-of-service values with their XI titles and short names. It adds a lenient short-name
 * parser and a mapping from a plain QoS to its bridge variant.
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Quality of service of a PI scenario. The title is the QoS value of the XI message header, the
 * short name its abbreviation (BE, EO, EOIO).
 */
@Getter
public enum ProcessingType {
    BEST_EFFORT("BestEffort", "BE"),
    EXACTLY_ONCE("ExactlyOnce", "EO"),
    EXACTLY_ONCE_IN_ORDER("ExactlyOnceInOrder", "EOIO"),
    /**
     * A bridge's short name joins the two QoS abbreviations, so SyncAsyncBridge is "BE_EO".
     */
    SYNC_ASYNC_BRIDGE("SyncAsyncBridge", "BE_EO"),
    ASYNC_SYNC_BRIDGE_EO("AsyncSyncBridgeEO", "EO_BE"),
    ASYNC_SYNC_BRIDGE_EOIO("AsyncSyncBridgeEOIO", "EOIO_BE"),
    UNDEFINED("Undefined", "UNDEFINED");

    private final String title;
    private final String shortName;

    ProcessingType(String title, String shortName) {
        this.title = title;
        this.shortName = shortName;
    }

    /**
     * Blank or unknown short names give UNDEFINED.
     */
    public static ProcessingType fromShortName(String shortName) {
        for (ProcessingType processingType : values()) {
            // The comparison ignores case and surrounding spaces, so " eo " gives EXACTLY_ONCE.
            // Null trims to "", matches no short name, and ends at UNDEFINED.
            if (processingType.shortName.equalsIgnoreCase(StringUtils.trimToEmpty(shortName))) {
                return processingType;
            }
        }
        return UNDEFINED;
    }

    /**
     * The bridge type of a scenario whose first message has the given QoS: a synchronous start
     * makes a sync/async bridge, an asynchronous one an async/sync bridge.
     */
    public static ProcessingType getBridgeProcessingTypeByProcessingType(ProcessingType processingType) {
        if (processingType == null) {
            return UNDEFINED;
        }
        return switch (processingType) {
            case BEST_EFFORT -> SYNC_ASYNC_BRIDGE;
            case EXACTLY_ONCE -> ASYNC_SYNC_BRIDGE_EO;
            case EXACTLY_ONCE_IN_ORDER -> ASYNC_SYNC_BRIDGE_EOIO;
            // Bridge types and UNDEFINED come back unchanged, so applying the mapping twice gives
            // the same result as applying it once.
            default -> processingType;
        };
    }

}
