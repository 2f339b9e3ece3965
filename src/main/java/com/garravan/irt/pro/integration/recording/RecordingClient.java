/*
 * Sends a test recording request to the component's recording service and returns its reply. The
 * request is filled from the arguments. The shared extractor then uses the template factory and
 * connection properties to reach the service path.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.TestRecordingIn;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import lombok.RequiredArgsConstructor;

/**
 * Client of the recording service of the IRT component deployed on a PI system.
 */
@RequiredArgsConstructor
public class RecordingClient {

    /**
     * Package-private, so other classes of this package can refer to the same path.
     */
    static final String RECORDING_SERVICE_PATH = "/IrtProdComponent/RecordingService";

    private final BasicAuthWebServiceTemplateFactory templateFactory;
    /**
     * One extractor per client, created with the client rather than passed in.
     */
    private final SpringWebServiceExtractor extractor = new SpringWebServiceExtractor();

    /**
     * Has the component record a test message with the test run id as its content; a SUCCESS reply
     * carries the id of the stored message.
     */
    public MessageObjectOut testRecording(ConnectionProperties connectionProperties, String testRunId, String webApplicationId,
                                          IntegrationType integrationType) {
        TestRecordingIn request = new TestRecordingIn();
        request.setTestRunId(testRunId);
        request.setWebApplicationId(webApplicationId);
        request.setIntegrationType(integrationType);
        // Whatever the extractor returns, null included, is handed back unchanged.
        return extractor.marshalSendAndReceive(templateFactory, connectionProperties, RECORDING_SERVICE_PATH, request, MessageObjectOut.class);
    }
}
