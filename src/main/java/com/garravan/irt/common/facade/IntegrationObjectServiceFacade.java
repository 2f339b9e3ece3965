/*
 * Declares how callers look up integration objects and save their test configuration. Lookups can
 * go by search criteria, by id within an organization, by a tracked object with its agent, or by a
 * filter that returns a response wrapper. Several operations come in overloads that add boolean
 * flags, which are passed through as given.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.response.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface IntegrationObjectServiceFacade {

    List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria);

    /**
     * Same criteria search as the one-argument form, with an added forInterfaceTesting flag.
     */
    List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean forInterfaceTesting);

    IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean forMappingUsage);

    /**
     * Extends the three-argument lookup with flags for including the test configuration and the
     * latest runs.
     */
    IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean forMappingUsage, boolean includeTestConfig, boolean includeLatestRuns);

    IntegrationObject getCorrespondingIntegrationObjectByTrackedObject(TrackedObject trackedObject, Agent agent, boolean forInterfaceTesting);

    IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId);

    IntegrationObject getSingleObjectByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean includeTestConfig, boolean includeLatestRuns);

    GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Takes the object and a separate test configuration, plus a flag that selects whether the
     * configuration is also copied to related objects.
     */
    void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(IntegrationObject integrationObject, IntegrationObject.TestConfiguration integrationObjectTestConfig, boolean copyTestConfigurationToRelatedObjects);

}
