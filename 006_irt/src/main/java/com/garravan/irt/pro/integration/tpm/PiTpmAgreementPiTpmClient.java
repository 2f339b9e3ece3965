package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.tpm.dto.TPMAgreement;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryRequest;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Reads the agreements of a PI system's Trading Partner Management through its SOAP query service.
 */
@RequiredArgsConstructor
public class PiTpmAgreementPiTpmClient {

    static final String TPM_QUERY_SERVICE_PATH = "/TPMQueryService/basic";

    private final SpringWebServiceExtractor extractor;
    private final BasicAuthWebServiceTemplateFactory templateFactory;

    public List<TPMAgreement> query(ConnectionProperties connectionProperties) {
        TPMQueryRequest request = new TPMQueryRequest();
        request.setObjectType("AGREEMENT");
        TPMQueryResponse response = extractor.marshalSendAndReceive(templateFactory.getWebServiceTemplate(connectionProperties),
            connectionProperties.getURL() + TPM_QUERY_SERVICE_PATH, request, null, TPMQueryResponse.class);
        return response == null ? List.of() : response.getAgreement();
    }
}
