/*
 * Enum with a single constant, sent inside TestRecordingIn by its name.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * How recorded messages reach the program.
 */
@XmlEnum
public enum IntegrationType {
    WS_POLLING
}
