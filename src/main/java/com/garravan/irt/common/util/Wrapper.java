/*
 * Lombok generates the getter, setter, toString and one-argument constructor for the single item
 * field.
 */
package com.garravan.irt.common.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Mutable holder, e.g. for a counter changed inside lambdas or helper methods.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class Wrapper<T> {

    private T item;
}
