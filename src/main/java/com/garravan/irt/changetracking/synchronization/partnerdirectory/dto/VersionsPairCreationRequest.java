/*
 * Holds the three inputs of one pairing run and has getters only. The map it carries is still
 * changed by the creator, so a caller should pass a map it owns and can read the unmatched
 * leftovers from it afterwards.
 */
package com.garravan.irt.changetracking.synchronization.partnerdirectory.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The agent to read, the names to keep (all when empty) and the last registered versions by name;
 * the creator removes the matched entries from that map.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "lastRegisteredVersionsMap")
public class VersionsPairCreationRequest {

    private Agent agent;
    private Set<String> objectNamesToSynchronize;
    /**
     * Keyed by object name, the same key used in objectNamesToSynchronize; toString omits this
     * map.
     */
    private Map<String, TrackedObject> lastRegisteredVersionsMap;
}
