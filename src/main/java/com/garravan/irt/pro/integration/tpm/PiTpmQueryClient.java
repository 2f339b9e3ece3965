/*
 * Sends one query per call to the TPM query service and returns the objects of a single type. Each
 * subclass supplies the type name sent in the request and a function that picks the matching list
 * out of the shared reply type.
 */
package com.garravan.irt.pro.integration.tpm;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryRequest;
import com.garravan.irt.pro.integration.tpm.dto.TPMQueryResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

/**
 * Reads the objects of one type of a PI system's Trading Partner Management through its SOAP query service.
 */
@RequiredArgsConstructor
public abstract class PiTpmQueryClient<T> {

    static final String TPM_QUERY_SERVICE_PATH = "/TPMQueryService/basic";

    private final SpringWebServiceExtractor extractor;
    private final BasicAuthWebServiceTemplateFactory templateFactory;
    private final String objectType;
    /**
     * Picks the requested type's list from the reply; PiTpmPartnerClient, for example, pairs
     * getPartner with objectType PARTNER.
     */
    private final Function<TPMQueryResponse, List<T>> objects;

    public List<T> query(ConnectionProperties connectionProperties) {
        TPMQueryRequest request = new TPMQueryRequest();
        request.setObjectType(objectType);
        TPMQueryResponse response = extractor.marshalSendAndReceive(templateFactory, connectionProperties, TPM_QUERY_SERVICE_PATH,
            request, TPMQueryResponse.class);
        // A null reply becomes an immutable empty list; otherwise the list chosen by the function
        // is returned as the reply holds it.
        return response == null ? List.of() : objects.apply(response);
    }
}
