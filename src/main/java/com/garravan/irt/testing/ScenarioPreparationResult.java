/*
 * Holds one preparation's whole state as a Serializable graph, so that Hazelcast can store it. The
 * state is made of the result items, the accumulated errors, the ids of objects whose changes were
 * activated, and the open change lists. updateResultItemInTheList finishes items and derives the
 * overall finished flag.
 */
package com.garravan.irt.testing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The shared outcome of one scenario preparation, kept in the Hazelcast map
 * "scenarioPreparationResultMap" under its request id. Each scenario update request has a result
 * item; the preparation is finished when every item is.
 */
@Getter
@Setter
@ToString
public class ScenarioPreparationResult implements Serializable {

    private String requestId;
    private boolean finished;
    /**
     * Messages of failed items and rejected change lists, separated by line breaks; null while
     * nothing has failed.
     */
    private String errorMessage;
    /**
     * Filled only by activated change lists; the LinkedHashSet keeps insertion order and drops
     * repeated ids.
     */
    private Set<String> successfullyUpdatedIntegrationObjectIds = new LinkedHashSet<>();
    private List<ScenarioUpdateResultItem> resultItems = new ArrayList<>();
    /**
     * Who asked for the preparation (technical user id), for the audit of the changes.
     */
    private String executedBy;
    /**
     * The change lists still open, by agent id.
     */
    private Map<String, ChangelistInfo> agentIdToChangelistInfo = new LinkedHashMap<>();

    /**
     * Replaces the item of the same integration object by the given one, now finished; the result
     * is finished once all of its items are.
     */
    public void updateResultItemInTheList(ScenarioUpdateResultItem scenarioUpdateResultItem) {
        scenarioUpdateResultItem.setFinished(true);
        // Every item with the same integration object id is replaced. When none matches, the given
        // item isn't added, and finished is recomputed from the list as it was.
        for (int i = 0; i < resultItems.size(); i++) {
            if (Objects.equals(resultItems.get(i).getRequestEntry().getIntegrationObjectId(), scenarioUpdateResultItem.getRequestEntry().getIntegrationObjectId())) {
                resultItems.set(i, scenarioUpdateResultItem);
            }
        }
        // allMatch is true on an empty list, so a result without items comes out finished.
        finished = resultItems.stream().allMatch(ScenarioUpdateResultItem::isFinished);
    }

    @Getter
    @Setter
    @ToString
    public static class ScenarioUpdateResultItem implements Serializable {
        private String ownerRequestId;
        private ScenarioUpdateRequest requestEntry;
        private boolean finished;
    }

    /**
     * A changelist of one agent's directory that collects the scenario changes before activation.
     */
    @Getter
    @Setter
    @ToString
    public static class ChangelistInfo implements Serializable {
        private String agentId;
        private String activeChangelist;
        /**
         * Taken from the first request of the agent that opened the change list.
         */
        private boolean activateChangelist;
        /**
         * When set, activateChangelist rejects the change list instead of activating it.
         */
        private boolean needToReject;
        private Set<String> integrationObjectIdsWhichAreCoveredByActiveChangelist = new LinkedHashSet<>();
        private Set<String> icoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated = new LinkedHashSet<>();
    }
}
