/*
 * Carries the parameters for starting a transport process: identifiers, process type, target
 * landscape item, creator and flags, plus an attached Transport that is excluded from JSON. The
 * boolean helpers delegate to the process type. The agent, landscape item and transport item
 * getters resolve against the attached Transport, using targetLandscapeItemId to pick the prev and
 * target sides. With no Transport attached, each lookup yields null, or an empty list for
 * transport items.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class StartTransportProcessRequest implements Serializable {

    private String organizationId;
    private String requestId;
    private String replicationProcessId;

    private TransportProcessType transportProcessType;
    private String transportId;

    private String targetLandscapeItemId;
    private String synchronizedTargetAgentId;
    private String batchId;

    private String creatorUserName;
    private String creatorUserTechnicalId;

    private boolean skipPermissionsCheck;
    private boolean useBatchSqlSession;

    @JsonIgnore
    private Transport transport;

    /**
     * Needs transportProcessType set; with a null type, this method and the next two helpers throw
     * NullPointerException.
     */
    public boolean isRollback() {
        return transportProcessType.isRollback();
    }

    public boolean isBatchImport() {
        return transportProcessType.isBatchImport();
    }

    public boolean isSkipPostSynchronization() {
        // && binds tighter than ||, so this returns true for an import without changelist
        // activation, or for a completion that is not a changelist activation import. For example,
        // a completion that is also a changelist activation import returns false unless the first
        // test holds.
        return transportProcessType.isPiIntegrationDirectoryImportWithoutChangelistActivation()
            || transportProcessType.isTransportProcessCompletion() && !transportProcessType.isPiIntegrationDirectoryImportChangelistActivation();
    }

    @JsonIgnore
    public Agent getSourceAgent() {
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceAgent)
            .orElse(null);
    }

    @JsonIgnore
    public Agent getPrevAgent() {
        // Optional.flatMap turns both a missing transport and an empty lookup result into null for
        // the caller.
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getPrevAgent(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public Agent getTargetAgent() {
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getTargetAgent(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getSourceLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceLandscapeItem)
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getPrevLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getPrevLandscapeItem(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getTargetLandscapeItem() {
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getTargetLandscapeItem(targetLandscapeItemId))
            .orElse(null);
    }

    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        // The map is rebuilt on each call from all of the transport's items, keyed by landscape
        // item id, and nothing is cached on the request.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        // If the source landscape item is absent, or the map has no entry for its id, the mapper's
        // null result empties the Optional and a new mutable empty list is returned.
        return Optional.ofNullable(transport)
            .flatMap(Transport::getSourceLandscapeItem)
            .map(sourceLandscapeItem -> landscapeIdToTransportItems.get(sourceLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }

    @JsonIgnore
    public List<TransportItem> getTargetTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        // Same lookup as for the source items, except that the landscape item is chosen by
        // targetLandscapeItemId.
        return Optional.ofNullable(transport)
            .flatMap(thatTransport -> thatTransport.getTargetLandscapeItem(targetLandscapeItemId))
            .map(targetLandscapeItem -> landscapeIdToTransportItems.get(targetLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }
}
