/*
 * Jackson serializes this class as is in both directions, so its field names form the file format.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A tagging rule as it is exported and imported: its agents by system id, so it can move to
 * another installation.
 */
@Getter
@Setter
@ToString
public class TaggingRuleDataExchange {

    /**
     * There is no id field, so a rule carries no identity across the transfer and is created anew
     * on import.
     */
    private String tagName;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    /**
     * Null when a file omits it; the import then keeps the request's XPath default.
     */
    private EvaluatorType evaluatorType;
    private String condition;
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;
    /**
     * Starts empty, so a file without this property still imports, with no agent links.
     */
    private List<String> agentSystemIds = new ArrayList<>();
}
