/*
 * Reply body whose alert strings arrive as repeated elements named return, mapped onto a field
 * called alerts.
 */
package com.garravan.irt.pro.integration.supporttool.alerting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The alerts handed to the consumer, each a JSON object of the alert's fields (ErrCat, MsgId, ...).
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "RetrieveSingleAlertsResponse")
public class RetrieveSingleAlertsResponse {

    /**
     * Each return element adds one string to this list, which starts empty, so a reply without
     * alerts yields an empty list.
     */
    @XmlElement(name = "return")
    private List<String> alerts = new ArrayList<>();
}
