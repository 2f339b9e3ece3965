/*
 * Holds a splitter's expression language and expression, final and set through the builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A general splitter step and the expression it splits by.
 */
@Getter
@Builder
@ToString
public class Splitter implements Serializable {

    private final SplitterExpressionType expressionType;

    private final String splitExprValue;
}
