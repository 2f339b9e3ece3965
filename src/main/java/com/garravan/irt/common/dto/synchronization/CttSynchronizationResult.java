/*
 * Serializable holder for one synchronization run: agent and organization ids, an error message,
 * per-type result items, tagging rules and the two force flags copied from the request. The map
 * and list start empty so results can be added directly.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of one synchronization run, per object type name, with the tagging rules evaluated on
 * the synchronized objects.
 */
@Getter
@Setter
@ToString
public class CttSynchronizationResult implements Serializable {

    private String agentId;
    private String organizationId;
    // set when the synchronization failed; checkIfSynchronizationIsNotFailed reports it
    private String errorMessage;

    /**
     * A LinkedHashMap keeps the object type names in the order they were first put.
     */
    private Map<String, CttSynchronizationResultItem> objectsInfo = new LinkedHashMap<>();
    private List<TaggingRule> taggingRules = new ArrayList<>();
    // objects already stored are updated in place even when they did not change
    private boolean synchronizeTrackedObjectsForcibly;
    // links are rebuilt for all latest objects, not only the changed ones
    private boolean rebuildLinksForcefully;
}
