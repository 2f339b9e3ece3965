/*
 * Lists the result types a filter's XPath can have.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

/**
 * What a filter's XPath selects: a node, a node list or a string.
 */
public enum FilterXPathType {
    NODE,
    NODELIST,
    STRING
}
