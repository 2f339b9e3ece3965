/*
 * Holds the outcome of sending one test message: the URL it was posted to, a message processing
 * log id and the raw HTTP response.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import lombok.Builder;
import lombok.Data;

import org.springframework.http.ResponseEntity;

@Data
@Builder
public class MessageSendingResult {

    private String url;
    private String messageProcessingLogId;
    private ResponseEntity<String> responseEntity;
}
