/*
 * Holds a filter's XPath result type and content, final and set through the builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A filter step keeping what its XPath selects.
 */
@Getter
@Builder
@ToString
public class Filter implements Serializable {

    private final FilterXPathType xpathType;

    private final String wrapContent;
}
