/*
 * Flat data holder for one business entity's identity, naming, country, parent company link and
 * audit fields, with Lombok accessors.
 */
package com.garravan.irt.service.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BusinessEntity {

    private TrackedObjectType trackedObjectType;

    private String externalId;

    private String trackedObjectId;

    private String name;

    private String shortName;

    private String url;

    private String country;

    private String createdBy;

    private Date createdDate;

    private String lastModifiedBy;

    private Date lastModifiedDate;

    private String parentCompanyId;

    /**
     * Delegates to the tracked object type's title, so it throws NullPointerException when
     * trackedObjectType has not been set.
     */
    public String getTrackedObjectTypeTitle() {
        return trackedObjectType.getTitle();
    }
}
