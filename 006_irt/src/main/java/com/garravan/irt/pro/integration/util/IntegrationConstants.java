package com.garravan.irt.pro.integration.util;

/**
 * Constants of the PI integration. (Minimal version of helper R; helper T writes the full class.)
 */
public final class IntegrationConstants {

    private IntegrationConstants() {
    }

    /**
     * The adapter module placed in PI channels to capture messages.
     */
    public enum ModuleType {
        IRT_MODULE,
        SAP_LOG_MODULE
    }
}
