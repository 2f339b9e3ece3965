/*
 * A run request that adds nothing to the upsert request it extends.
 */
package com.garravan.irt.testing.messagesending.application.dto;

import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;

public class SendMessageRequestRunRequest extends SendMessageUpsertRequest {
}
