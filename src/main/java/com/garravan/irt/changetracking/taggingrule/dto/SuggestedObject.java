/*
 * Read-only result row of ConditionTestManager.retrieveSuggestedObjects, built once through its
 * all-arguments constructor.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A tracked object a tagging rule would look at, and whether its condition holds on it.
 */
@Getter
@ToString
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class SuggestedObject {

    /**
     * Equality and hash use only this id, so a set holds each object once whatever its flag.
     */
    private String id;
    private String name;
    private TrackedObjectType objectType;
    private String agentId;
    private boolean conditionHolds;
}
