/*
 * Mutable holder pairing a string with a TestRunStatus; the no-argument constructor leaves both
 * null, and toString includes the superclass output.
 */
package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@ToString(callSuper = true)
public class PairOfStringAndResultStatus extends MutablePair<String, TestRunStatus> {

    public PairOfStringAndResultStatus() {
    }

    public PairOfStringAndResultStatus(String left, TestRunStatus right) {
        super(left, right);
    }
}
