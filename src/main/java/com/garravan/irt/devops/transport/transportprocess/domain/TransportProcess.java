/*
 * Tracks the progress and results of one transport process run, built from a start request whose
 * request and organization ids go to the progress base class. Each transported object gets an
 * ObjectTransportContext in the result list, and the transported objects and their count are
 * derived from that list on demand. Lazily created collections keep the list and the iFlow id map
 * non-null for callers. syncResult pushes the current state through a synchronizer attached from
 * outside, which is excluded from both JSON and Java serialization.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TransportProcess extends AbstractProgressResult {

    private final StartTransportProcessRequest startTransportProcessRequest;
    private TransportProcessStage stage;
    private List<ObjectTransportContext> resultItems;
    private ChangeListHolder changeListHolder;
    private Map<String, String> trackedObjectIFlowIdToIFlowConfigurationId;
    private String b2bTransportWarningMessage;
    /**
     * Set when the process is registered; not part of the process's own state.
     */
    @JsonIgnore
    private transient Consumer<TransportProcess> resultSynchronizer;

    /**
     * The request must be non-null, because its ids are read for the super call before the field
     * is set.
     */
    public TransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        super(startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getOrganizationId());
        this.startTransportProcessRequest = startTransportProcessRequest;
    }

    public List<ObjectTransportContext> getResultItems() {
        // Also recreates the list if the setter stored null, so callers can add results without a
        // check.
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        return resultItems;
    }

    public ObjectTransportContext getResultItemByTargetTransportItemId(String targetTransportItemId) {
        // Returns the first context whose item id equals the argument and throws
        // IllegalArgumentException when none does; equals is called on each context's own id.
        return getResultItems().stream()
            .filter(objectTransportContext -> objectTransportContext.getTransportItemId().equals(targetTransportItemId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                    "Couldn't find result item by target transport item id " + targetTransportItemId
                )
            );
    }


    public Map<String, String> getTrackedObjectIFlowIdToIFlowConfigurationId() {
        if (trackedObjectIFlowIdToIFlowConfigurationId == null) {
            trackedObjectIFlowIdToIFlowConfigurationId = new HashMap<>();
        }
        return trackedObjectIFlowIdToIFlowConfigurationId;
    }

    @JsonIgnore
    public List<TransportedObject> getTransportedObjects() {
        return getResultItems().stream()
            .map(ObjectTransportContext::getTransportedObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Rebuilds the filtered list on each call, so contexts without a transported object are not
     * counted.
     */
    public int getCountOfTransportedObjects() {
        return getTransportedObjects().size();
    }

    /**
     * Hands the current progress to where the readers of the process find it.
     */
    public void syncResult() {
        // Without a registered synchronizer, the call does nothing.
        if (resultSynchronizer != null) {
            resultSynchronizer.accept(this);
        }
    }

    public TransportProcessType getType() {
        return startTransportProcessRequest.getTransportProcessType();
    }
}
