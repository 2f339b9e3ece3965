/*
 * Looks up transports and assembles them with the related data that callers read from the model. A
 * lookup by id or technical id returns one transport with its tickets, its siblings in the same
 * group and its landscape. It also adds CTS child or root links, same-batch transports and the
 * user display names. The list searches can be narrowed by ticket criteria: matching ticket ids
 * are turned into linked transport ids before transports are queried. The "current user" searches
 * then filter by landscape access and by per-status rules on reviewer, creator and executor
 * emails. Each list result goes through initAdditionalInformationForTransports before it is
 * returned.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.dto.request.TransportFilterRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.rest.response.GetTransportsByFilterResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

/**
 * Provides all search capabilities related to {@link com.garravan.irt.common.model.transport.Transport}.
 */

@Slf4j
@Service
@RequiredArgsConstructor
public class TransportSearchService {

    private final LandscapeDao landscapeDao;

    /**
     * Transport persistence used for the single lookups, the criteria and filter searches, the CTS
     * parent/child queries and the transport-to-ticket link queries.
     */
    private final TransportDao transportDao;

    private final TicketDao ticketDao;

    private final TicketModelInitializationService ticketModelInitializationService;

    private final UserServiceFacade userService;

    private final LandscapeSearchService landscapeSearchService;

    private final TicketSearchService ticketSearchService;

    /**
     * Decides whether the transports found may appear in the current-user lists; it is called with
     * only a landscape id.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * Fills derived fields of a transport, such as tickets, items, batch siblings and display
     * names, and the import, rollback and completion data read by
     * extractLandscapeItemIdToPerformImportRollbackOrCompletion.
     */
    private final TransportModelInitializationService transportModelInitializationService;

    public Transport findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
        String idOrTechnicalId, String organizationId, boolean batchMode
    ) {
        // The DAO may match either key within the organization; callers can rely on a non-null
        // return because a miss becomes an ObjectNotFoundException carrying the key exactly as
        // passed.
        Transport transport = transportDao.getTransportByIdOrTechnicalId(idOrTechnicalId, organizationId, batchMode);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Cannot find Transport by %s", idOrTechnicalId));
        }
        return transport;
    }

    /**
     * Convenience overload for the normal view: completingTransport is false, so item
     * initialization runs in its non-completing mode.
     */
    public Transport getTransportByIdWithLinks(String id, String organizationId) {
        log.debug("#getTransportByIdWithLinks: id={}, organizationId={}", id, organizationId);
        return getTransportByIdWithLinks(id, organizationId, false);
    }

    public Transport getTransportByIdWithLinks(String id, String organizationId, boolean completingTransport) {
        log.debug("#getTransportByIdWithLinks: id={}, organizationId={}, completingTransport={}", id, organizationId, completingTransport);
        boolean batchMode = false;
        // Throws ObjectNotFoundException before any enrichment if nothing matches, so no related
        // data is loaded for an unknown id.
        Transport transport = findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(id, organizationId, false);

        // Tickets are loaded first because the last testing template run below reads them, and CTS
        // children reuse this same ticket list further down.
        transportModelInitializationService.initTickets(transport);

        // Skipped when the transport has no tickets, so the template-run initializer is never
        // called with an empty or null list.
        if (CollectionUtils.isNotEmpty(transport.getTickets())) {
            ticketModelInitializationService.initLastTestingTemplateRun(transport.getTickets(), false);
        }

        if (transport.getGroupId() != null) {
            TransportSearchCriteria transportsWithTheSameGroupIdSearchCriteria = new TransportSearchCriteria(organizationId);
            transportsWithTheSameGroupIdSearchCriteria.setGroupId(transport.getGroupId());

            List<Transport> transportsWithTheSameGroupId = transportDao.searchByCriteria(transportsWithTheSameGroupIdSearchCriteria);
            // The group search also returns the transport itself, so it is removed by id, in
            // place, leaving only siblings. Example: group members A, B and C, viewing B, gives
            // [A, C].
            CollectionUtils.filter(transportsWithTheSameGroupId, transportWithTheSameGroupId -> !transport.getId().equals(transportWithTheSameGroupId.getId()));
            transport.setTransportsWithTheSameGroupId(transportsWithTheSameGroupId);
        }

        // The landscape is loaded with its successor and predecessor chain. The next call trims
        // that chain so that only immediate neighbours stay on the model attached to the
        // transport.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(transport.getLandscapeId(), organizationId, false, false);
        landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        transport.setLandscape(landscape);

        TransportType transportType = transport.getTransportType();

        // Get CTS child transports for CTS root transport.
        if (Platform.PRO.equals(landscape.getPlatform()) && TransportType.CTS_ROOT.equals(transportType)) {
            // Only a PRO root of type CTS_ROOT reaches here; its items live on its children, so
            // the root itself gets no initTransportItems call in this branch.
            List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), false);
            // When the root has no children, ctsChildTransports is left untouched and nothing else
            // is loaded for it.
            if (CollectionUtils.isNotEmpty(ctsChildTransportIds)) {
                TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
                transportSearchCriteria.setTransportIds(ctsChildTransportIds);
                transport.setCtsChildTransports(transportDao.searchByCriteria(transportSearchCriteria, false));

                // Get transport items for each child.
                for (Transport ctsTransportRequestItem : transport.getCtsChildTransports()) {
                    // Every child is given the root's own ticket list object, not a copy, before
                    // its items are initialized with the caller's completingTransport flag.
                    ctsTransportRequestItem.setTickets(transport.getTickets());
                    transportModelInitializationService.initTransportItems(ctsTransportRequestItem, organizationId, completingTransport);
                }
            }
        } else {
            // Every transport that is not a PRO CTS root has its items initialized directly on
            // itself.
            transportModelInitializationService.initTransportItems(transport, organizationId, completingTransport);

            // The tracked-object check runs only on PRO, and only for CTS_CHILD transports or for
            // FILE transports on landscapes without integrated transport management. Example: a
            // PRO FILE transport on a landscape with integrated management skips it.
            if (
                Platform.PRO.equals(landscape.getPlatform())
                    && (
                    (TransportType.CTS_CHILD.equals(transportType))
                        || (TransportType.FILE.equals(transportType) && !landscape.isUseIntegratedTransportManagement())
                )
            ) {
                transportModelInitializationService.checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(transport, organizationId);

                if (TransportType.CTS_CHILD.equals(transportType)) {
                    // Only CTS children get a root link; the root was looked up by this child's
                    // id.
                    transport.setRootTransport(transportDao.selectCtsRootTransportByChildId(transport.getId(), false));
                }
            }
        }

        // Runs after every branch above, so batch siblings and display names are set whatever the
        // platform or type.
        transportModelInitializationService.initTransportsWithTheSameBatchId(transport);
        transportModelInitializationService.initUserDisplayedNames(List.of(transport), organizationId);
        return transport;
    }

    /**
     * Builds the filter from the request and checks the sort column names before any query runs.
     * User technical ids are mapped to names for the parameter wrapping. Collectors.toMap throws
     * IllegalStateException if two users share a technical id. The transport list and the total
     * count come from two separate queries on the same filter.
     */
    public GetTransportsByFilterResponse retrieveTransportsByFilter(TransportFilterRequest transportFilterRequest, String organizationId, boolean batchMode) {
        log.debug("#retrieveTransportsByFilter: transportFilterRequest={}, organizationId={}, batchMode={}", transportFilterRequest, organizationId, batchMode);
        TransportFilter transportFilter = TransportFilterRequest.toTransportFilter(transportFilterRequest, organizationId);

        transportFilter.validateSortEntitiesColumnNames();

        Map<String, String> userTechnicalIdToUserName = userService.getUsersAndClients(organizationId, batchMode).stream()
            .collect(Collectors.toMap(AuthorizedUser::getTechnicalId, AuthorizedUser::getName));

        transportFilter.wrapTransportParams(userTechnicalIdToUserName);

        List<Transport> transports = transportDao.selectTransportsByFilter(transportFilter, batchMode);
        Integer countOfFilteredTransports = transportDao.selectCountOfFilteredTransports(transportFilter, batchMode);

        transportModelInitializationService.initUserDisplayedNames(transports, organizationId);

        return new GetTransportsByFilterResponse(countOfFilteredTransports, transports);
    }

    public List<Transport> searchByCriteria(String organizationId) {
        // Searches every transport of the organization: plain criteria for that organization and
        // no ticket filter.
        return searchByCriteria(new TransportSearchCriteria(organizationId), null);
    }

    /**
     * With ticket criteria, the matching transport ids replace any ids already in the criteria.
     * toBuilder builds a new criteria object, so the caller's object is not changed. Without
     * ticket criteria, the given criteria go to the DAO as they are.
     */
    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, TicketSearchCriteria ticketSearchCriteria) {
        log.debug("#getTransports: transportSearchCriteria={}, ticketSearchCriteria={}", transportSearchCriteria, ticketSearchCriteria);
        boolean batchMode = false;

        if (ticketSearchCriteria != null) {
            List<String> transportIds = resolveTransportIdsFilterByTicketSearchCriteria(ticketSearchCriteria, false);

            // No transport is linked to a matching ticket, so an empty mutable list is returned
            // and the transport query is never run.
            if (transportIds.isEmpty()) {
                return new ArrayList<>();
            }

            transportSearchCriteria = transportSearchCriteria.toBuilder().transportIds(transportIds).build();
        }

        List<Transport> customTransports = transportDao.searchByCriteria(transportSearchCriteria, false);

        initAdditionalInformationForTransports(customTransports, transportSearchCriteria.getOrganizationId());

        return customTransports;
    }

    /**
     * Keeps transports in WAITING_FOR_APPROVAL, optionally narrowed by ticket criteria. Those on
     * landscapes the user cannot work with are then removed. The rest are kept when the current
     * email is a reviewer for the next approval step.
     */
    public List<Transport> getTransportsThatRequireApprovalFromCurrentUser(TicketSearchCriteria ticketSearchCriteria, String currentUserEmail, String organizationId) {
        log.debug("#getTransportsThatRequireApprovalFromCurrentUser: ticketSearchCriteria={}, currentUserEmail={}, organizationId={}", ticketSearchCriteria, currentUserEmail, organizationId);
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = TransportSearchCriteria.builder(organizationId)
            .transportStatuses(Collections.singleton(TransportStatus.WAITING_FOR_APPROVAL))
            .build();

        if (ticketSearchCriteria != null) {
            List<String> transportIds = resolveTransportIdsFilterByTicketSearchCriteria(ticketSearchCriteria, false);

            if (transportIds.isEmpty()) {
                return new ArrayList<>();
            }

            // Mutates only the criteria built just above, so the status restriction and the
            // ticket-derived id restriction apply together.
            transportSearchCriteria.setTransportIds(transportIds);
        }

        List<Transport> transportsWithStatusWaitingForApproval = transportDao.searchByCriteria(transportSearchCriteria, false);

        // The access check runs before the reviewer check, so reviewers without access to a
        // transport's landscape never see that transport.
        transportsWithStatusWaitingForApproval = filterTransportsThatCanBeManagedByCurrentUser(transportsWithStatusWaitingForApproval);

        List<Transport> transportsThatRequireApprovalFromCurrentUser = filterTransportsThatRequireApprovalByCurrentUser(transportsWithStatusWaitingForApproval, currentUserEmail);

        initAdditionalInformationForTransports(transportsThatRequireApprovalFromCurrentUser, organizationId);

        return transportsThatRequireApprovalFromCurrentUser;
    }

    /**
     * Loads active transports in four statuses and keeps them by a rule per status. CREATED ones
     * are kept when the user created them, WAITING_FOR_APPROVAL ones when the user is the next
     * reviewer. IN_PROGRESS and IMPORTED ones are kept when an import, rollback or completion is
     * open to the user. The result lists created, then approval, then import candidates.
     */
    public List<Transport> getTransportsThatHaveNextActionAvailableForCurrentUser(TicketSearchCriteria ticketSearchCriteria, String currentUserEmail, String organizationId) {
        log.debug("#getTransportsThatHaveNextActionAvailableForCurrentUser: ticketSearchCriteria={}, String currentUserEmail={}, organizationId={}", ticketSearchCriteria, currentUserEmail, organizationId);
        boolean batchMode = false;
        TransportSearchCriteria transportSearchCriteria = TransportSearchCriteria.builder(organizationId)
            .transportStatuses(SetUtils.hashSet(TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS, TransportStatus.IMPORTED, TransportStatus.CREATED))
            .active(true)
            .build();

        if (ticketSearchCriteria != null) {
            List<String> transportIds = resolveTransportIdsFilterByTicketSearchCriteria(ticketSearchCriteria, false);

            if (transportIds.isEmpty()) {
                return new ArrayList<>();
            }

            transportSearchCriteria.setTransportIds(transportIds);
        }

        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, false);

        transports = filterTransportsThatCanBeManagedByCurrentUser(transports);

        // Groups the transports by status; getOrDefault below supplies an empty list for any
        // status that has no transport.
        Map<TransportStatus, List<Transport>> transportStatusToTransportsMap =
            Utils.buildMultiValueMapFromListRemovingDuplicates(transports, Transport::getStatus, Transport::getSelf);

        List<Transport> transportsThatCreatedByCurrentUser = filterTransportsThatCreatedByCurrentUser(transportStatusToTransportsMap.getOrDefault(TransportStatus.CREATED, new ArrayList<>()), currentUserEmail);

        List<Transport> transportsThatRequireApprovalFromCurrentUser = filterTransportsThatRequireApprovalByCurrentUser(transportStatusToTransportsMap.getOrDefault(TransportStatus.WAITING_FOR_APPROVAL, new ArrayList<>()), currentUserEmail);

        List<Transport> transportsThatAreInProgressOrImported = new ArrayList<>();
        transportsThatAreInProgressOrImported.addAll(transportStatusToTransportsMap.getOrDefault(TransportStatus.IN_PROGRESS, new ArrayList<>()));
        transportsThatAreInProgressOrImported.addAll(transportStatusToTransportsMap.getOrDefault(TransportStatus.IMPORTED, new ArrayList<>()));

        // Both IN_PROGRESS and IMPORTED transports go through the same import, rollback or
        // completion check.
        List<Transport> transportsThatCanBeImportedByCurrentUser = filterTransportsThatCanBeImportedOrRolledBackOrCompletedByCurrentUser(transportsThatAreInProgressOrImported, currentUserEmail);

        List<Transport> filteredTransports = new ArrayList<>(transportsThatCreatedByCurrentUser);
        filteredTransports.addAll(transportsThatRequireApprovalFromCurrentUser);
        filteredTransports.addAll(transportsThatCanBeImportedByCurrentUser);

        initAdditionalInformationForTransports(filteredTransports, organizationId);

        return filteredTransports;
    }

    /**
     * An exact, case-sensitive String.equals on createdBy, which must be non-null or this throws a
     * NullPointerException.
     */
    private List<Transport> filterTransportsThatCreatedByCurrentUser(List<Transport> transports, String currentUserEmail) {
        return transports.stream()
            .filter(transport -> transport.getCreatedBy().equals(currentUserEmail))
            .collect(Collectors.toList());
    }

    /**
     * Filters by landscape id alone; no user is passed, so the validator works out the current
     * user itself.
     */
    private List<Transport> filterTransportsThatCanBeManagedByCurrentUser(List<Transport> transports) {
        return transports.stream()
            .filter(transport -> landscapeAccessValidator.checkIfUserCanWorkWithLandscape(transport.getLandscapeId()))
            .collect(Collectors.toList());
    }

    /**
     * Each transport must carry its landscape, because the reviewer source depends on it. A
     * non-binary CPI landscape uses the first item after index 0 that is still
     * WAITING_FOR_APPROVAL. A binary CPI landscape uses its first target item, and every other
     * landscape uses its own transport reviewer list.
     */
    private List<Transport> filterTransportsThatRequireApprovalByCurrentUser(List<Transport> transportsWithStatusWaitingForApproval, String currentUserEmail) {
        List<Transport> transportsThatRequireApprovalFromCurrentUser = new ArrayList<>();
        for (Transport transport : transportsWithStatusWaitingForApproval) {
            Landscape landscape = transport.getLandscape();

            boolean requireApprovalFromCurrentUser;

            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();

                LandscapeItem nextLandscapeItem = null;

                // Starts at index 1, so the first landscape item is never an approval step.
                // Example: with items [DEV, QA, PROD], QA approved and PROD waiting, the PROD
                // reviewers decide.
                for (int i = 1; i < landscapeItems.size(); i++) {
                    LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                    LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(currentLandscapeItem.getId());
                    if (landscapeItemApprovalData != null && LandscapeItemStatus.WAITING_FOR_APPROVAL.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                        nextLandscapeItem = currentLandscapeItem;
                        break;
                    }
                }

                // If no item is still waiting for approval, the transport is excluded whatever the
                // reviewer lists hold.
                requireApprovalFromCurrentUser =
                    nextLandscapeItem != null &&
                        nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail);
            } else if (Platform.CPI.equals(landscape.getPlatform()) && landscape.isBinary()) {
                // Requires at least one target item; an empty list would throw
                // IndexOutOfBoundsException here.
                LandscapeItem nextLandscapeItem = landscape.getTargetLandscapeItems().get(0);

                requireApprovalFromCurrentUser =
                    nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail);
            } else {
                requireApprovalFromCurrentUser = landscape.getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail);
            }

            if (requireApprovalFromCurrentUser) {
                transportsThatRequireApprovalFromCurrentUser.add(transport);
            }
        }
        return transportsThatRequireApprovalFromCurrentUser;
    }

    /**
     * For each transport, the import, rollback and completion fields are filled first, and the
     * transport is dropped when none of these actions has a target item. On landscapes with
     * restricted execution, only listed executors keep it. Otherwise it is kept, because the
     * landscape access check already ran.
     */
    private List<Transport> filterTransportsThatCanBeImportedOrRolledBackOrCompletedByCurrentUser(
        List<Transport> transportsWithStatusInProgress, String currentUserEmail
    ) {
        List<Transport> filteredTransports = new ArrayList<>();
        for (Transport transport : transportsWithStatusInProgress) {
            Landscape landscape = transport.getLandscape();

            //initialize model fields that hold information about possibility of import, rollback and transport completion
            transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, false);

            String landscapeItemIdToPerformImportRollbackOrCompletion = extractLandscapeItemIdToPerformImportRollbackOrCompletion(transport);

            if (landscapeItemIdToPerformImportRollbackOrCompletion == null) {
                continue;
            }

            // Restricted execution checks the landscape-level executor list only; the selected
            // landscape item id is used just to decide whether any action exists.
            if (landscape.getDeserializedAdditionalData().isRestrictExecution()) {
                if (landscape.getDeserializedAdditionalData().getTransportExecutorEmails().contains(currentUserEmail)) {
                    filteredTransports.add(transport);
                }
            } else {
                filteredTransports.add(transport);
            }

        }

        return filteredTransports;
    }

    /**
     * Works on a copy made with toBuilder so the caller's init flags stay unchanged; all four
     * flags are switched off because only ticket ids are needed.
     */
    private List<String> resolveTransportIdsFilterByTicketSearchCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        ticketSearchCriteria = ticketSearchCriteria.toBuilder().build();
        ticketSearchCriteria.setInitActiveTransportsInfo(false);
        ticketSearchCriteria.setInitReleases(false);
        ticketSearchCriteria.setInitTags(false);
        ticketSearchCriteria.setInitLastTestingTemplateRun(false);

        List<String> ticketIds = ticketDao.searchIdsByCriteria(ticketSearchCriteria, batchMode);

        // Returns an empty mutable list early so the link query never runs with an empty id list.
        if (ticketIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Transports linked to several matching tickets appear once. Example: tickets T1 and T2
        // both linked to X give [X]. The result comes from toList, so it is unmodifiable.
        return transportDao.selectTransportToTicketLinksByTicketIds(ticketIds).stream()
            .map(TransportToTicketLink::getTransportId)
            .distinct()
            .toList();
    }

    /**
     * The order gives import priority over rollback and rollback over completion, and each action
     * needs both its flag and a non-null item id. Example: import possible but with a null id, and
     * rollback possible with id R, gives R. It returns null when no action applies.
     */
    private String extractLandscapeItemIdToPerformImportRollbackOrCompletion(Transport transport) {
        String landscapeItemIdToPerformImportRollbackOrCompletion = null;
        if (transport.isPossibleToImport() && transport.getLandscapeItemIdToImportTo() != null) {
            landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToImportTo();
        } else if (transport.isPossibleToRollback() && transport.getLandscapeItemIdToRollback() != null) {
            landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToRollback();
        } else if (transport.isPossibleToCompleteTransport() && transport.getLandscapeItemIdToCompleteTransport() != null) {
            landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToCompleteTransport();
        }
        return landscapeItemIdToPerformImportRollbackOrCompletion;
    }

    /**
     * Shared by every list search: tickets are loaded first, then the CTS root step receives the
     * same list, then user display names are filled.
     */
    private void initAdditionalInformationForTransports(List<Transport> transports, String organizationId) {
        transportModelInitializationService.initTickets(transports, organizationId);
        transportModelInitializationService.filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(transports);
        transportModelInitializationService.initUserDisplayedNames(transports, organizationId);
    }
}
