/*
 * Declares the calls made against the ABAP stack of a dual-stack PI system. Every operation takes
 * the same DualStackRfcContext, so a caller builds that context once and passes it to each call.
 * The search operations return a GetMessagesFromDualStackResponse, and getXiMessage then reads a
 * single message version.
 */
package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;

/**
 * RFC operations on the ABAP stack of a dual-stack PI system: connection checks, message search and
 * reading a message version.
 */
public interface DualStackRfcClient {

    void testDualStackPing(DualStackRfcContext dualStackRfcContext);

    void testDualStackPolling(DualStackRfcContext dualStackRfcContext);

    /**
     * The receiver determination header, the from/to strings and the row cap are the same four
     * values that GetMessagesFromDualStackRequest carries.
     */
    GetMessagesFromDualStackResponse requestMessagesFromDualStack(DualStackRfcContext dualStackRfcContext, MessageHeaderID receiverDeterminationHeader,
                                                                  String fromDate, String toDate, int maxMessageCountInResult);

    GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(DualStackRfcContext dualStackRfcContext, String referenceMessageId);

    /**
     * A version is addressed by message GUID, pipeline id and version number, the three fields of
     * GetXiMessageRequest.
     */
    XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext, String msgGuid, String pid, int version);
}
