/*
 * Loads an organization's scenario mapping from the property "scenarioMapping" through PropertyDao
 * and parses its text with ScenarioMapping.parse.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the scenario mapping an organization keeps in its "scenarioMapping" property.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ScenarioMappingService {

    /**
     * Package-visible, so code in the same package can refer to the same property name.
     */
    static final String SCENARIO_MAPPING_PROPERTY = "scenarioMapping";

    private final PropertyDao propertyDao;

    /**
     * Null when the organization has no scenario mapping stored.
     */
    public ScenarioMapping getScenarioMapping(String organizationId, boolean batchMode) {
        // batchMode is passed straight through to the DAO.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, SCENARIO_MAPPING_PROPERTY, batchMode);
        // A property that exists but holds only whitespace counts as no mapping, so parse never
        // sees blank text.
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return null;
        }
        // Any error in the stored text comes from parse and reaches the caller.
        return ScenarioMapping.parse(property.getValue());
    }
}
