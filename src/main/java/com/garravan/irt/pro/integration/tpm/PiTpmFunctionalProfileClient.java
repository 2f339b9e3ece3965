/*
 * Fixes the query client to the object type FUNCTIONAL_PROFILE and to the functional profile list
 * of the reply; query yields that list, or an empty list when the reply is null.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.TPMFunctionalProfile;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Reads the functional profiles of a PI system's Trading Partner Management through its SOAP query service.
 */
public class PiTpmFunctionalProfileClient extends PiTpmQueryClient<TPMFunctionalProfile> {

    public PiTpmFunctionalProfileClient(SpringWebServiceExtractor extractor, BasicAuthWebServiceTemplateFactory templateFactory) {
        super(extractor, templateFactory, "FUNCTIONAL_PROFILE", TPMQueryResponse::getFunctionalProfile);
    }
}
