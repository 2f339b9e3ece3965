/*
 * Reads organization properties through PropertyDao, either several by name or one with a default
 * value for when it is not set. Both reads pass false as the last argument to the DAO.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads the settings (properties) of an organization.
 */
@Service
@RequiredArgsConstructor
public class PropertyService implements PropertyServiceFacade {

    private final PropertyDao propertyDao;

    /**
     * The properties of those names that the organization has set; names it has not set are left out.
     */
    public List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names) {
        // The result follows the order of names; a name given twice yields the property twice.
        List<Property> properties = new ArrayList<>();
        for (String name : names) {
            // One DAO call per name; an empty names list gives an empty result without any call.
            Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, false);
            if (property != null) {
                properties.add(property);
            }
        }
        return properties;
    }

    @Override
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue) {
        // The default value is handed to the DAO, so what comes back when the property isn't set
        // is decided there.
        return propertyDao.getByOrganizationIdAndName(organizationId, name, defaultValue, false);
    }
}
