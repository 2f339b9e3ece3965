/*
 * Fixes the query client to the object type TEMPLATE and to the template list of the reply, so
 * query returns that list, or an empty one when no reply arrives.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.TPMTemplate;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Reads the templates of a PI system's Trading Partner Management through its SOAP query service.
 */
public class PiTpmTemplateClient extends PiTpmQueryClient<TPMTemplate> {

    public PiTpmTemplateClient(SpringWebServiceExtractor extractor, BasicAuthWebServiceTemplateFactory templateFactory) {
        super(extractor, templateFactory, "TEMPLATE", TPMQueryResponse::getTemplate);
    }
}
