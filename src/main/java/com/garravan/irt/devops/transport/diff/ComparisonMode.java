package com.garravan.irt.devops.transport.diff;

/**
 * How payloads are compared: by their structure (XML, JSON, ...) or, simplified, file by file as
 * text.
 */
public enum ComparisonMode {
    PAYLOAD_DIFF,
    SIMPLIFIED_PAYLOAD_DIFF
}
