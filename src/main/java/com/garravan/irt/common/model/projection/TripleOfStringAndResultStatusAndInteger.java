/*
 * Mutable holder of a string, a TestRunStatus and an Integer, read as left, middle and right; the
 * no-argument constructor leaves all three null, and toString includes the superclass output.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import lombok.ToString;

import org.apache.commons.lang3.tuple.MutableTriple;

@ToString(callSuper = true)
public class TripleOfStringAndResultStatusAndInteger extends MutableTriple<String, TestRunStatus, Integer> {

    public TripleOfStringAndResultStatusAndInteger() {
    }

    public TripleOfStringAndResultStatusAndInteger(String left, TestRunStatus middle, Integer right) {
        super(left, middle, right);
    }
}
