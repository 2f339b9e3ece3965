/*
 * Fixes the query client to the object type CERTIFICATE_PROFILE and to the certificate profile
 * list of the reply; query yields that list, or an empty list when the reply is null.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.irt.pro.integration.tpm.dto.TPMCertificateProfile;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

/**
 * Reads the certificate profiles of a PI system's Trading Partner Management through its SOAP query service.
 */
public class PiTpmCertificateProfileClient extends PiTpmQueryClient<TPMCertificateProfile> {

    public PiTpmCertificateProfileClient(SpringWebServiceExtractor extractor, BasicAuthWebServiceTemplateFactory templateFactory) {
        super(extractor, templateFactory, "CERTIFICATE_PROFILE", TPMQueryResponse::getCertificateProfile);
    }
}
