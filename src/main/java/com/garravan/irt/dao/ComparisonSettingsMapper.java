/*
 * MyBatis mapper that reads comparison settings together with their data and updates only the data
 * part; the settings rows themselves are not written here.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ComparisonSettingsMapper {

    /**
     * The settings of the organization, each with its comparison settings data.
     */
    List<ComparisonSettings> searchByCriteria(ComparisonSettingsSearchCriteria criteria);

    /**
     * Returns null when the organization has no comparison settings data with this id.
     */
    ComparisonSettingsData selectComparisonSettingsDataById(String id, String organizationId);

    /**
     * Returns the affected row count; 0 means nothing was updated.
     */
    int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData);
}
