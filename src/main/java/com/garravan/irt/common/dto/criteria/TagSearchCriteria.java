/*
 * Holds the conditions for searching the tags of one organization; it is made with the
 * one-argument constructor and then given tagIds.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A null list means no condition.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TagSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> tagIds;

    public TagSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
