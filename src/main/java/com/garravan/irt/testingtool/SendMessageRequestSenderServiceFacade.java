/*
 * Offers two ways to run a send message request. One takes a live run request with the full
 * request and returns a live run result. The other takes the id of a stored request and returns a
 * SendMessageRequest. Both take the recording flag and the organization id.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;

/**
 * Runs a stored send message request, or one given in full, against the agent of its integration
 * object.
 */
public interface SendMessageRequestSenderServiceFacade {

    SendMessageRequestLiveRunResult sendMessage(SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest, boolean isForRecording, String organizationId);

    SendMessageRequest sendMessageBySendMessageRequestId(String id, boolean isForRecording, String organizationId);
}
