/*
 * Lists the two body modes of a content modifier.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

/**
 * How a content modifier sets the body: from an expression, or left as it is.
 */
public enum ContentModifierBodyType {
    EXPRESSION,
    NONE
}
