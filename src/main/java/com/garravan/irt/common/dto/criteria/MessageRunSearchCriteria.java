/*
 * Holds optional filters for querying message runs, scoped to an organization held by the parent
 * criteria. The plain constructor leaves every filter null, while builder(organizationId) presets
 * the organization and a false aggregation flag.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.MessageRunStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;

    private MessageRunStatus runStatus;

    private List<String> inboundMessageIds;

    private List<String> externalMessageIds;

    /**
     * Boxed, so the single-argument constructor leaves it null, and toBuilder keeps that null.
     * builder(organizationId) presets false.
     */
    private Boolean testedWithAggregation;

    public MessageRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok builds the builder from this constructor, so organizationId reaches super; its
     * default entry is renamed hiddenBuilder, leaving the name builder for the static method
     * below.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageRunSearchCriteria(
        String organizationId,
        List<String> testRunIds,
        MessageRunStatus runStatus,
        List<String> inboundMessageIds,
        List<String> externalMessageIds,
        Boolean testedWithAggregation
    ) {
        super(organizationId);
        this.testRunIds = testRunIds;
        this.runStatus = runStatus;
        this.inboundMessageIds = inboundMessageIds;
        this.externalMessageIds = externalMessageIds;
        this.testedWithAggregation = testedWithAggregation;
    }

    /**
     * Builder entry point that presets organizationId, so every built instance carries the given
     * organization.
     */
    public static MessageRunSearchCriteriaBuilder builder(String organizationId) {
        // Callers can still override either preset by calling the same setter again on the
        // returned builder.
        return hiddenBuilder().organizationId(organizationId).testedWithAggregation(false);
    }

}
