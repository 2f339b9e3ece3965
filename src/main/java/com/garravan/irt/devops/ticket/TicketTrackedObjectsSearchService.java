/*
 * Resolves which tracked objects belong to a ticket. It reads the ticket's link records, searches
 * tracked objects by the linked ids within one organization, and copies each link's attached flag
 * and attachment time onto the objects found. The latest-version view groups those objects by
 * group id, keeps the highest revision of each group and nests the older revisions under it as
 * child objects. The attached-target filter works on that view and keeps only attached,
 * non-IRT-registry objects that pass a landscape or source-group test. The four injected
 * collaborators are the only fields, so nothing is carried from one call to the next.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsSearchService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final LandscapeDao landscapeDao;

    /**
     * Convenience overload with batchMode false; like the three-argument form it returns one
     * object per group, not every revision.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId) {
        return getTrackedObjectsByTicketId(ticketId, organizationId, false);
    }

    /**
     * Delegates to the latest-version view, so each returned object is the newest revision of its
     * group and carries the older revisions as children.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        log.debug("#getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode): {}, {}, {}", ticketId, organizationId, batchMode);
        return findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode);
    }

    /**
     * Unlike findTrackedObjectsForTicket, this queries trackedObjectDao directly with an agent
     * filter, skips revision grouping and returns only objects whose link is attached.
     */
    public List<TrackedObject> getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(String ticketId, String agentId, String organizationId) {
        log.debug("#getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(String ticketId, String agentId, String organizationId): {}, {}, {}", ticketId, agentId, organizationId);
        boolean batchMode = false;
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        // Collecting into a set means an object linked more than once is requested only once.
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Lookup from tracked object id to its link record, used to copy link state onto each
        // search result.
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        List<TrackedObject> attachedTrackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // Objects whose link is not attached are dropped here; kept ones are stamped attached
            // with the link's attachment time.
            if (trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).isAttached()) {
                trackedObject.setAttachedToTicket(true);
                trackedObject.setAttachedToTicketAt(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).getAttachedAt());
                attachedTrackedObjects.add(trackedObject);
            }
        }
        return attachedTrackedObjects;
    }

    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, String organizationId, boolean batchMode) {
        return findLatestTrackedObjectsForTicket(ticketId, false, organizationId, batchMode);
    }

    /**
     * Example: one group holding revisions 3, 1 and null sorts to 3, 1, null, so revision 3 is
     * returned with revisions 1 and null added to its child objects in that order.
     */
    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TrackedObject> trackedObjects = findTrackedObjectsForTicket(ticketId, initTags, organizationId, batchMode);
        List<TrackedObject> latestVersions = new ArrayList<>();
        Map<String, List<TrackedObject>> groupIdToTrackedObjectLinks = Utils.buildMultiValueMapFromList(
                trackedObjects, TrackedObject::getGroupId, TrackedObject::getSelf
        );
        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjectLinks.entrySet()) {
            List<TrackedObject> trackedObjectsGroup = entry.getValue();
            // Sorts in place, highest revision first, with null revisions last, so a null revision
            // is chosen only when no member of the group has a revision.
            trackedObjectsGroup.sort(Comparator.comparing(TrackedObject::getRevision, Comparator.nullsLast(Comparator.reverseOrder())));
            TrackedObject latestTrackedObjectVersion = trackedObjectsGroup.get(0);
            if (trackedObjectsGroup.size() > 1) {
                // Older revisions go onto the returned object's own child list, so they appear
                // nowhere else in the result.
                latestTrackedObjectVersion.getChildObjects().addAll(trackedObjectsGroup.subList(1, trackedObjectsGroup.size()));
            }
            latestVersions.add(latestTrackedObjectVersion);
        }
        return latestVersions;
    }

    /**
     * Returns every linked revision, ungrouped, with initTags passed through to the search so
     * callers choose whether tags are loaded.
     */
    public List<TrackedObject> findTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, initTags, batchMode);
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        for (TrackedObject trackedObject : trackedObjects) {
            // Both the flag and the attachment time are copied for every object, attached or not,
            // unlike the agent-filtered method, which drops unattached ones.
            trackedObject.setAttachedToTicket(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).isAttached());
            trackedObject.setAttachedToTicketAt(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).getAttachedAt());
        }
        return trackedObjects;
    }

    /**
     * Only the newest revision of each group is tested, because the list comes from the
     * latest-version view.
     */
    public List<TrackedObject> findAttachedTargetNonIrtTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        // Without a main landscape the flag is false and no landscape lookup happens, thanks to
        // short-circuit evaluation.
        boolean isLandscapeIdempotent = ticket.getMainLandscapeId() != null && isLandscapeIdempotent(ticket.getMainLandscapeId(), organizationId, batchMode);

        // Boolean.TRUE.equals treats a null attached flag as not attached. A security content
        // object on an idempotent main landscape is kept even if its group is a source group; any
        // other non-IRT object is kept only when its group is not among the ticket's source
        // groups.
        return getTrackedObjectsByTicketId(ticketId, organizationId, batchMode)
                .stream()
                .filter(trackedObject -> Boolean.TRUE.equals(trackedObject.getAttachedToTicket())
                        && !trackedObject.getRegistryType().equals(RegistryType.IRT_REGISTRY)
                        && (isSecurityContentAndLandscapeIdempotent(trackedObject, isLandscapeIdempotent)
                            || isNotSourceTrackedObject(trackedObject, ticket))
                )
                .collect(Collectors.toList());
    }

    private boolean isLandscapeIdempotent(String landscapeId, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        return landscape.isIdempotent();
    }

    private boolean isSecurityContentAndLandscapeIdempotent(TrackedObject trackedObject, boolean isLandscapeIdempotent) {
        return trackedObject.getRegistryType().equals(RegistryType.SECURITY_CONTENT) && isLandscapeIdempotent;
    }

    private boolean isNotSourceTrackedObject(TrackedObject trackedObject, Ticket ticket) {
        // Source group ids come from the ticket's deserialized additional data and are matched
        // against the object's group id.
        return !ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId());
    }

}
