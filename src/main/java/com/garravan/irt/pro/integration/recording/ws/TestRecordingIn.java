/*
 * Request body with the test run id, the web application id and the integration type, all null
 * until set; RecordingClient fills all three.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Asks the component to record a test message whose content is the test run id.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class TestRecordingIn {

    private String testRunId;
    private String webApplicationId;
    private IntegrationType integrationType;
}
