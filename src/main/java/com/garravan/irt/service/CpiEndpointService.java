/*
 * Finds the tracked objects that are wired to a given tracked object through matching CPI
 * endpoints under the same agent. The object's inbound endpoints are matched against other
 * endpoints' outbound side to find sources, and its outbound endpoints against inbound ones to
 * find targets. Each matched endpoint is resolved to the latest version of the tracked object that
 * owns it and stored next to that endpoint in the result. The group-id overload first looks up the
 * latest version and then delegates with batch mode off.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiEndpointService {

    private final CpiEndpointDao cpiEndpointDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Looks up the latest version of the group, then delegates to the overload below with
     * batchMode passed as a literal false.
     */
    public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId) {
        log.debug("#findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId): {}, {}", groupId, organizationId);
        boolean batchMode = false;
        TrackedObject latestVersion = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        return findObjectsLinkedViaCpiEndpoints(latestVersion, organizationId, false);
    }

    public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(TrackedObject latestVersion, String organizationId, boolean batchMode) {

        // Loads every endpoint of this object's group in one query; the two streams below split
        // that list by direction.
        List<CpiEndpoint> cpiEndpoints = cpiEndpointDao.selectCpiEndpointsByTrackedObjectGroupIds(Collections.singletonList(latestVersion.getGroupId()), batchMode);
        List<CpiEndpoint.TypeAndValue> inboundEndpointTypeAndValueList = cpiEndpoints.stream()
            .filter(cpiEndpoint -> CpiEndpoint.Direction.INBOUND.equals(cpiEndpoint.getDirection()))
            .map(CpiEndpoint::toTypeAndValue)
            .collect(Collectors.toList());
        List<CpiEndpoint.TypeAndValue> outboundEndpointTypeAndValueList = cpiEndpoints.stream()
            .filter(cpiEndpoint -> CpiEndpoint.Direction.OUTBOUND.equals(cpiEndpoint.getDirection()))
            .map(CpiEndpoint::toTypeAndValue)
            .collect(Collectors.toList());

        CpiEndpointsLinkingData cpiEndpointsLinkingData = new CpiEndpointsLinkingData();

        // Sources are outbound endpoints under the same agent whose type and value match this
        // object's inbound endpoints; targets mirror this, matching outbound against inbound.
        List<CpiEndpoint> sourceEndpoints = cpiEndpointDao.selectCpiEndpoints(latestVersion.getAgentId(), CpiEndpoint.Direction.OUTBOUND, inboundEndpointTypeAndValueList, batchMode);
        List<CpiEndpoint> targetEndpoints = cpiEndpointDao.selectCpiEndpoints(latestVersion.getAgentId(), CpiEndpoint.Direction.INBOUND, outboundEndpointTypeAndValueList, batchMode);

        // Runs one latest-version lookup per matched endpoint, so N matches cost N extra queries;
        // sources and targets go into separate result lists.
        for (CpiEndpoint cpiEndpoint : sourceEndpoints) {
            TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(cpiEndpoint.getTrackedObjectGroupId(), organizationId);
            cpiEndpointsLinkingData.getSourceTrackedObjects().add(new CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint));
        }
        for (CpiEndpoint cpiEndpoint : targetEndpoints) {
            TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(cpiEndpoint.getTrackedObjectGroupId(), organizationId);
            cpiEndpointsLinkingData.getTargetTrackedObjects().add(new CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint));
        }

        return cpiEndpointsLinkingData;
    }

}
