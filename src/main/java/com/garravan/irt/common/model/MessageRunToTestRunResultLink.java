/*
 * Pairs a message run id with a test run result id; it has no entity id of its own, so the pair
 * itself is its identity.
 */
package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A link row between a message run and a test run result; equal when both ids are equal.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class MessageRunToTestRunResultLink {

    private String messageRunId;
    private String testRunResultId;
}
