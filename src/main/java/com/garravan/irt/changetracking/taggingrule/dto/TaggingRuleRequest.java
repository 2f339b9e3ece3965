/*
 * Carries a rule definition into ConditionTestManager and TaggingRuleManagementService; the import
 * builds one of these from each exchange entry.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A tagging rule as the user defines it: the tag it attaches, the objects it looks at (type,
 * platform, agents) and the condition on their payload. The id is set when a rule is edited.
 */
@Getter
@Setter
@ToString
public class TaggingRuleRequest {

    private String id;
    private String tagName;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    /**
     * Stays at XPath when an imported rule names no evaluator type.
     */
    private EvaluatorType evaluatorType = EvaluatorType.XPATH;
    private String condition;
    /**
     * Starts empty rather than null, so callers can add ids directly. An empty list means all
     * agents when objects are suggested.
     */
    private List<String> agentIds = new ArrayList<>();
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;
}
