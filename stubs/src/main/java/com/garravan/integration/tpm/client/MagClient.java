// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;

/**
 * Mapping guidelines (MAGs) of the TPM and their versions.
 */
public class MagClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public MagClient(HttpClientsFactory httpClientsFactory) {
    }

    public String getMagVersionInfoById(RequestContext requestContext, String magVersionId) {
        return TpmSystemState.of(requestContext).getMagVersion(magVersionId);
    }
}
