package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Property;

/**
 * The settings (properties) of an organization.
 */
public interface PropertyServiceFacade {

    /**
     * The property of that name; when the organization has not set it, one holding the default value
     * (not stored).
     */
    Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue);
}
