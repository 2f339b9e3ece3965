/*
 * Holds the conditions for searching the releases of one organization; besides the organization
 * kept by the base class it has only a list of release ids.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ReleaseSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ids;

    public ReleaseSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
