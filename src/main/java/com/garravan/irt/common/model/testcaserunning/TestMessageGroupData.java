/*
 * Serializable pair of test run id and group id; Lombok builds equals and hashCode from both
 * fields, so it works as a map or set key.
 */
package com.garravan.irt.common.model.testcaserunning;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message group of a test run that is waiting to be sent; equal when test run and group match.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class TestMessageGroupData implements Serializable {

    private String testRunId;
    private String groupId;
}
