/*
 * Fills derived fields on batches of Ticket objects: target landscape, last test run status,
 * release, tags, linked transports and import readiness. Each batch method collects ids from all
 * tickets, runs one lookup through a DAO or search service, builds an id-keyed map and writes the
 * matches back onto each ticket. The per-ticket transport info reads ticket.getTransports(), so
 * transports must be loaded first; initActiveTransportsInfo(List, String) keeps that order.
 * Transport checks also consult the Hazelcast distributed set "processingTransportIds", which is
 * shared across the cluster.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketModelInitializationService {

    private final TransportDao transportDao;

    private final TestingTemplateRunDao testingTemplateRunDao;

    private final ReleaseDao releaseDao;

    private final TicketDao ticketDao;

    private final TagDao tagDao;

    private final LandscapeSearchService landscapeSearchService;

    private final TransportModelInitializationService transportModelInitializationService;

    private final HazelcastInstance hazelcastInstance;

    public void initTargetLandscape(List<Ticket> tickets, String organizationId, boolean batchMode) {
        // Looks up only the distinct target landscape ids, with agent properties loaded. Tickets
        // whose id is null keep their current landscape. An id with no match sets the landscape to
        // null.
        Map<String, Landscape> idToLandscapeMap = Utils.buildIdToObjectMap(landscapeSearchService.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .landscapeIds(tickets.stream().map(Ticket::getTargetLandscapeId).distinct().toList())
                .initAgentProperties(true)
                .build(),
            batchMode
        ), Landscape::getId);
        tickets.stream().filter(ticket -> Objects.nonNull(ticket.getTargetLandscapeId())).forEach(
            ticket -> ticket.setTargetLandscape(idToLandscapeMap.getOrDefault(ticket.getTargetLandscapeId(), null))
        );
    }

    /**
     * Loading must come before the per-ticket pass, because that pass builds its info from the
     * transports just set on each ticket.
     */
    public void initActiveTransportsInfo(List<Ticket> tickets, String organizationId) {
        initActiveTransports(tickets, organizationId);
        tickets.stream().forEach(this::initActiveTransportsInfo);
    }

    public void initLastTestingTemplateRun(List<Ticket> tickets, boolean batchMode) {
        // Maps each testing template id to the status of its last run.
        Map<String, TestRunStatus> testingTemplateIdToLastResultStatusMap = Utils.buildMapFromList(
            testingTemplateRunDao.selectLastResultsByTestingTemplateIds(Utils.getValuesList(tickets, Ticket::getTestingTemplateId), batchMode),
            MutablePair::getLeft,
            MutablePair::getRight
        );
        // Every ticket is overwritten here, including those with no template id. A ticket with no
        // matching run gets a null status.
        tickets.stream().forEach(
            ticket -> {
                TestRunStatus resultStatus = MapUtils.getObject(testingTemplateIdToLastResultStatusMap, ticket.getTestingTemplateId(), null);
                ticket.setLastRunStatus(resultStatus);
            }
        );
    }

    public void initReleases(List<Ticket> tickets, String organizationId, boolean batchMode) {
        // The Set removes duplicate release ids, so each release is fetched once even when many
        // tickets share it.
        Set<String> releaseIds = Utils.getValuesSet(tickets, Ticket::getReleaseId);
        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setIds(new ArrayList<>(releaseIds));
        Map<String, Release> idToReleaseMap = Utils.buildIdToObjectMap(releaseDao.searchByCriteria(releaseSearchCriteria, batchMode), Release::getId);
        tickets.stream().filter(ticket -> Objects.nonNull(ticket.getReleaseId())).forEach(
            ticket -> ticket.setRelease(idToReleaseMap.getOrDefault(ticket.getReleaseId(), null))
        );
    }

    /**
     * Returns every tag id linked to the tickets, including technical tags, which are not added to
     * the tickets themselves.
     */
    public Set<String> initTags(List<Ticket> tickets, String organizationId, boolean batchMode) {
        Map<String, Ticket> ticketMap = Utils.buildIdToObjectMap(tickets, Ticket::getId);
        List<PairOfStrings> ticketIdToTagIdLinks = ticketDao.selectTicketIdToTagIdLinks(new ArrayList<>(ticketMap.keySet()), batchMode);
        Map<String, List<String>> ticketIdToTagIds = Utils.buildMultiValueMapFromList(ticketIdToTagIdLinks, MutablePair::getLeft, MutablePair::getRight);
        Set<String> tagIds = Utils.getValuesSet(ticketIdToTagIdLinks, MutablePair::getRight);
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(new ArrayList<>(tagIds));
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        tickets.forEach(ticket -> assignTagsToTicket(ticket, ticketIdToTagIds, tags));
        return tagIds;
    }

    /**
     * Works on a copy of the transport list, so filtering out inactive transports leaves
     * ticket.getTransports() unchanged. Target systems and the transport-to-landscape-item map are
     * reset on each call, so repeated calls do not pile up entries.
     */
    public void initActiveTransportsInfo(Ticket ticket) {
        log.debug("#initActiveTransportsInfo(Ticket ticket): {}", ticket);
        List<Transport> activeTransports = ticket.getTransports() != null ? new ArrayList<>(ticket.getTransports()) : new ArrayList<>();
        CollectionUtils.filter(activeTransports, transport -> transport.isActive());

        // Starts true only if at least one transport is active; each transport processed below can
        // only turn it false. Example: with two active transports, the first importable and the
        // second not, the result is false. With none active, the result is false and the loop does
        // nothing.
        ticket.setReadyForImport(CollectionUtils.isNotEmpty(activeTransports));
        ticket.setTargetSystemsToApplyImport(new HashSet<>());
        ticket.setTransportIdToLandscapeItemIdMap(new HashMap<>());

        for (Transport transport : activeTransports) {
            // A transport with CTS children is judged through each child, and only the children's
            // ids go into the map; the root transport itself gets no entry.
            if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                for (Transport ctsChildTransport : transport.getCtsChildTransports()) {
                    initActiveTransportsInfoForOneTransport(ticket, ctsChildTransport);
                }
            } else {
                initActiveTransportsInfoForOneTransport(ticket, transport);
            }
        }
    }

    public void initActiveTransports(List<Ticket> tickets, String organizationId) {
        initTransports(tickets, true, organizationId);
    }

    /**
     * Ticket-to-transport links are fetched first; their transport ids drive the search, which is
     * limited to active transports when requested.
     */
    public void initTransports(List<Ticket> tickets, boolean keepOnlyActiveTransports, String organizationId) {
        log.debug("#initTransports: tickets count = {}, organizationId={}", CollectionUtils.size(tickets), organizationId);
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTicketIds(Utils.getValuesList(tickets, Ticket::getId));

        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(new ArrayList<>(Utils.getValuesSet(transportToTicketLinks, TransportToTicketLink::getTransportId)));
        if (keepOnlyActiveTransports) {
            transportSearchCriteria.setActive(true);
        }
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria);

        // Runs before the map is built, so the map holds the list as this call leaves it.
        transportModelInitializationService.filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(transports);
        Map<String, Transport> idToActiveTransportMap = Utils.buildMapFromList(transports, Transport::getId, Transport::getSelf);
        // Groups the links per ticket; duplicate links to the same transport collapse into one set
        // entry.
        Map<String, Set<String>> ticketIdToTransportIds = transportToTicketLinks
                .stream()
                .collect(
                        Collectors.groupingBy(
                                TransportToTicketLink::getTicketId,
                                Collectors.mapping(
                                        TransportToTicketLink::getTransportId,
                                        Collectors.toSet()
                                )
                        )
                );

        // Every ticket gets a fresh list, which stays empty when it has no links. Linked ids
        // missing from the search result, such as inactive ones, are skipped. Order follows
        // HashSet iteration.
        for (Ticket ticket : tickets) {
            ticket.setTransports(new ArrayList<>());
            Set<String> transportIds = ticketIdToTransportIds.getOrDefault(ticket.getId(), new HashSet<>());
            transportIds.forEach(
                    transportId -> {
                        if (idToActiveTransportMap.containsKey(transportId)) {
                            ticket.getTransports().add(idToActiveTransportMap.get(transportId));
                        }
                    }
            );
        }
    }

    /**
     * Finds the landscape item this transport should be imported into next. The result is recorded
     * on the ticket as a target system and a map entry, and it also updates the ticket's
     * readiness.
     */
    private void initActiveTransportsInfoForOneTransport(Ticket ticket, Transport transport) {
        boolean transportIsAlreadyToImport = false;
        String targetSystemToApplyImport = null;
        String targetLandscapeItemId = null;

        Landscape landscape = transport.getLandscape();

        // A transport listed in the shared set, or one with no transport items, skips the search.
        // It then leaves the flag false, which makes the ticket not ready, and records a null
        // target.
        ISet<Object> processingTransportIds = hazelcastInstance.getSet("processingTransportIds");
        if (!processingTransportIds.contains(transport.getId()) && CollectionUtils.isNotEmpty(transport.getTransportItems())) {

            // Runs before the loop, which reads the per-item import flags on this landscape. The
            // ticket's landscape items are taken from the first transport that reaches here while
            // the ticket's list is still empty.
            transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, false);
            if (CollectionUtils.isEmpty(ticket.getLandscapeItems())) {
                ticket.setLandscapeItems(landscape.getLandscapeItems());
            }

            Map<String, List<TransportItem>> landscapeItemIdToTransportItemMap = Utils.buildIdToObjectsMapFromList(transport.getTransportItems(), TransportItem::getLandscapeItemId);
            // Starts at index 1, so the landscape's first item is never chosen. Example: with
            // items [A, B, C], where B is not importable, not fully imported or skipped, and has
            // item statuses [NOT_IMPORTED_YET, IMPORTED], B is passed over. If C is importable, C
            // becomes the target and the flag is true.
            for (int ind = 1; ind < landscape.getLandscapeItems().size(); ind++) {
                LandscapeItem landscapeItem = landscape.getLandscapeItems().get(ind);
                transportIsAlreadyToImport = landscapeItem.isPossibilityToImportTo();
                if (transportIsAlreadyToImport) {
                    targetSystemToApplyImport = landscapeItem.getSystemDescription();
                    targetLandscapeItemId = landscapeItem.getId();
                    break;
                } else if (!landscapeItem.isAllTransportItemsAlreadyImported() && !landscapeItem.isAllTransportItemsSkipped()) {
                    // A landscape item with no transport items counts as all not imported, because
                    // the loop below never runs and the flag stays true.
                    boolean allTransportItemsAreNotImportedYet = true;
                    for (TransportItem transportItem : landscapeItemIdToTransportItemMap.getOrDefault(landscapeItem.getId(), Collections.emptyList())) {
                        allTransportItemsAreNotImportedYet = TransportItemStatus.NOT_IMPORTED_YET.equals(transportItem.getStatus());
                        if (!allTransportItemsAreNotImportedYet) {
                            break;
                        }
                    }
                    // Choosing a target here does not make the ticket ready, because
                    // transportIsAlreadyToImport is false on this path.
                    if (allTransportItemsAreNotImportedYet) {
                        targetSystemToApplyImport = landscapeItem.getSystemDescription();
                        targetLandscapeItemId = landscapeItem.getId();
                        break;
                    }
                }
            }
        }
        ticket.setReadyForImport(ticket.isReadyForImport() && transportIsAlreadyToImport);
        if (StringUtils.isNotBlank(targetSystemToApplyImport)) {
            ticket.getTargetSystemsToApplyImport().add(targetSystemToApplyImport);
        }
        // An entry is put even when no target was found, leaving the transport id mapped to null.
        ticket.getTransportIdToLandscapeItemIdMap().put(transport.getId(), targetLandscapeItemId);
    }

    /**
     * Keeps every linked tag id in tagIds, but adds to the ticket only the Tag objects that are
     * not technical. The tag map is rebuilt for each ticket.
     */
    private void assignTagsToTicket(Ticket ticket, Map<String, List<String>> ticketIdToTagIds, List<Tag> tags) {
        ticket.setTagIds(ticketIdToTagIds.getOrDefault(ticket.getId(), Collections.emptyList()));

        Map<String, Tag> tagMap = Utils.buildIdToObjectMap(tags, Tag::getId);
        for (String tagId : ticket.getTagIds()) {
            Tag tag = tagMap.get(tagId);
            if (!tag.isTechnical()) {
                ticket.addTag(tag);
            }
        }
    }
}
