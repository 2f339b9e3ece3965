/*
 * Lets code treat recorded messages and test run results alike: it reads their kind, test run,
 * inbound message, group and stage, and sets the id of the entity inserted for them.
 */
package com.garravan.irt.common.integration.dto;

import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

/**
 * A message received from an integration system, either recorded or a result of a test run.
 */
public interface ReceivedMessage {

    Type getType();

    String getTestRunId();

    String getInboundMessageId();

    String getGroupId();

    MessageProcessingStage getStage();

    void setIrtInsertedEntityId(String irtInsertedEntityId);

    enum Type {
        RECORDED_MESSAGE,
        TESTING_RESULT,
        BASELINE_TESTCASE_TESTING_RESULT
    }
}
