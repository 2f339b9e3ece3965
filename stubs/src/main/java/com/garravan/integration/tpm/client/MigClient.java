// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;

import java.util.List;

/**
 * Message implementation guidelines (MIGs) of the TPM and their versions.
 */
public class MigClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public MigClient(HttpClientsFactory httpClientsFactory) {
    }

    /**
     * The latest version of each MIG, listed under the MIG id.
     */
    public List<TpmObjectMetadata> getAllLatestMetadata(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listLatestMigs();
    }

    public String getMigVersionInfoById(RequestContext requestContext, String migVersionId) {
        return TpmSystemState.of(requestContext).getMigVersion(migVersionId);
    }

    /**
     * Creates a draft version of the MIG from the given version, with all segments and fields selected;
     * returns the draft's version id.
     */
    public String createDraftWithAllSegmentsAndFieldsSelected(RequestContext requestContext, String migId, String migVersionId) {
        return TpmSystemState.of(requestContext).createMigDraftWithAllSelected(migId, migVersionId);
    }

    public void saveAllSegmentsAndFields(RequestContext requestContext, String migVersionId) {
        TpmSystemState.of(requestContext).selectAllMigSegmentsAndFields(migVersionId);
    }
}
