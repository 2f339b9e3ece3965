/*
 * Names the two kinds of run step property and gives each one the title that RunStepProperty
 * appends to a property name.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Kind of a run step property read from a message processing trace; the title prefixes its
 * qualified name.
 */
@Getter
@RequiredArgsConstructor
public enum PropertyType {
    TRACE_MESSAGE_HEADER("Header"),
    TRACE_EXCHANGE_PROPERTY("Property");

    private final String title;
}
