/*
 * Temporary token scoped to one object of an organization. Its constructor fixes the type to
 * ORGANIZATION_ID_AND_OBJECT_ID_TOKEN, so an instance's type always matches this class.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import lombok.Getter;
import lombok.ToString;

/**
 * A temporary token for one object of an organization.
 */
@Getter
@ToString(callSuper = true)
public class OrganizationIdAndObjectIdTemporaryToken extends TemporaryToken {

    private final String organizationId;
    private final String objectId;

    /**
     * Both ids are stored as given; neither is checked for null here.
     */
    public OrganizationIdAndObjectIdTemporaryToken(String organizationId, String objectId) {
        super(TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
        this.organizationId = organizationId;
        this.objectId = objectId;
    }
}
