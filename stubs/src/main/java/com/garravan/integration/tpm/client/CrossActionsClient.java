// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;

/**
 * Cross actions of the TPM: upload of an agreements archive, an import task over it and the task's
 * status.
 */
public class CrossActionsClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public CrossActionsClient(HttpClientsFactory httpClientsFactory) {
    }

    /**
     * Returns the id of the uploaded file, for the task input of an import request.
     */
    public String uploadAgreementsArchive(RequestContext requestContext, byte[] archive) {
        return TpmSystemState.of(requestContext).uploadArchive(archive);
    }

    /**
     * Returns the id of the import task.
     */
    public String executeAgreementsArchiveImport(RequestContext requestContext, ImportRequest importRequest) {
        return TpmSystemState.of(requestContext).runImport(importRequest);
    }

    public ImportTaskResult getTaskStatus(RequestContext requestContext, String taskId) {
        return TpmSystemState.of(requestContext).getImportTask(taskId);
    }
}
