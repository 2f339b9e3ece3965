/*
 * Returns new request and reply instances for JAXB; the consumer id starts null and the alert list
 * starts empty.
 */
package com.garravan.irt.pro.integration.supporttool.alerting;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the alert retrieval service; the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {

    public RetrieveSingleAlerts createRetrieveSingleAlerts() {
        return new RetrieveSingleAlerts();
    }

    public RetrieveSingleAlertsResponse createRetrieveSingleAlertsResponse() {
        return new RetrieveSingleAlertsResponse();
    }
}
