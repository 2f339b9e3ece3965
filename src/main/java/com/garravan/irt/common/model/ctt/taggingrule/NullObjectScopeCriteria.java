package com.garravan.irt.common.model.ctt.taggingrule;

/**
 * No limit: the rule applies to every object of its type and platform.
 */
public class NullObjectScopeCriteria extends ObjectScopeCriteria {
}
