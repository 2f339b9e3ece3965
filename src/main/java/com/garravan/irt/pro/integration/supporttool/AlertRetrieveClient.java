/*
 * Asks the alert service for the alerts pending for one consumer id and returns them as strings.
 * The request carries only the consumer id and goes through the shared extractor to the fixed
 * service path.
 */
package com.garravan.irt.pro.integration.supporttool;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.supporttool.alerting.RetrieveSingleAlerts;
import com.garravan.irt.pro.integration.supporttool.alerting.RetrieveSingleAlertsResponse;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Client of the alert retrieval service of a PI system, reached through SOAP templates of the given factory.
 */
@RequiredArgsConstructor
public class AlertRetrieveClient {

    static final String SERVICE_PATH = "/AlertRetrieveAPI_V2_Service/AlertRetrieveAPI_V2ImplBean";

    private final BasicAuthWebServiceTemplateFactory templateFactory;
    private final SpringWebServiceExtractor extractor = new SpringWebServiceExtractor();

    /**
     * The alerts the system holds for the alert consumer (JSON objects of their fields); the system hands each alert once.
     */
    public List<String> retrieveSingleAlerts(ConnectionProperties connectionProperties, String consumerId) {
        RetrieveSingleAlerts request = new RetrieveSingleAlerts();
        request.setConsumerId(consumerId);
        RetrieveSingleAlertsResponse response = extractor.marshalSendAndReceive(templateFactory, connectionProperties, SERVICE_PATH, request,
            RetrieveSingleAlertsResponse.class);
        // A null reply becomes an immutable empty list; otherwise the reply's own list is
        // returned, so callers may get a mutable list in one case and an unmodifiable one in the
        // other.
        return response == null ? List.of() : response.getAlerts();
    }
}
