// Stands in for the maker's client library (com.garravan.integration): a message processing log (one processing of a message by an integration flow).
package com.garravan.integration.cpi.entity.message_processing;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class MessageProcessingLog implements Serializable {
    private String messageGuid;
    private String correlationId;
    private String applicationMessageId;
    private String integrationFlowName;
    /**
     * PROCESSING, COMPLETED, FAILED, ...
     */
    private String status;
    private String logLevel;
    private Date logStart;
    private Date logEnd;
    private String sender;
    private String receiver;
}
