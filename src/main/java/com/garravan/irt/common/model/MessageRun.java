/*
 * Records one send of an inbound message within a test run, with its status, date, any error and
 * the results it produced.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.MessageRunStatus;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The sending of one inbound message of a message group within a test run.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageRun extends AbstractEntity {

    private String organizationId;
    private String testRunId;
    private String inboundMessageId;
    private String messageGroupId;
    private String externalMessageId;
    private MessageRunStatus runStatus;
    private Date runDate;
    private String errorMessage;
    /**
     * The message group is tested with an aggregator (all its inbound messages in one run).
     */
    private boolean aggregation;
    /**
     * Excluded from toString, so printing a run does not print its results.
     */
    @ToString.Exclude
    private List<TestRunResult> testRunResults;
}
