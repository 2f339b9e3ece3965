/*
 * Carries one test message from the test run to the IRT component: the ids of the run and of the
 * message, the payload with its content type and checksum, and the dynamic configuration.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A test message for the IRT component of a PI system: the message with its payload and dynamic
 * configuration (keys "name#endKN#namespace"), and the expected third-stage payload when mock data is used.
 */
@Getter
@Setter
@ToString(exclude = {"messagePayload", "thirdStageMessagePayload"})
public class TestRunningRequest implements Serializable {

    // Lombok generates a getter and setter for each field, and there is no constructor with
    // arguments.
    private String webAppId;
    private String testRunId;
    private String inboundMessageId;
    private String messageId;
    private String testCaseProcessingType;
    // Left out of toString together with thirdStageMessagePayload, so log lines do not carry
    // payload bytes.
    private byte[] messagePayload;
    private String contentType;
    // Maps each configuration key, in the "name#endKN#namespace" form, to its value. It is null
    // unless set.
    private Map<String, String> dynamicConfiguration;
    private String checksum;
    // Set only when mock data is used, and null otherwise.
    private byte[] thirdStageMessagePayload;
}
