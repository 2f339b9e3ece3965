// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;

import java.util.List;

import org.json.JSONObject;

/**
 * B2B scenarios of the TPM agreements.
 */
public class B2BScenarioClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public B2BScenarioClient(HttpClientsFactory httpClientsFactory) {
    }

    /**
     * One entry per business transaction of the agreement, with the id "agreementId|transactionId".
     */
    public List<B2BScenarioMetadata> getB2BScenariosForAgreement(RequestContext requestContext, TpmObjectMetadata agreement) {
        return TpmSystemState.of(requestContext).listAgreementB2BScenarios(agreement.getObjectId());
    }

    /**
     * The agreement's B2B scenario details, with its "BusinessTransactions".
     */
    public JSONObject getB2BScenariosForAgreementAsJsonObject(RequestContext requestContext, String agreementId) {
        return TpmSystemState.of(requestContext).getAgreementB2BScenarioDetails(agreementId);
    }
}
