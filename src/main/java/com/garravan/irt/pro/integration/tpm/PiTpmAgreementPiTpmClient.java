/*
 * Fixes the query client to the object type AGREEMENT and to the agreement list of the reply, so
 * query returns that list, or an empty one when no reply arrives.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.TPMAgreement;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Reads the agreements of a PI system's Trading Partner Management through its SOAP query service.
 */
public class PiTpmAgreementPiTpmClient extends PiTpmQueryClient<TPMAgreement> {

    public PiTpmAgreementPiTpmClient(SpringWebServiceExtractor extractor, BasicAuthWebServiceTemplateFactory templateFactory) {
        super(extractor, templateFactory, "AGREEMENT", TPMQueryResponse::getAgreement);
    }
}
