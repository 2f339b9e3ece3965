/*
 * A serializable result row of a duplicate count. Agent, type and name form the grouping key, and
 * count holds how many latest, non-deleted objects share that key.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Latest, not deleted objects that share agent, type and name: how many there are.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TrackedObjectDuplicate implements Serializable {

    private String agentId;
    private TrackedObjectType objectType;
    private String name;
    private int count;
}
