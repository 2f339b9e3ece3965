/*
 * Fills the transport fields that callers need beyond the stored row. These are linked tickets,
 * CTS child transports, transports of the same batch, display names of users, and the next
 * possible action. The entry points are independent, but initTransportItems ends by calling
 * detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback. That method reads the
 * transport items' statuses and the landscape's item order, then writes flags both on the
 * transport and on the shared LandscapeItem objects. Transports and landscapes are changed in
 * place; only initTransportItems reloads anything from the DAO.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Fills the parts of transports that are not stored: their tickets, CTS children, user names and
 * what can be done with them next (import, rollback, completion).
 */
@Service
@RequiredArgsConstructor
public class TransportModelInitializationService {

    private final TransportDao transportDao;
    private final TicketDao ticketDao;
    private final UserServiceFacade userServiceFacade;

    /**
     * Uses the transport's own organization id for the ticket lookups.
     */
    public void initTickets(Transport transport) {
        initTickets(List.of(transport), transport.getOrganizationId());
    }

    public void initTickets(List<Transport> transports, String organizationId) {
        // A single DAO call loads the links for all given transports, which are then grouped by
        // transport id; each group keeps the order the DAO returned.
        Map<String, List<String>> transportIdToTicketIds = transportDao.selectTransportToTicketLinksByTransportIds(transports.stream().map(Transport::getId).toList())
            .stream().collect(Collectors.groupingBy(TransportToTicketLink::getTransportId, Collectors.mapping(TransportToTicketLink::getTicketId, Collectors.toList())));
        // Caches tickets by id, so a ticket linked to several transports is fetched once and the
        // same instance is shared. A null lookup result is not stored by computeIfAbsent, so a
        // missing ticket is looked up again for each transport.
        Map<String, Ticket> idToTicket = new HashMap<>();
        for (Transport transport : transports) {
            List<Ticket> tickets = new ArrayList<>();
            for (String ticketId : transportIdToTicketIds.getOrDefault(transport.getId(), List.of())) {
                Ticket ticket = idToTicket.computeIfAbsent(ticketId, id -> ticketDao.getByIdAndOrganizationId(id, organizationId, false));
                // Links whose ticket is not found in the organization are dropped.
                if (ticket != null) {
                    tickets.add(ticket);
                }
            }
            // Every transport receives a fresh list, which is empty when it has no links.
            transport.setTickets(tickets);
        }
    }

    /**
     * CTS child transports leave the list when their root is in it; each root gets its children.
     */
    public void filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(List<Transport> transports) {
        // Child ids are collected across all roots, and removal waits until after the loop;
        // calling removeIf while iterating the same list would throw
        // ConcurrentModificationException.
        Set<String> childIdsOfListedRoots = new HashSet<>();
        for (Transport transport : transports) {
            if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                List<String> childIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), false);
                childIdsOfListedRoots.addAll(childIds);
                TransportSearchCriteria criteria = new TransportSearchCriteria(transport.getOrganizationId());
                criteria.setTransportIds(childIds);
                // When a root has no children, no DAO search is made. Children are attached even
                // when they are not in the given list.
                transport.setCtsChildTransports(childIds.isEmpty() ? new ArrayList<>() : transportDao.searchByCriteria(criteria, false));
            }
        }
        // For example, with [R, C1, X] where R is a CTS root with child C1, the list becomes [R,
        // X] and C1 sits under R. The list must be mutable.
        transports.removeIf(transport -> childIdsOfListedRoots.contains(transport.getId()));
    }

    /**
     * Reloads the transport's items and links each to its landscape item, then works out what can
     * be done next.
     */
    public void initTransportItems(Transport transport, String organizationId, boolean completingTransport) {
        // The items are taken from the stored transport rather than from the passed object, which
        // supplies only the id and the landscape.
        Transport stored = transportDao.getByIdAndOrganizationId(transport.getId(), organizationId, false);
        Map<String, LandscapeItem> idToLandscapeItem = new HashMap<>();
        // Landscape items are indexed by id; a transport item whose landscape item id is not on
        // the landscape gets null.
        transport.getLandscape().getLandscapeItems().forEach(landscapeItem -> idToLandscapeItem.put(landscapeItem.getId(), landscapeItem));
        stored.getTransportItems().forEach(transportItem -> transportItem.setLandscapeItem(idToLandscapeItem.get(transportItem.getLandscapeItemId())));
        transport.setTransportItems(stored.getTransportItems());
        // Runs after the reload, so the next-action flags are worked out from the fresh items.
        detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(transport.getLandscape(), transport, completingTransport);
    }

    /**
     * A PI transport is valid when every object of its source side is a tracked object.
     */
    public void checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(Transport transport, String organizationId) {
        // The first landscape item is treated as the source side, so the landscape must have at
        // least one item.
        String sourceLandscapeItemId = transport.getLandscape().getLandscapeItems().get(0).getId();
        // allMatch is true on an empty stream, so a transport with no source-side items counts as
        // valid.
        transport.setValid(transport.getTransportItems().stream()
            .filter(transportItem -> sourceLandscapeItemId.equals(transportItem.getLandscapeItemId()))
            .allMatch(transportItem -> transportItem.getTrackedObjectId() != null));
    }

    /**
     * Adds the transports of the same batch to those of the same group.
     */
    public void initTransportsWithTheSameBatchId(Transport transport) {
        // A null or blank batch id leaves the group list untouched.
        if (StringUtils.isBlank(transport.getBatchId())) {
            return;
        }
        // The group list is copied, so the existing list object is not modified; a null list
        // counts as empty.
        List<Transport> related = new ArrayList<>(Objects.requireNonNullElse(transport.getTransportsWithTheSameGroupId(), List.of()));
        // Loads every transport of the organization without landscapes and filters them in memory,
        // so the cost grows with the organization's transport count.
        transportDao.searchByCriteriaWithoutLandscapes(new TransportSearchCriteria(transport.getOrganizationId()), false).stream()
            .filter(other -> transport.getBatchId().equals(other.getBatchId()) && !other.getId().equals(transport.getId()))
            .filter(other -> related.stream().noneMatch(known -> known.getId().equals(other.getId())))
            .forEach(related::add);
        transport.setTransportsWithTheSameGroupId(related);
    }

    public void initUserDisplayedNames(List<Transport> transports, String organizationId) {
        // If two users share a technical id, the later one in the list wins.
        Map<String, String> technicalIdToName = new HashMap<>();
        for (AuthorizedUser user : userServiceFacade.getUsersAndClients(organizationId, false)) {
            technicalIdToName.put(user.getTechnicalId(), user.getName());
        }
        for (Transport transport : transports) {
            // Ids without a known user fall back to the raw id, so a null creator or importer
            // stays null.
            transport.setCreatedByDisplayedName(technicalIdToName.getOrDefault(transport.getCreatedBy(), transport.getCreatedBy()));
            transport.setImportedByDisplayedName(technicalIdToName.getOrDefault(transport.getImportedBy(), transport.getImportedBy()));
        }
    }

    /**
     * Marks on the landscape items whether all objects are already imported or skipped there, and
     * which item the transport can be imported to next: the first target item not done yet whose
     * previous item is done, unless approval for it is pending or declined. Rollback is offered
     * for the last item imported into, completion once every target item is done.
     */
    public void detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(Landscape landscape, Transport transport, boolean completingTransport) {
        // Collectors.groupingBy rejects null keys, so every transport item needs a landscape item
        // id.
        Map<String, List<TransportItem>> landscapeItemIdToItems = transport.getTransportItems().stream()
            .collect(Collectors.groupingBy(TransportItem::getLandscapeItemId));
        // Every result is reset first, so flags left by an earlier call on the same transport
        // cannot survive.
        transport.setPossibleToImport(false);
        transport.setPossibleToRollback(false);
        transport.setPossibleToCompleteTransport(false);
        transport.setLandscapeItemIdToImportTo(null);
        transport.setLandscapeItemIdToRollback(null);
        transport.setLandscapeItemIdToCompleteTransport(null);
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        // Starts as true so that the first target item can be chosen.
        boolean previousDone = true;
        String lastImportedLandscapeItemId = null;
        // Index 0 is the source item and is skipped; only target items are examined, in landscape
        // order.
        for (int index = 1; index < landscapeItems.size(); index++) {
            LandscapeItem landscapeItem = landscapeItems.get(index);
            List<TransportItem> items = landscapeItemIdToItems.getOrDefault(landscapeItem.getId(), List.of());
            boolean allImported = !items.isEmpty() && items.stream().allMatch(item -> TransportItemStatus.IMPORTED == item.getStatus());
            boolean allSkipped = !items.isEmpty() && items.stream().allMatch(item -> TransportItemStatus.SKIPPED == item.getStatus());
            // allMatch is true for an empty list, so a target item with no transport items counts
            // as done and does not block later items. It is never recorded as the last imported
            // item, though.
            boolean done = items.stream().allMatch(item -> item.getStatus() == TransportItemStatus.IMPORTED || item.getStatus() == TransportItemStatus.SKIPPED);
            landscapeItem.setAllTransportItemsAlreadyImported(allImported);
            landscapeItem.setAllTransportItemsSkipped(allSkipped);
            landscapeItem.setPossibilityToImportTo(false);
            if (done && !items.isEmpty()) {
                lastImportedLandscapeItemId = landscapeItem.getId();
            }
            // The isPossibleToImport check means only the first qualifying item is chosen. With
            // [DEV, QA, PROD], where QA is done and PROD is not, PROD is chosen. If QA is not
            // done, QA is chosen and PROD is passed over because previousDone is false.
            if (!completingTransport && !done && previousDone && !transport.isPossibleToImport() && transport.isActive()
                && approvalAllowsImport(landscape, transport, landscapeItem)) {
                landscapeItem.setPossibilityToImportTo(true);
                transport.setPossibleToImport(true);
                transport.setLandscapeItemIdToImportTo(landscapeItem.getId());
            }
            // After the loop, this holds whether the last target item is done.
            previousDone = done;
        }
        // Rollback is offered only when nothing can be imported and some target item is done, and
        // never when the transport status is IMPORTED.
        if (lastImportedLandscapeItemId != null && !transport.isPossibleToImport()) {
            transport.setPossibleToRollback(TransportStatus.IMPORTED != transport.getStatus());
            transport.setLandscapeItemIdToRollback(transport.isPossibleToRollback() ? lastImportedLandscapeItemId : null);
        }
        // Completion needs the last target item done and the status IN_PROGRESS. With QA imported
        // and PROD skipped, it points at PROD. A landscape with only a source item never
        // qualifies.
        if (previousDone && lastImportedLandscapeItemId != null && TransportStatus.IN_PROGRESS == transport.getStatus()) {
            transport.setPossibleToCompleteTransport(true);
            transport.setLandscapeItemIdToCompleteTransport(lastImportedLandscapeItemId);
        }
    }

    private static boolean approvalAllowsImport(Landscape landscape, Transport transport, LandscapeItem landscapeItem) {
        // On non-binary CPI landscapes each target item is gated by its own approval entry: a
        // missing entry or IN_PROGRESS allows import. Everywhere else the transport status
        // decides.
        if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
            LandscapeItemApprovalData approvalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(landscapeItem.getId());
            return approvalData == null || LandscapeItemStatus.IN_PROGRESS == approvalData.getLandscapeItemStatus();
        }
        return TransportStatus.WAITING_FOR_APPROVAL != transport.getStatus() && TransportStatus.DECLINED != transport.getStatus();
    }
}
