/*
 * Gives JAXB one factory method for each root request and reply type of the recording and
 * stored-message services, and each method returns a new instance with its field defaults. The
 * nested StoredMessage and Metadata have no factory method here and are reached through the fields
 * of these types.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the recording service types (their root elements are annotated on the classes).
 */
@XmlRegistry
public class ObjectFactory {

    public TestRecordingIn createTestRecordingIn() {
        return new TestRecordingIn();
    }

    public MessageObjectOut createMessageObjectOut() {
        return new MessageObjectOut();
    }

    public GetStoredMessagesIn createGetStoredMessagesIn() {
        return new GetStoredMessagesIn();
    }

    public GetStoredMessagesOut createGetStoredMessagesOut() {
        return new GetStoredMessagesOut();
    }

    public DeleteStoredMessagesIn createDeleteStoredMessagesIn() {
        return new DeleteStoredMessagesIn();
    }

    public DeleteStoredMessagesOut createDeleteStoredMessagesOut() {
        return new DeleteStoredMessagesOut();
    }

    public GetUploadedMessageIn createGetUploadedMessageIn() {
        return new GetUploadedMessageIn();
    }

    public GetUploadedMessageOut createGetUploadedMessageOut() {
        return new GetUploadedMessageOut();
    }
}
