/*
 * Holds filters for looking up send-message requests: an agent id plus lists of collections, ids
 * and integration object ids, with the organization id handed to the parent constructor. Instances
 * come from either constructor, from a builder seeded with the organization id, or from a copy of
 * another instance.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SendMessageRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    private List<String> collections;

    private List<String> ids;

    private List<String> integrationObjectIds;

    /**
     * Leaves every filter of this class null; they can be filled in later through the Lombok
     * setters.
     */
    public SendMessageRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates the builder from this constructor under the name hiddenBuilder, so the
     * public entry point is builder(String) below; toBuilder = true also adds toBuilder(), which
     * starts a builder prefilled from an existing instance.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public SendMessageRequestSearchCriteria(
        String organizationId,
        String agentId,
        List<String> collections,
        List<String> ids,
        List<String> integrationObjectIds
    ) {
        super(organizationId);
        this.agentId = agentId;
        this.ids = ids;
        this.collections = collections;
        this.integrationObjectIds = integrationObjectIds;
    }

    /**
     * Starts a builder with the organization id already set, so callers must supply it up front;
     * the other fields stay null unless set.
     */
    public static SendMessageRequestSearchCriteriaBuilder builder(
        String organizationId
    ) {
        return hiddenBuilder()
                .organizationId(organizationId);
    }

    public static SendMessageRequestSearchCriteria copySendMessageRequestSearchCriteria(
            SendMessageRequestSearchCriteria oldSendMessageRequestSearchCriteria
    ) {
        // Copies through the builder; the lists are passed over as the same references, so the
        // copy and the original share them.
        return SendMessageRequestSearchCriteria.builder(oldSendMessageRequestSearchCriteria.getOrganizationId())
                .agentId(oldSendMessageRequestSearchCriteria.getAgentId())
                .collections(oldSendMessageRequestSearchCriteria.getCollections())
                .ids(oldSendMessageRequestSearchCriteria.getIds())
                .integrationObjectIds(oldSendMessageRequestSearchCriteria.getIntegrationObjectIds())
                .build();
    }
}
