/*
 * Lists the languages a splitter expression can use.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

/**
 * The language of a splitter's expression.
 */
public enum SplitterExpressionType {
    XPATH,
    LINE_BREAK
}
