/*
 * Read side of send message requests; both lookups are keyed by the organization id as well as by
 * the request or template id.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

/**
 * Finds a stored send message request, or builds one from a predefined template, within an
 * organization.
 */
public interface SendMessageRequestSearchServiceFacade {

    SendMessageRequest getByIdAndOrganizationId(String id, String organizationId);

    SendMessageRequest getTemplateById(String templateId, String organizationId);
}
