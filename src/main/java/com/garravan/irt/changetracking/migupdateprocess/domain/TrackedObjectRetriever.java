/*
 * Looks up the one current, non-deleted Cloud TPM MIG tracked object with a given name for an
 * agent and organization. It fails with an ApplicationException when none is found. The public
 * finder builds the criteria through the private helper and passes the batch flag straight to the
 * search service.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Collections;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackedObjectRetriever {

    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Returns the found object or throws an ApplicationException that names the object, so callers
     * never receive null.
     */
    public TrackedObject findOneByCriteriaIfExists(String trackedObjectName, String agentId, String organizationId, boolean batchMode) {
        Optional<TrackedObject> trackedObjectToActivateAllFields = trackedObjectSearchService.findOneByCriteria(
            createTrackedObjectSearchCriteria(trackedObjectName, agentId, organizationId),
            batchMode
        );
        return trackedObjectToActivateAllFields.orElseThrow(() -> new ApplicationException(String.format("Mig object with name %s cannot be retrieved", trackedObjectName)));
    }

    /**
     * Every filter list holds a single value, so only one name, registry CLOUD_TPM and type
     * CLOUD_MIG can match. The search is limited to the latest, non-deleted objects of the agent,
     * and the organization is fixed through the constructor.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String trackedObjectName, String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(trackedObjectName));
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        return trackedObjectSearchCriteria;
    }

}
