/*
 * Registers the request and response wrappers of the monitoring operations with JAXB. Each method
 * gives a new empty instance of one wrapper, with lists initialized and all other fields unset.
 * JAXB finds the registry through @XmlRegistry when a context is built on this package, and the
 * classes carry their own root element names. Request and response factories come in pairs, one
 * pair for each operation.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the SOAP types of the adapter message monitoring service (its operation wrappers); the types carry their own root elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The created request has no filters, false flags and a maxMessages of 0 until its setters are
     * called.
     */
    public GetMessageList createGetMessageList() {
        return new GetMessageList();
    }

    public GetMessageListResponse createGetMessageListResponse() {
        return new GetMessageListResponse();
    }

    public GetMessagesByIDs createGetMessagesByIDs() {
        return new GetMessagesByIDs();
    }

    public GetMessagesByIDsResponse createGetMessagesByIDsResponse() {
        return new GetMessagesByIDsResponse();
    }

    public GetMessagesWithSuccessors createGetMessagesWithSuccessors() {
        return new GetMessagesWithSuccessors();
    }

    public GetMessagesWithSuccessorsResponse createGetMessagesWithSuccessorsResponse() {
        return new GetMessagesWithSuccessorsResponse();
    }

    public CancelMessages createCancelMessages() {
        return new CancelMessages();
    }

    public CancelMessagesResponse createCancelMessagesResponse() {
        return new CancelMessagesResponse();
    }

    public FailEoioMessage createFailEoioMessage() {
        return new FailEoioMessage();
    }

    public FailEoioMessageResponse createFailEoioMessageResponse() {
        return new FailEoioMessageResponse();
    }

    public GetLoggedMessageBytes createGetLoggedMessageBytes() {
        return new GetLoggedMessageBytes();
    }

    public GetLoggedMessageBytesResponse createGetLoggedMessageBytesResponse() {
        return new GetLoggedMessageBytesResponse();
    }

    /**
     * Resend comes last but binds like the others; the order of these methods does not matter to
     * JAXB.
     */
    public ResendMessages createResendMessages() {
        return new ResendMessages();
    }

    public ResendMessagesResponse createResendMessagesResponse() {
        return new ResendMessagesResponse();
    }
}
