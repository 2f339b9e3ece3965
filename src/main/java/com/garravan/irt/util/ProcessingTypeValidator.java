/*
 * A single static check that weighs the processing type first, then the object type, then the
 * retrieval way. Each of the first two steps can end the check with false on its own.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

/**
 * Checks whether a PI scenario lacks the processing type (quality of service) that reading its
 * messages needs.
 */
public final class ProcessingTypeValidator {

    private ProcessingTypeValidator() {
    }

    /**
     * True when the processing type is missing or UNDEFINED and the messages are read from the PI
     * message log or by the SAP log module, whose polling depends on it. The agent component
     * captures messages itself, and a receiver determination takes the type of each message, so
     * neither needs it.
     */
    public static boolean checkIfUndefined(
        ProcessingType processingType,
        IntegrationObjectType objectType,
        ProMessagesRetrievingWay proMessagesRetrievingWay
    ) {
        // Any concrete processing type ends the check with false, whatever the object type or
        // retrieval way.
        if (processingType != null && processingType != ProcessingType.UNDEFINED) {
            return false;
        }
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            return false;
        }
        // A null retrieval way counts as not needing the type. For example, type UNDEFINED with
        // object type ICO and a way for which isSapLogModuleOrPiMessageLog is true gives true,
        // while the same call with a null way gives false.
        return proMessagesRetrievingWay != null && proMessagesRetrievingWay.isSapLogModuleOrPiMessageLog();
    }
}
