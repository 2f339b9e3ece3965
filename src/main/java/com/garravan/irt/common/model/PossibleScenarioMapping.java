/*
 * Carries two scenario key strings as a value; Lombok @Data gives equals and hashCode over both,
 * so equal suggestions collapse into one in a set.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A suggested pair of scenario keys: one seen on the agent system, one on the test system.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PossibleScenarioMapping implements Serializable {

    private String agentSystemScenarioMapping;
    private String testSystemScenarioMapping;
}
