// Stands in for the maker's client library (com.garravan.integration): a step of a run of a message processing log, with the message as it was traced there.
package com.garravan.integration.cpi.entity.message_processing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "tracePayload")
public class MessageProcessingLogRunStep implements Serializable {
    private String runId;
    private int childCount;
    private String modelStepId;
    private String stepId;
    private String branchId;
    private String activity;
    private String status;
    private Date stepStart;
    private Date stepStop;
    /**
     * The message body traced at this step (log level TRACE), else null.
     */
    @JsonIgnore
    private byte[] tracePayload;
    private List<RunStepProperty> properties = new ArrayList<>();

    /**
     * A header or exchange property recorded at a run step.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class RunStepProperty implements Serializable {
        private String name;
        private String value;
        /**
         * TRACE_MESSAGE_HEADER or TRACE_EXCHANGE_PROPERTY.
         */
        private String propertyType;
    }
}
