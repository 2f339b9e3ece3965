/*
 * Input of ConditionTestManager.testCondition; when trackedObjectId is set, payload is not read.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A condition to try on the payload of a suggested object (trackedObjectId), or on a payload
 * given as text.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public class ConditionTestRequest {

    private String condition;
    /**
     * Defaults to XPath, the only kind of condition checkCondition evaluates.
     */
    private EvaluatorType evaluatorType = EvaluatorType.XPATH;
    private String trackedObjectId;
    /**
     * Left out of toString, so logging a request does not print the pasted payload.
     */
    private String payload;
}
