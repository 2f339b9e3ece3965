/*
 * Fixes the query client to the object type PARTNER and to the partner list of the reply, so query
 * returns that list, or an empty one without a reply.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.TPMPartner;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Reads the partners of a PI system's Trading Partner Management through its SOAP query service.
 */
public class PiTpmPartnerClient extends PiTpmQueryClient<TPMPartner> {

    public PiTpmPartnerClient(SpringWebServiceExtractor extractor, BasicAuthWebServiceTemplateFactory templateFactory) {
        super(extractor, templateFactory, "PARTNER", TPMQueryResponse::getPartner);
    }
}
