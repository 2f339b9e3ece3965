// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;

import java.util.List;

/**
 * Trading partner agreements of the TPM.
 */
public class AgreementClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public AgreementClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<TpmObjectMetadata> getAllMetadata(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listAgreements();
    }
}
