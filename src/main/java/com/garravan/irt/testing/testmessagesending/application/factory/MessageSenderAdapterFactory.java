/*
 * Maps the object type of a recorded message to one of two injected sender singletons. The ICO,
 * SENDER_AGREEMENT, RECEIVER_AGREEMENT and RECEIVER_DETERMINATION types share the Pro sender, and
 * IFLOW uses the CPI sender. The same instance is returned on every call for a given type.
 */
package com.garravan.irt.testing.testmessagesending.application.factory;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.testing.testmessagesending.application.CpiTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.ProTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Picks the sender of a test message by the type of the integration object the message was recorded from.
 */
@Service
@RequiredArgsConstructor
public class MessageSenderAdapterFactory {

    private final ProTestMessageSender proTestMessageSender;
    private final CpiTestMessageSender cpiTestMessageSender;

    public TestMessageSender getMessageSenderAdapter(Message message) {
        return switch (message.getObjectType()) {
            case ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, RECEIVER_DETERMINATION -> proTestMessageSender;
            case IFLOW -> cpiTestMessageSender;
            // Any other object type fails fast, and the error names the type by its short title. A
            // null object type never reaches this branch, because the enum switch throws
            // NullPointerException first.
            default -> throw new IllegalArgumentException("No MessageSenderAdapter found for integration object type " + message.getObjectType().getShortTitle());
        };
    }
}
