/*
 * Declares the lookups a synchronization flow makes against the TPM service for an agent: listing
 * object metadata for one tracked object type, and loading the aggregated object behind one
 * tracked object.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

public interface CloudTpmRetrieverFacade {

    List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Agent agent);

    AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent);
}
