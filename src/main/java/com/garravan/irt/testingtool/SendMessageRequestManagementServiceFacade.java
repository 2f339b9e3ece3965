/*
 * Write side of send message requests, alongside the search facade for reads and the sender facade
 * for runs. Every method except the result update takes an organization id along with the request
 * data.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

/**
 * Stores, changes and deletes send message requests of an organization.
 */
public interface SendMessageRequestManagementServiceFacade {

    SendMessageRequest createSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId);

    SendMessageRequest updateSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId);

    /**
     * Takes only a template id instead of a request body; getTemplateById on the search facade is
     * the matching read.
     */
    SendMessageRequest createSendMessageRequestFromTemplateId(String templateId, String organizationId);

    /**
     * Takes no organization id: the request to change is passed in whole, together with the result
     * of sending it.
     */
    SendMessageRequest updateSendMessageRequestBasedOnMessageSendingResult(MessageSendingResult messageSendingResult, SendMessageRequest sendMessageRequest);

    void delete(SendMessageRequestDeletionRequest sendMessageRequestDeletionRequest, String organizationId, boolean batchMode);
}
