/*
 * Sends HTML email notifications about transport approval for a group of transports that share a
 * group id. sendEmailNotificationIfNeeds decides from the group's statuses whether to mail the
 * reviewers or the ticket assignees, ticket creators and group creator.
 * sendEmailNotificationOnAssignedReviewerChange tells a single transport's other reviewers that
 * someone started the review. Both paths return early unless the landscape's email config enables
 * approval actions. Both build a map of users keyed by email to get display names and notification
 * addresses, and both pick the target landscape item through getLandscapeItemThatHasBeenReviewed,
 * which can throw. Each finished subject, address and body goes to the inherited sendEmail.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportEmailNotificationType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class TransportApprovalEmailNotificationService extends AbstractEmailNotificationService {

    /**
     * The single placeholder receives the comma-joined technical ticket ids of every ticket linked
     * to the waiting transports.
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_SUBJECT = "Please approve transports for %s";

    /**
     * The first placeholder is the assigned reviewer's display name, or the raw email when no user
     * matches. The second is the transport's technical id.
     */
    private static final String ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_SUBJECT = "%s started review of %s";

    /**
     * The placeholder receives only the ticket ids gathered for the one receiver, so different
     * receivers in the same group can get different subjects.
     */
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT = "Request of transports approval for %s was processed";

    /**
     * The seven placeholders are, in order: reviewer name, transport ids, ticket ids, landscape
     * name, target system description, transport links joined by "<br>", and the ticket blocks
     * with the closing signature appended. The argument list in
     * buildBodyForReviewerEmailNotification must stay in this order.
     */
    private static final String REVIEWER_EMAIL_NOTIFICATION_TEMPLATE = "Hello %s" +
        "<br><br>" +
        "A user has requested review of %s for %s." +
        "<br>Landscape name: %s" +
        "<br>To target system: %s" +
        "<br>Please approve: " +
        "<br>%s" +
        "<br><br>" +
        "Tickets:" +
        "<br>%s";

    /**
     * The last placeholder holds the closing signature, passed as its own argument. The ticket
     * blocks here are not suffixed with it, unlike the other two bodies.
     */
    private static final String ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_TEMPLATE = "Hello %s" +
        "<br><br>" +
        "%s started review of %s." +
        "<br>Landscape name: %s" +
        "<br>Target system: %s" +
        "<br><br>" +
        "Tickets:" +
        "<br>%s" +
        "%s";

    /**
     * The ticket blocks each end with "<br><br>", which is what puts "Transports:" on its own
     * paragraph. The signature is appended to the transports block that fills the last
     * placeholder.
     */
    private static final String ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE = "Hello %s" +
        "<br><br>" +
        "Request of transports approval was processed." +
        "<br>Landscape name: %s" +
        "<br>To target system: %s" +
        "<br><br>" +
        "Tickets:" +
        "<br>%s" +
        "Transports:" +
        "<br>%s";

    /**
     * The slots are filled with the transport link, a coloured status span from
     * getTransportStatus, the reviewer and the escaped comment. A transport with no approval data
     * leaves the reviewer null, and String.format prints that as "null".
     */
    private static final String EMAIL_NOTIFICATION_TRANSPORT_INFO_TEMPLATE = "Transport %s was %s" +
        "<br>Reviewer: %s" +
        "<br>Comment: %s" +
        "<br><br>";

    /**
     * The slots are filled with the internal ticket link, the HTML-escaped title, the external
     * link (or an empty string) and the escaped description (or an empty string when blank).
     */
    private static final String EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE = "Ticket %s" +
        "<br>Ticket title: %s" +
        "<br>External ID: %s" +
        "<br>Ticket description: %s" +
        "<br><br>";

    private final TransportDao transportDao;
    private final UserServiceFacade userServiceFacade;
    private final PropertyServiceFacade propertyServiceFacade;
    private final TicketSearchService ticketSearchService;
    /**
     * Link builders place this value directly in front of "#/devops/...", so any separator it
     * needs must already be part of the configured value.
     */
    private final String contextUrl;  //base url for ticket and transport links in emails

    /**
     * Spring calls this constructor and reads contextUrl from the report.url property. The email
     * sender factory and mail properties service go to the parent class.
     */
    public TransportApprovalEmailNotificationService(TransportDao transportDao,
                                                     UserServiceFacade userServiceFacade,
                                                     MailPropertiesService mailPropertiesService,
                                                     PropertyServiceFacade propertyServiceFacade,
                                                     @Value("${report.url}") String contextUrl,
                                                     EmailSenderFactory emailSenderFactory,
                                                     TicketSearchService ticketSearchService) {
        super(emailSenderFactory, mailPropertiesService);
        this.transportDao = transportDao;
        this.userServiceFacade = userServiceFacade;
        this.propertyServiceFacade = propertyServiceFacade;
        this.contextUrl = contextUrl;
        this.ticketSearchService = ticketSearchService;
    }

    /**
     * This is the entry point after a transport changes status. Example: the triggering transport
     * is WAITING_FOR_APPROVAL and the rest of its group is WAITING_FOR_APPROVAL or IN_PROGRESS.
     * The type is then NOTIFICATION_TO_REVIEWERS, and every waiting transport in the group is
     * reported to the reviewers in one email per reviewer.
     */
    void sendEmailNotificationIfNeeds(Transport transport) {
        log.debug("#sendEmailNotificationIfNeeds: transport={}", transport.getTechnicalTransportId());
        // The flag is only passed on to transportDao and ticketSearchService. The sending methods
        // get true here, while the status check inside determineTransportEmailNotificationType
        // queries with false.
        boolean batchMode = true;
        TransportEmailNotificationType emailNotificationType = determineTransportEmailNotificationType(transport);
        switch (emailNotificationType) {
            case NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE:
                sendEmailNotificationToCreatorAndAssignee(transport.getGroupId(), transport.getOrganizationId(), batchMode);
                break;
            case NOTIFICATION_TO_REVIEWERS:
                sendEmailNotificationToReviewers(transport.getGroupId(), transport.getOrganizationId(), batchMode);
                break;
            case WITHOUT_NOTIFICATION:
                log.debug("Email notification for transport with groupId = {} and id = {} is skipped", transport.getGroupId(), transport.getId());
                break;
            // determineTransportEmailNotificationType only returns the three values handled above,
            // so this branch does nothing.
            default:
        }
    }

    /**
     * Unlike the group path, this looks only at the given transport and its own tickets. It mails
     * every reviewer except the assigned one.
     */
    void sendEmailNotificationOnAssignedReviewerChange(Transport transport) {
        log.debug("#sendEmailNotificationOnAssignedReviewerChange: transport={}", transport.getTechnicalTransportId());
        boolean batchMode = false;
        // This is the same config gate as in determineTransportEmailNotificationType. When it is
        // disabled, no lookups happen at all.
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForApprovalActions()) {
            return;
        }

        List<Ticket> tickets = ticketSearchService.getTicketsByTransports(List.of(transport), transport.getOrganizationId(), batchMode);
        // Every lookup below, both names and notification addresses, uses this email-keyed map.
        // Reviewer entries that are not registered users still receive mail at the raw entry.
        Map<String, User> userEmailToUserMap = Utils.buildIdToObjectMap(
            userServiceFacade.getAllWithStubbedPasswordAndRoles(transport.getOrganizationId()),
            User::getEmail
        );

        Set<String> reviewers = getReviewersFromTransport(transport);
        // getReviewersFromTransport returns a fresh HashSet, so this removal keeps the assigned
        // reviewer from notifying themselves without changing the landscape's stored reviewer
        // list.
        reviewers.remove(transport.getAssignedReviewer());

        for (String reviewer : reviewers) {
            // The literal "superUser" entry is never mailed, even when it appears in the
            // configured reviewer list.
            if ("superUser".equals(reviewer)) {
                continue;
            }

            User mappedUser = userEmailToUserMap.get(reviewer);
            // The address is the user's notification email when the user exists and it is not
            // blank, otherwise the reviewer string itself. Example: a reviewer found with a blank
            // notification email falls back to the reviewer string.
            String targetEmailOfReviewer = Optional.ofNullable(mappedUser)
                .map(User::getEmailForNotification)
                .filter(StringUtils::isNotBlank)
                .orElse(reviewer);
            // The target landscape item is resolved again for each reviewer. On CPI non-binary
            // landscapes that lookup can throw ApplicationException, which stops the loop before
            // the remaining reviewers are mailed.
            sendEmail(
                ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_SUBJECT.formatted(getUserName(transport.getAssignedReviewer(), userEmailToUserMap), transport.getTechnicalTransportId()),
                targetEmailOfReviewer,
                buildBodyForAssignedReviewerEmailNotification(
                    transport,
                    tickets,
                    reviewer,
                    transport.getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transport),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * Falls back to the given email when no user is registered under it, so unknown reviewers
     * appear in greetings by address.
     */
    private String getUserName(String email, Map<String, User> userEmailToUserMap) {
        return userEmailToUserMap.containsKey(email)
            ? userEmailToUserMap.get(email).getName()
            : email;
    }

    /**
     * The checks run in order: config flag, group lookup, status agreement across the group, then
     * mapping the triggering transport's status. The first check that fails returns
     * WITHOUT_NOTIFICATION.
     */
    private TransportEmailNotificationType determineTransportEmailNotificationType(Transport transport) {
        boolean batchMode = false;
        if (!transport.getLandscape().getDeserializedAdditionalData().getEmailNotificationConfig().isEnableForApprovalActions()) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }

        // Only statuses are read from this result, which is why the landscape-free search is
        // enough.
        Map<String, Transport> transportIdToTransportMap = getTransportsByGroupId(transport.getGroupId(), transport.getOrganizationId(), batchMode);
        if (CollectionUtils.isEmpty(transportIdToTransportMap.entrySet())) {
            log.warn(String.format("Transports with transportGroupId %s wasn't found", transport.getGroupId()));
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }

        // If another group member is in a status that is not compatible, no email is sent yet. See
        // checkThatAllTransportsHaveSimilarStatus for the allowed pairs.
        if (!checkThatAllTransportsHaveSimilarStatus(transportIdToTransportMap.values(), transport.getStatus())) {
            return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }

        switch (transport.getStatus()) {
            case WAITING_FOR_APPROVAL:
                return TransportEmailNotificationType.NOTIFICATION_TO_REVIEWERS;
            case DECLINED:
            // CREATED goes to creators and assignees as well. getTransportStatus renders it as
            // "declined softly".
            case CREATED:
            case IN_PROGRESS:
                return TransportEmailNotificationType.NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE;
            default:
                return TransportEmailNotificationType.WITHOUT_NOTIFICATION;
        }
    }

    /**
     * Searches again for only the group's WAITING_FOR_APPROVAL transports. It relies on that
     * result being non-empty, because the first element supplies reviewers, landscape and target
     * item for every email.
     */
    private void sendEmailNotificationToReviewers(String transportGroupId, String organizationId, boolean batchMode) {
        log.debug("#sendEmailNotificationToReviewers: transportGroupId={}, organizationId={}", transportGroupId, organizationId);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        transportSearchCriteria.setTransportStatuses(SetUtils.hashSet(TransportStatus.WAITING_FOR_APPROVAL));
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = ticketSearchService.getTicketsByTransports(transports, organizationId, batchMode);
        Map<String, User> userEmailToUserMap = Utils.buildIdToObjectMap(
            userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId),
            User::getEmail
        );

        // All transports in the group are assumed to share the first one's landscape and
        // reviewers. Reviewer lists of later transports are not consulted.
        Set<String> reviewers = getReviewersFromTransport(transports.get(0));
        // The ticket ids are computed once, because every reviewer receives the same subject.
        List<String> ticketTechnicalIds = Utils.getValuesList(tickets, Ticket::getTechnicalTicketId);
        for (String reviewer : reviewers) {
            if ("superUser".equals(reviewer)) {
                continue;
            }

            User mappedUser = userEmailToUserMap.get(reviewer);
            String targetEmailOfReviewer = Optional.ofNullable(mappedUser)
                .map(User::getEmailForNotification)
                .filter(StringUtils::isNotBlank)
                .orElse(reviewer);
            // Each reviewer gets one email covering all waiting transports and all their tickets.
            // Only the greeting name changes between recipients.
            sendEmail(
                String.format(REVIEWER_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                targetEmailOfReviewer,
                buildBodyForReviewerEmailNotification(
                    transports,
                    tickets,
                    reviewer,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                )
            );
        }

    }

    /**
     * No status filter is applied here, so every transport in the group is loaded. Receivers are
     * collected per person so that each receives only the tickets related to them.
     */
    private void sendEmailNotificationToCreatorAndAssignee(final String transportGroupId, final String organizationId, boolean batchMode) {
        log.debug("#sendEmailNotificationToCreatorAndAssignee: transportGroupId={}, organizationId={}", transportGroupId, organizationId);
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);

        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<Ticket> tickets = ticketSearchService.getTicketsByTransports(transports, organizationId, batchMode);
        Map<String, User> userEmailToUserMap = Utils.buildIdToObjectMap(
            userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId),
            User::getEmail
        );

        // Values are sets, so a person who is assignee, creator and group creator at once still
        // gets each ticket only once, in a single email.
        Map<String, Set<Ticket>> receiverEmailToTicketsMap = new HashMap<>();

        // Of the three appends, only the assignee and creator appends keep just keys that are
        // registered users; the group creator is added only when registered as well. Because each
        // append merges into sets, the call order does not change the final contents.
        appendTicketsAssigneesToEmailNotificationReceivers(
            receiverEmailToTicketsMap,
            tickets,
            userEmailToUserMap
        );

        appendTicketsCreatorsToEmailNotificationReceivers(
            receiverEmailToTicketsMap,
            tickets,
            userEmailToUserMap
        );

        // The group creator is taken from the first searched transport and receives every ticket
        // in the group.
        appendTransportGroupCreatorToEmailNotificationReceivers(
            receiverEmailToTicketsMap,
            tickets,
            userEmailToUserMap,
            transports.get(0).getCreatedBy()
        );

        for (Map.Entry<String, Set<Ticket>> receiverEmailToTickets : receiverEmailToTicketsMap.entrySet()) {
            String receiverEmail = receiverEmailToTickets.getKey();
            Set<Ticket> preparedTickets = receiverEmailToTickets.getValue();

            // A "superUser" key is skipped even when it was added as an assignee, creator or group
            // creator.
            if ("superUser".equals(receiverEmail)) {
                continue;
            }

            User mappedUser = userEmailToUserMap.get(receiverEmail);
            String targetEmailOfReviewer = Optional.ofNullable(mappedUser)
                .map(User::getEmailForNotification)
                .filter(StringUtils::isNotBlank)
                .orElse(receiverEmail);
            // The subject lists only this receiver's tickets. Example: an assignee of tickets A
            // and B sees "A, B" while the group creator sees all ticket ids.
            List<String> ticketTechnicalIds = Utils.getValuesList(preparedTickets, Ticket::getTechnicalTicketId);
            sendEmail(
                String.format(ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_SUBJECT, StringUtils.join(ticketTechnicalIds, ", ")),
                targetEmailOfReviewer,
                buildBodyForAssigneeOrCreatorEmailNotification(
                    getTransportsRelatedToPreparedTickets(preparedTickets),
                    preparedTickets,
                    receiverEmail,
                    transports.get(0).getLandscape(),
                    getLandscapeItemThatHasBeenReviewed(transports.get(0)),
                    userEmailToUserMap
                )
            );
        }
    }

    /**
     * This passes the ticket assignee email as the grouping key to the shared helper.
     */
    private void appendTicketsAssigneesToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                    List<Ticket> tickets,
                                                                    Map<String, User> userEmailToUserMap) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, Ticket::getAssigneeEmail);
    }

    /**
     * This passes the ticket creator as the grouping key to the shared helper.
     */
    private void appendTicketsCreatorsToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                   List<Ticket> tickets,
                                                                   Map<String, User> userEmailToUserMap) {
        appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(receiverEmailToTicketsMap, tickets, userEmailToUserMap, Ticket::getCreatedBy);
    }

    /**
     * Groups tickets by the key that keyFetcher returns, then merges each group into the receiver
     * map only when the key is a registered user's email. Example: tickets T1 and T2 keyed to a
     * known user and T3 keyed to an unknown address add {T1, T2} for the known user and nothing
     * for T3.
     */
    private void appendTicketsAssigneesOrCreatorsToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                              List<Ticket> tickets,
                                                                              Map<String, User> userEmailToUserMap,
                                                                              Function<Ticket, String> keyFetcher) {
        Map<String, List<Ticket>> creatorToTicketsMap = Utils.buildIdToObjectsMapFromList(tickets, keyFetcher);
        for (Map.Entry<String, List<Ticket>> assigneeToTickets : creatorToTicketsMap.entrySet()) {
            if (!userEmailToUserMap.containsKey(assigneeToTickets.getKey())) {
                continue;
            }
            receiverEmailToTicketsMap.computeIfAbsent(assigneeToTickets.getKey(), k -> new HashSet<>()).addAll(assigneeToTickets.getValue());
        }
    }

    /**
     * Adds every ticket under the group creator only when that creator is a registered user.
     * Otherwise the map is left unchanged.
     */
    private void appendTransportGroupCreatorToEmailNotificationReceivers(Map<String, Set<Ticket>> receiverEmailToTicketsMap,
                                                                         List<Ticket> tickets,
                                                                         Map<String, User> userEmailToUserMap,
                                                                         String transportsGroupCreatorEmail) {
        User transportsCreator = userEmailToUserMap.getOrDefault(transportsGroupCreatorEmail, null);
        if (transportsCreator != null) {
            receiverEmailToTicketsMap.computeIfAbsent(transportsGroupCreatorEmail, k -> new HashSet<>()).addAll(tickets);
        }
    }

    /**
     * Builds the transport list for a receiver's email from the tickets' own transport links
     * rather than from the group search result.
     */
    private Set<Transport> getTransportsRelatedToPreparedTickets(Collection<Ticket> tickets) {
        Set<Transport> transportsRelatedToPreparedTickets = new HashSet<>();
        for (Ticket ticket : tickets) {
            transportsRelatedToPreparedTickets.addAll(ticket.getTransports());
        }

        return transportsRelatedToPreparedTickets;
    }


    /**
     * The search skips landscapes, and the result is keyed by entity id.
     */
    private Map<String, Transport> getTransportsByGroupId(String transportGroupId, String organizationId, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setGroupId(transportGroupId);
        return Utils.buildIdToObjectMap(
            transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria, batchMode),
            AbstractEntity::getId
        );
    }

    /**
     * On CPI, reviewers come from the target landscape item's additional data. On other platforms
     * they come from the landscape-level transport reviewer list. The result is always a new
     * mutable set, so callers can remove entries safely.
     */
    private Set<String> getReviewersFromTransport(Transport transport) {
        Set<String> reviewerEmails;

        if (Platform.CPI.equals(transport.getLandscape().getPlatform())) {
            LandscapeItem nextLandscapeItem = getLandscapeItemThatHasBeenReviewed(transport);
            reviewerEmails = new HashSet<>(nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails());
        } else {
            reviewerEmails = new HashSet<>(transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails());
        }

        Property transportCreatorCanApproveOwnTransportsProperty = propertyServiceFacade.getByOrganizationIdAndName(
            transport.getOrganizationId(),
            "transportCreatorCanApproveOwnTransports",
            "true"
        );
        // Boolean.parseBoolean returns false for anything other than a case-insensitive "true",
        // including null. In that case the transport's creator is removed from the reviewers.
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(transportCreatorCanApproveOwnTransportsProperty.getValue());
        if (!transportCreatorCanApproveOwnTransports) {
            reviewerEmails.remove(transport.getCreatedBy());
        }

        return reviewerEmails;
    }

    /**
     * Returns true only if every transport is compatible with the triggering status. Example: a
     * WAITING_FOR_APPROVAL trigger accepts group members in WAITING_FOR_APPROVAL or IN_PROGRESS. A
     * DECLINED or IN_PROGRESS trigger accepts members in DECLINED or IN_PROGRESS. A CREATED
     * trigger needs all members CREATED. An empty collection returns true.
     */
    private boolean checkThatAllTransportsHaveSimilarStatus(Collection<Transport> transports, TransportStatus transportStatus) {
        for (Transport transport : transports) {
            if (
                (TransportStatus.WAITING_FOR_APPROVAL.equals(transportStatus) && TransportStatus.IN_PROGRESS.equals(transport.getStatus())) ||
                    (
                        (
                            TransportStatus.DECLINED.equals(transportStatus)
                                || TransportStatus.IN_PROGRESS.equals(transportStatus)
                        ) && (
                            TransportStatus.DECLINED.equals(transport.getStatus())
                                || TransportStatus.IN_PROGRESS.equals(transport.getStatus())
                        )
                    ) ||
                    transportStatus.equals(transport.getStatus())
            ) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Picks the landscape item that the current approval step targets. For CPI non-binary
     * landscapes it maps the transport status to an item status and returns the first item after
     * index 0 whose approval data has that status. Any other status throws. Otherwise it returns
     * the item at index 1, which needs at least two items.
     */
    private LandscapeItem getLandscapeItemThatHasBeenReviewed(Transport transport) {
        if (Platform.CPI.equals(transport.getLandscape().getPlatform()) && !transport.getLandscape().isBinary()) {
            LandscapeItemStatus landscapeItemStatus;
            switch (transport.getStatus()) {
                case WAITING_FOR_APPROVAL:
                    landscapeItemStatus = LandscapeItemStatus.WAITING_FOR_APPROVAL;
                    break;
                case DECLINED:
                    landscapeItemStatus = LandscapeItemStatus.DECLINED;
                    break;
                case IN_PROGRESS:
                    landscapeItemStatus = LandscapeItemStatus.IN_PROGRESS;
                    break;
                default:
                    log.warn(String.format(
                        "Send approval email notification is available only for transports with status: WAITING_FOR_APPROVAL, " +
                            "IN_PROGRESS, DECLINED, but was gotten transport with status %s",
                        transport.getStatus()
                    ));
                    throw new ApplicationException(String.format(
                        "Send approval email notification is available only for transports with status: WAITING_FOR_APPROVAL, " +
                            "IN_PROGRESS, DECLINED, but was gotten transport with status %s",
                        transport.getStatus()
                    ));
            }

            List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
            LandscapeItem nextLandscapeItem = null;
            // Index 0 is never checked. Example: items [first, second, third] whose approval data
            // marks second IN_PROGRESS and third WAITING_FOR_APPROVAL; a waiting transport then
            // resolves to the third item.
            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
                    .getLandscapeItemIdToLandscapeItemApprovalData()
                    .get(currentLandscapeItem.getId());
                if (landscapeItemApprovalData != null && landscapeItemStatus.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                    nextLandscapeItem = currentLandscapeItem;
                    break;
                }
            }

            // No matching approval data is treated as an error and aborts the current send, after
            // logging the full approval map.
            if (nextLandscapeItem == null) {
                log.error(String.format(
                    "Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items " +
                        "approval data: %s",
                    transport.getId(),
                    transport.getStatus(),
                    transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                ));
                throw new ApplicationException(String.format(
                    "Transport with id %s doesn't contain landscape item approval data for landscape item with status %s, landscape items " +
                        "approval data: %s",
                    transport.getId(),
                    transport.getStatus(),
                    transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData()
                ));
            }
            return nextLandscapeItem;
        }
        // This is the non-CPI or binary case: the item at index 1 is used without looking at any
        // approval data.
        return transport.getLandscape().getLandscapeItems().get(1);
    }

    /**
     * Builds the reviewer body. Every ticket gets an escaped block, then the signature, then all
     * values are placed into the seven-slot template.
     */
    private String buildBodyForReviewerEmailNotification(List<Transport> transports,
                                                         List<Ticket> tickets,
                                                         String reviewer,
                                                         Landscape landscape,
                                                         LandscapeItem targetLandscapeItem,
                                                         Map<String, User> userEmailToUserMap) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                    getTicketLink(ticket),
                    StringEscapeUtils.escapeHtml4(ticket.getName()),
                    getExternalTicketLink(ticket),
                    StringUtils.isNotBlank(ticket.getDescriptionLog()) ? StringEscapeUtils.escapeHtml4(ticket.getDescriptionLog()) : ""
                )
            );
        }

        // The signature goes at the end of the ticket blocks, because that block fills the
        // template's last slot.
        ticketsInfo.append("Regards,<br>Brightline");

        return String.format(
            REVIEWER_EMAIL_NOTIFICATION_TEMPLATE,
            getUserName(reviewer, userEmailToUserMap),
            StringUtils.join(Utils.getValuesList(transports, Transport::getTechnicalTransportId), ", "),
            StringUtils.join(Utils.getValuesList(tickets, Ticket::getTechnicalTicketId), ", "),
            landscape.getName(),
            targetLandscapeItem.getSystemDescription(),
            StringUtils.join(getTransportsLinks(transports), "<br>"),
            ticketsInfo
        );
    }

    /**
     * Builds the body for the assigned-reviewer change. Here the target system line uses the
     * landscape item definition instead of the system description.
     */
    private String buildBodyForAssignedReviewerEmailNotification(Transport transport,
                                                                 List<Ticket> tickets,
                                                                 String reviewer,
                                                                 Landscape landscape,
                                                                 LandscapeItem targetLandscapeItem,
                                                                 Map<String, User> userEmailToUserMap) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                    getTicketLink(ticket),
                    StringEscapeUtils.escapeHtml4(ticket.getName()),
                    getExternalTicketLink(ticket),
                    StringUtils.isNotBlank(ticket.getDescriptionLog()) ? StringEscapeUtils.escapeHtml4(ticket.getDescriptionLog()) : ""
                )
            );
        }

        return String.format(
            ASSIGNED_REVIEWER_EMAIL_NOTIFICATION_TEMPLATE,
            getUserName(reviewer, userEmailToUserMap),
            getUserName(transport.getAssignedReviewer(), userEmailToUserMap),
            getTransportsLinks(List.of(transport)).get(0),
            landscape.getName(),
            targetLandscapeItem.getLandscapeItemDefinition(),
            ticketsInfo,
            "Regards,<br>Brightline"
        );
    }

    /**
     * Builds the body for one assignee or creator. Ticket blocks come first, then one block per
     * transport, in which reviewer and comment come from either per-item approval data or the
     * transport's approval history.
     */
    private String buildBodyForAssigneeOrCreatorEmailNotification(Collection<Transport> transports,
                                                                  Collection<Ticket> tickets,
                                                                  String assigneeOrCreator,
                                                                  Landscape landscape,
                                                                  LandscapeItem targetLandscapeItem,
                                                                  Map<String, User> userEmailToUserMap) {
        StringBuilder ticketsInfo = new StringBuilder();
        for (Ticket ticket : tickets) {
            ticketsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TICKET_INFO_TEMPLATE,
                    getTicketLink(ticket),
                    StringEscapeUtils.escapeHtml4(ticket.getName()),
                    getExternalTicketLink(ticket),
                    StringUtils.isNotBlank(ticket.getDescriptionLog()) ? StringEscapeUtils.escapeHtml4(ticket.getDescriptionLog()) : ""
                )
            );
        }


        StringBuilder transportsInfo = new StringBuilder();
        for (Transport transport : transports) {
            String reviewer = null;
            String reviewerComment = null;

            // CPI non-binary landscapes store the decision per landscape item, so it is read for
            // the target item. Other landscapes use the last history entry whose status is
            // APPROVED or DECLINED.
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
                    .getLandscapeItemIdToLandscapeItemApprovalData()
                    .get(targetLandscapeItem.getId());
                if (landscapeItemApprovalData != null) {
                    reviewer = landscapeItemApprovalData.getReviewer();
                    reviewerComment = landscapeItemApprovalData.getReviewerComment();
                }
            } else {
                TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData().getLastTransportApprovalDataByApprovalStatus(
                    SetUtils.hashSet(
                        TransportApprovalStatus.APPROVED,
                        TransportApprovalStatus.DECLINED
                    )
                );
                if (transportApprovalData != null) {
                    reviewer = transportApprovalData.getReviewer();
                    reviewerComment = transportApprovalData.getReviewerComment();
                }
            }
            // A registered reviewer appears as "Name (email)". An unregistered one appears as the
            // raw value, which can be null.
            transportsInfo.append(
                String.format(
                    EMAIL_NOTIFICATION_TRANSPORT_INFO_TEMPLATE,
                    getTransportLink(transport),
                    getTransportStatus(transport),
                    userEmailToUserMap.containsKey(reviewer)
                        ? String.format("%s (%s)", userEmailToUserMap.get(reviewer).getName(), reviewer)
                        : reviewer,
                    StringUtils.isNotBlank(reviewerComment) ? StringEscapeUtils.escapeHtml4(reviewerComment) : ""
                )
            );
        }

        transportsInfo.append("Regards,<br>Brightline");

        // The greeting resolves the name the same way getUserName does: the user's name when
        // registered, otherwise the raw email.
        return String.format(
            ASSIGNEE_AND_CREATOR_EMAIL_NOTIFICATION_TEMPLATE,
            userEmailToUserMap.containsKey(assigneeOrCreator) ? userEmailToUserMap.get(assigneeOrCreator).getName() : assigneeOrCreator,
            landscape.getName(),
            targetLandscapeItem.getSystemDescription(),
            ticketsInfo,
            transportsInfo
        );
    }

    /**
     * Links to the ticket page inside the application by appending "#/devops/tickets/" and the
     * technical id to contextUrl. The id is also used as the link text.
     */
    private String getTicketLink(Ticket ticket) {
        return String.format(
            "<a href='%s#/devops/tickets/%s'>%s</a>",
            contextUrl,
            ticket.getTechnicalTicketId(),
            ticket.getTechnicalTicketId()
        );
    }

    /**
     * Returns an empty string when both the external link and the external id are blank. Otherwise
     * a blank link becomes "#" and a blank id becomes the text "external ticket", and both values
     * are HTML-escaped.
     */
    private String getExternalTicketLink(Ticket ticket) {
        if (StringUtils.isNotBlank(ticket.getExternalTicketLink()) || StringUtils.isNotBlank(ticket.getExternalTicketId())) {
            return String.format(
                "<a href=\"%s\">%s</a>",
                StringUtils.isNotBlank(ticket.getExternalTicketLink()) ? StringEscapeUtils.escapeHtml4(ticket.getExternalTicketLink()) : "#",
                StringUtils.isNotBlank(ticket.getExternalTicketId()) ? StringEscapeUtils.escapeHtml4(ticket.getExternalTicketId()) : "external ticket"
            );
        }

        return "";
    }

    /**
     * Links to the transport page by appending "#/devops/transport/" and the technical id to
     * contextUrl.
     */
    private String getTransportLink(Transport transport) {
        return String.format("<a href='%s#/devops/transport/%s'>%s</a>", contextUrl, transport.getTechnicalTransportId(), transport.getTechnicalTransportId());
    }

    /**
     * The links keep the order of the given transports. The assigned-reviewer body passes a single
     * transport and takes element 0.
     */
    private List<String> getTransportsLinks(List<Transport> transports) {
        List<String> transportsLinks = new ArrayList<>();
        for (Transport transport : transports) {
            transportsLinks.add(getTransportLink(transport));
        }
        return transportsLinks;
    }

    /**
     * Maps the status to a coloured label: DECLINED is red "declined", CREATED is red "declined
     * softly", IN_PROGRESS is green "approved". Any other status logs a warning and leaves the
     * status slot empty.
     */
    private String getTransportStatus(Transport transport) {
        switch (transport.getStatus()) {
            case DECLINED:
                return "<span style=\"color:red\">declined</span>";
            case CREATED:
                return "<span style=\"color:red\">declined softly</span>";
            case IN_PROGRESS:
                return "<span style=\"color:green\">approved</span>";
            default:
                log.warn(String.format(
                    "Send approval email notification is available only for transports with status: IN_PROGRESS, DECLINED, CREATED " +
                        "but was gotten transport with status %s",
                    transport.getStatus()
                ));
                return "";
        }
    }

}
