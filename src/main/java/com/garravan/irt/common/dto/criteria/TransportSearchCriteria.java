/*
 * Holds the conditions for searching the transports of one organization: ids, one group, statuses
 * and an active flag. It is made either by the one-argument constructor plus setters, or by
 * builder(organizationId), which always sets the organization; toBuilder() copies an instance into
 * a new builder.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Null values mean no condition.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TransportSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> transportIds;
    private String groupId;
    /**
     * A Set, unlike the id list, so a status given twice is held only once.
     */
    private Set<TransportStatus> transportStatuses;
    private Boolean active;

    public TransportSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(organizationId), so every built instance has its organization.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TransportSearchCriteria(
        String organizationId,
        List<String> transportIds,
        String groupId,
        Set<TransportStatus> transportStatuses,
        Boolean active
    ) {
        super(organizationId);
        this.transportIds = transportIds;
        this.groupId = groupId;
        this.transportStatuses = transportStatuses;
        this.active = active;
    }

    /**
     * Presets the organization on the Lombok builder; any field that is not set stays null.
     */
    public static TransportSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
