/*
 * Request body with one field, written as the element ConsumerID in the service namespace set for
 * the package.
 */
package com.garravan.irt.pro.integration.supporttool.alerting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Request for the alerts that the PI system holds for the named alert consumer.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "RetrieveSingleAlerts")
public class RetrieveSingleAlerts {

    /**
     * The element name keeps the service's capitalised spelling rather than the Java field name.
     */
    @XmlElement(name = "ConsumerID")
    private String consumerId;
}
