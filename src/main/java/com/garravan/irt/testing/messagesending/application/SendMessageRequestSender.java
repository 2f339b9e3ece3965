/*
 * Defines the contract for adapters that send a stored request to an agent under a given request
 * context, with an optional batch mode, and return the sending result.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

public interface SendMessageRequestSender {

    MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent, RequestContext requestContext, boolean batchMode);

}
