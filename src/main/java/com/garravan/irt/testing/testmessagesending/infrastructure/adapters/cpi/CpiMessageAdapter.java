package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;

/**
 * Implemented per sender channel type, each shaping the URL, payload and method that its channel
 * expects.
 */
public interface CpiMessageAdapter {

    MessageSendingResult sendMessage(
        MessageSendingContext messageSendingContext
    );
}
