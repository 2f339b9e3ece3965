/*
 * Fixes the query client to the object type CODELIST and to the codelist list of the reply, so
 * query returns that list, or an empty one when no reply arrives.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.TPMCodelist;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Reads the code lists of a PI system's Trading Partner Management through its SOAP query service.
 */
public class PiTpmCodelistClient extends PiTpmQueryClient<TPMCodelist> {

    public PiTpmCodelistClient(SpringWebServiceExtractor extractor, BasicAuthWebServiceTemplateFactory templateFactory) {
        super(extractor, templateFactory, "CODELIST", TPMQueryResponse::getCodelist);
    }
}
