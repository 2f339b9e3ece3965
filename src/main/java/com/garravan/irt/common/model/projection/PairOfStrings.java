/*
 * A named, concrete String-String MutablePair that can be created empty and filled through setLeft
 * and setRight.
 */
package com.garravan.irt.common.model.projection;

import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

@ToString(callSuper = true)
public class PairOfStrings extends MutablePair<String, String> {

    public PairOfStrings() {
    }

    public PairOfStrings(String left, String right) {
        super(left, right);
    }
}
