/*
 * Declares the operations for transport creation: starting it for a list of requests on behalf of
 * a user, starting it to replicate requests between a source and a target landscape, and reading a
 * process result by its id.
 */
package com.garravan.irt.devops.transport.creationprocess.api;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;

import java.util.List;

public interface CreateTransportsProcessApi {

    String createTransports(List<CreateTransportRequest> requests, String organizationId, String userName, String userTechnicalId);

    String createTransportsForReplication(List<CreateTransportRequest> requests, String sourceLandscapeId, String targetLandscapeId,
                                         String userTechnicalName, String organizationId);

    StartTransportsResult getProcessResult(String transportProcessId, String organizationId);
}
