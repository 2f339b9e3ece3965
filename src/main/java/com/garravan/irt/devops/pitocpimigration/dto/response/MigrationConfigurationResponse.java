/*
 * Mutable configuration bean for a migration: the available PI agents, CPI development and
 * production agents, the replacement rules, a B2B switch and the SWC names per PI agent.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrationConfigurationResponse {

    /**
     * Lists and the map start empty, not null, so callers can add to them at once;
     * parameterValueReplacementTable has no default and stays null until set.
     */
    private List<Agent> piAgents = new ArrayList<>();

    private List<Agent> cpiDevelopmentAgents = new ArrayList<>();

    private List<Agent> cpiProductionAgents = new ArrayList<>();

    private ParameterValueReplacementTable parameterValueReplacementTable;

    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();

    private boolean enableB2bMigration;

    /**
     * Keyed by PI agent id, each value listing SWC names for that agent.
     */
    private Map<String, List<String>> piAgentIdToSwcNames = new HashMap<>();
}
