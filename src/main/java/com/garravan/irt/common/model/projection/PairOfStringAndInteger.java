/*
 * A named, concrete String-Integer MutablePair that can be created empty and filled through
 * setLeft and setRight.
 */
package com.garravan.irt.common.model.projection;

import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@ToString(callSuper = true)
public class PairOfStringAndInteger extends MutablePair<String, Integer> {

    public PairOfStringAndInteger() {
    }

    public PairOfStringAndInteger(String left, Integer right) {
        super(left, right);
    }
}
