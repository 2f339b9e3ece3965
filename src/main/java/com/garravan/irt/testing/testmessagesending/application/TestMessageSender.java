/*
 * A single sending contract for test messages; MessageSenderAdapterFactory hands back the
 * implementation that fits a message, and the caller then passes the message, its test run and the
 * agent to connect to.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;

/**
 * Sends one inbound message of a test run to the system the test run tests.
 */
public interface TestMessageSender {

    void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode);
}
