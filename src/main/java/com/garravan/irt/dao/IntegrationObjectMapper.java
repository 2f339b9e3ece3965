/*
 * MyBatis mapper for integration objects, which come in two kinds, Hcp (CPI) and PRO, each with
 * its own object data. Reads differ in how much they load: full objects with data, objects without
 * data, or one kind only. Each kind can be read by criteria or by a filter, and each filter read
 * has a count method for the same filter. Writes update objects, delete them and drop their links
 * to test cases.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IntegrationObjectMapper {

    /**
     * Objects with their CPI or PRO data.
     */
    List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria criteria);

    /**
     * The lighter read: object data is left out.
     */
    List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria criteria);

    List<IntegrationObject> selectHcpObjectsByCriteria(IntegrationObjectSearchCriteria criteria);

    List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria criteria);

    /**
     * With object data; organizationId may be null (any organization).
     */
    IntegrationObject selectByIdAndOrganizationId(String id, String organizationId);

    List<IntegrationObject> selectHcpObjectsByFilter(IntegrationObjectFilter filter);

    /**
     * Takes the same filter as selectHcpObjectsByFilter and returns the number of matches as an
     * int.
     */
    int getCountOfHcpObjectsByFilter(IntegrationObjectFilter filter);

    List<IntegrationObject> selectProObjectsByFilter(IntegrationObjectFilter filter);

    /**
     * Takes the same filter as selectProObjectsByFilter and returns the number of matches.
     */
    int getCountOfProObjectsByFilter(IntegrationObjectFilter filter);

    /**
     * Looks up only the owning organization of an object.
     */
    String getOrganizationIdByIntegrationObjectId(String id);

    /**
     * Number of test cases recorded on each of the objects (objects without test cases are left out).
     */
    List<Counter> selectTestCasesCountByIntegrationObjectIds(List<String> ids);

    /**
     * The test and recording configuration entries the objects point at.
     */
    List<ExternalConfigurationStoreEntry> selectConfigurationEntriesByIds(List<String> ids);

    int update(IntegrationObject integrationObject);

    int deleteByIds(List<String> ids);

    /**
     * Removes the test case links of the given objects, by their ids.
     */
    int deleteLinkToTestCaseByTestObjectIds(List<String> ids);
}
