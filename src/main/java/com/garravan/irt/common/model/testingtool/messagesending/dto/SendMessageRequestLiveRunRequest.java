/*
 * Extends the upsert request with the integration object name, its type and an agent system id for
 * a live run; equality and hash code also cover the inherited upsert fields.
 */
package com.garravan.irt.common.model.testingtool.messagesending.dto;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class SendMessageRequestLiveRunRequest extends SendMessageUpsertRequest {

    private String integrationObjectName;

    private IntegrationObjectType integrationObjectType;

    private String agentSystemId;
}
