// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;

import java.util.List;

/**
 * Agreement templates of the TPM.
 */
public class AgreementTemplateClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public AgreementTemplateClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<AgreementTemplateMetadata> getAllMetadata(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listAgreementTemplates();
    }

    /**
     * The JSON of the template's B2B scenario details (its business transactions).
     */
    public String getB2BScenariosForAgreementTemplateAsRawPayload(RequestContext requestContext, String agreementTemplateId, String b2bScenarioDetailsId) {
        return TpmSystemState.of(requestContext).getAgreementTemplateB2BScenarioDetails(agreementTemplateId, b2bScenarioDetailsId);
    }
}
