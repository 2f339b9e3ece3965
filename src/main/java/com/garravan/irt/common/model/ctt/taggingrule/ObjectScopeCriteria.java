package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Limits the objects a tagging rule is applied to. Stored as JSON in the rule's additional data,
 * with its kind in the "type" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = NullObjectScopeCriteria.class)
@JsonSubTypes({@JsonSubTypes.Type(value = NullObjectScopeCriteria.class, name = "NONE")})
public abstract class ObjectScopeCriteria implements Serializable {
}
