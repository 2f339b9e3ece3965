/*
 * Holds a table page request for tracked objects: the required filter and organization are set by
 * the constructor, and the scope is narrowed afterwards by setters.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of tracked objects: the UI filter (paging, sorting, column filters) plus the scope of
 * the search.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectPagePaginationSearchCriteria extends AbstractEntitySearchCriteria {

    private TrackedObjectFilter filter;
    private String agentId;
    /**
     * Both flags are boxed and start as null, because the constructor sets only the organization
     * and the filter.
     */
    private Boolean isLastObjects;
    private Boolean isDeleted;

    public TrackedObjectPagePaginationSearchCriteria(String organizationId, TrackedObjectFilter filter) {
        super(organizationId);
        this.filter = filter;
    }
}
