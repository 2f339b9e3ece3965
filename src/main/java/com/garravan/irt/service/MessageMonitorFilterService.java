/*
 * Manages saved message monitor filters for a CPI agent and serves the message processing logs and
 * attachments they select. Calls resolve the agent within the organization through
 * AgentSearchService, build a RequestContext for a runtime location and query the tenant through
 * the CPI clients. A filter's settings live in its additional data: fill writes and serializes
 * them, toRequest reads them back, and buildFilteringCondition turns them into the OData condition
 * sent to the tenant. Visibility and full access depend on the user's roles, the filter's
 * restriction flag and its full-access role.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.daowrapper.MessageMonitorFilterDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

/**
 * The message monitor: saved filters over the message processing logs of a CPI agent, the logs
 * they select (read from the tenant) and the attachments of a log. A filter with restricted access
 * is shown only to administrators and message monitoring operators, one without to every user.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageMonitorFilterService {

    private final MessageMonitorFilterDao messageMonitorFilterDao;
    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final IntegrationContentClient integrationContentClient;

    public List<MessageMonitorFilter> getMessageMonitorFiltersByAgentId(String agentId, String organizationId, User currentUser) {
        // Called for its organization check; the agent it returns is not used.
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        // Filters the user can't see are left out of the list rather than reported.
        return messageMonitorFilterDao.selectByAgentIdAndOrganizationId(agentId, organizationId).stream()
            .filter(messageMonitorFilter -> isVisible(messageMonitorFilter, currentUser))
            .toList();
    }

    public MessageMonitorFilter getMessageMonitorFilterById(String id, String organizationId, User currentUser) {
        // A missing filter and a hidden one end in the same "wasn't found" error.
        return checkVisible(messageMonitorFilterDao.getByIdAndOrganizationId(id, organizationId), id, currentUser);
    }

    public MessageMonitorFilter getMessageMonitorFilterBySystemIdAndName(String systemId, String name, String organizationId, User currentUser) {
        return checkVisible(messageMonitorFilterDao.getByAgentSystemIdAndName(systemId, name, organizationId), systemId + "/" + name, currentUser);
    }

    /**
     * The OData condition on the message processing logs that the filter settings make: the
     * chosen statuses (or the custom one), sender, receiver and, by the strategy, the chosen
     * artifacts or all but them, joined with "and". Null when nothing restricts the logs.
     */
    public String buildFilteringCondition(MessageMonitorFilterRequest request) {
        List<String> conditions = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        if (request.getStatuses() != null) {
            // A null status list counts as none; the custom status is added after the enum names.
            request.getStatuses().stream().map(MessageMonitorFilterStatus::name).forEach(statuses::add);
        }
        if (StringUtils.isNotBlank(request.getCustomStatus())) {
            statuses.add(request.getCustomStatus().trim());
        }
        // All statuses become one parenthesized or-group, e.g. custom status "RETRY" alone gives
        // "(Status eq 'RETRY')"; no statuses add nothing.
        addAnyOf(conditions, "Status", statuses, false);
        if (StringUtils.isNotBlank(request.getSender())) {
            conditions.add(equalsCondition("Sender", request.getSender().trim()));
        }
        if (StringUtils.isNotBlank(request.getReceiver())) {
            conditions.add(equalsCondition("Receiver", request.getReceiver().trim()));
        }
        // A missing strategy counts as ALL_ARTIFACTS, which adds no artifact condition.
        MessageMonitorFilterStrategy strategy = request.getStrategy() != null ? request.getStrategy() : MessageMonitorFilterStrategy.ALL_ARTIFACTS;
        if (strategy != MessageMonitorFilterStrategy.ALL_ARTIFACTS) {
            // Create and update rely on this exception to reject a request before anything is
            // saved.
            if (CollectionUtils.isEmpty(request.getArtifacts())) {
                throw new IllegalArgumentException("Artifacts must be chosen for the strategy " + strategy);
            }
            List<String> artifactIds = request.getArtifacts().stream().map(MessageMonitorFilter.MessageMonitorRuntimeArtifact::getId).toList();
            // Only EXCLUDE_SELECTED_ARTIFACTS negates: artifacts "a" and "b" give "not
            // (IntegrationFlowName eq 'a' or IntegrationFlowName eq 'b')".
            addAnyOf(conditions, "IntegrationFlowName", artifactIds, strategy == MessageMonitorFilterStrategy.EXCLUDE_SELECTED_ARTIFACTS);
        }
        // Only sender "S" and receiver "R" set gives "Sender eq 'S' and Receiver eq 'R'"; nothing
        // set gives null, not an empty string.
        return conditions.isEmpty() ? null : String.join(" and ", conditions);
    }

    public void createMessageMonitorFilter(MessageMonitorFilterRequest request, String organizationId) {
        if (StringUtils.isBlank(request.getName())) {
            throw new IllegalArgumentException("Name of the message monitor filter must be defined");
        }
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(request.getAgentId(), organizationId);
        // A null own id means any filter with this name on the agent is a conflict.
        requireNameIsFree(agent, request.getName(), null, organizationId);
        // Called only for its checks; the condition itself is rebuilt from the saved settings
        // whenever logs are read.
        buildFilteringCondition(request);
        MessageMonitorFilter messageMonitorFilter = new MessageMonitorFilter();
        messageMonitorFilter.setOrganizationId(organizationId);
        messageMonitorFilter.setAgentId(agent.getId());
        fill(messageMonitorFilter, request);
        messageMonitorFilterDao.insert(messageMonitorFilter);
    }

    public void updateMessageMonitorFilter(String id, MessageMonitorFilterRequest request, String organizationId) {
        // Throws ApplicationException for an unknown id before the request is checked.
        MessageMonitorFilter messageMonitorFilter = getMessageMonitorFilter(id, organizationId);
        if (StringUtils.isBlank(request.getName())) {
            throw new IllegalArgumentException("Name of the message monitor filter must be defined");
        }
        // The agent comes from the stored filter, so an update never moves a filter to another
        // agent.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(messageMonitorFilter.getAgentId(), organizationId);
        // Passing its own id lets the filter keep its current name.
        requireNameIsFree(agent, request.getName(), id, organizationId);
        buildFilteringCondition(request);
        fill(messageMonitorFilter, request);
        messageMonitorFilterDao.update(messageMonitorFilter);
    }

    public void deleteMessageMonitorFilter(String id, String organizationId) {
        // Called for its not-found check, so deleting an unknown id throws instead of doing
        // nothing.
        getMessageMonitorFilter(id, organizationId);
        messageMonitorFilterDao.deleteByIdAndOrganizationId(id, organizationId);
    }

    /**
     * One page (or, with allPages, all) of the logs the filter selects on its agent, newest first;
     * the period keeps those started within it.
     */
    public GetMessageProcessingLogsResponse getMessageProcessingLogs(GetMessageProcessingLogsRequest request, String organizationId, User currentUser, boolean allPages) {
        // Goes through the visibility check, so a hidden filter reads as not found.
        MessageMonitorFilter messageMonitorFilter = getMessageMonitorFilterById(request.getMessageMonitorFilterId(), organizationId, currentUser);
        MessageMonitorFilter.AdditionalData settings = messageMonitorFilter.getDeserializedAdditionalData();
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(messageMonitorFilter.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, settings.getRuntimeLocationId());
        Date now = new Date();
        Date periodStart = periodStart(settings.getPeriod(), now);
        // The condition is rebuilt from the saved settings through toRequest and holds no period;
        // the period is applied here in memory, keeping logs with no start time and counting a
        // start exactly at the period start as inside.
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient
            .getMessageProcessingLogsByFilter(requestContext, buildFilteringCondition(toRequest(messageMonitorFilter)), null).stream()
            .filter(messageProcessingLog -> periodStart == null || messageProcessingLog.getLogStart() == null || !messageProcessingLog.getLogStart().before(periodStart))
            .toList();
        // With 25 logs, 20 skipped and 10 per page, from is 20 and to is min(30, 25) = 25, giving
        // 5 logs; skipping 30 clamps from to 25 and gives an empty page.
        int from = allPages ? 0 : Math.min(request.getCountOfSkippedObjects(), messageProcessingLogs.size());
        // A page size of zero or less, like allPages, runs to the end of the list.
        int to = allPages || request.getCountOfObjectsOnPage() <= 0 ? messageProcessingLogs.size() : Math.min(from + request.getCountOfObjectsOnPage(), messageProcessingLogs.size());
        // The page is copied out of the subList view; the total is the count after the period
        // filter.
        return new GetMessageProcessingLogsResponse(
            new ArrayList<>(messageProcessingLogs.subList(from, to)),
            messageProcessingLogs.size(),
            hasFullAccess(messageMonitorFilter, currentUser)
        );
    }

    /**
     * The deployed artifacts of the agent's runtime, each known by its technical name, which the
     * logs name as their integration flow.
     */
    public List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> getRuntimeArtifacts(String agentId, String runtimeLocationId, String organizationId) {
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        // The name fills both the id and the name of each artifact; the id is what
        // buildFilteringCondition puts into the IntegrationFlowName condition.
        return integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContextCreationService.createRequestContext(agent, runtimeLocationId)).stream()
            .map(content -> new MessageMonitorFilter.MessageMonitorRuntimeArtifact(content.getName(), content.getName(), content.getType()))
            .toList();
    }

    public List<String> getAllMessageMonitorFilterRoles(String organizationId) {
        return messageMonitorFilterDao.selectFullAccessRoles(organizationId);
    }

    /**
     * The attachments of one of the logs the filter selects, each with the link that downloads it.
     */
    public GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinks(String id, String messageGuid, String organizationId, User currentUser) {
        MessageMonitorFilter messageMonitorFilter = getMessageMonitorFilterById(id, organizationId, currentUser);
        // Agent and runtime location come from the filter, after its visibility check.
        RequestContext requestContext = requestContext(messageMonitorFilter.getAgentId(), messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId(), organizationId);
        // The guid is quoted by equalsCondition; the first matching log is used, and none throws
        // ApplicationException.
        MessageProcessingLog messageProcessingLog = messageProcessingLogClient
            .getMessageProcessingLogsByFilter(requestContext, equalsCondition("MessageGuid", messageGuid), null).stream()
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Message processing log %s wasn't found", messageGuid)));
        GetAttachmentsMetadataAndLinksResponse response = new GetAttachmentsMetadataAndLinksResponse();
        response.setMessageGuid(messageGuid);
        // A missing correlation id becomes an empty string.
        response.setCorrelationId(StringUtils.defaultString(messageProcessingLog.getCorrelationId()));
        // Names come from a second call; every attachment gets type ATTACHMENT and the same
        // download path built from the filter id.
        for (String attachmentName : messageProcessingLogClient.getAttachmentNames(requestContext, messageGuid)) {
            response.getAttachments().add(new GetAttachmentsMetadataAndLinksResponse.AttachmentMetadataAndLink(
                attachmentName, AdditionalPayloadType.ATTACHMENT, String.format("/api/message-monitor/%s/attachments/download", id)
            ));
        }
        return response;
    }

    public byte[] getAttachment(DownloadAttachmentRequest request, String agentId, String runtimeLocationId, String organizationId) {
        // Only ATTACHMENT is served; any other payload type is reported as not found.
        if (!AdditionalPayloadType.ATTACHMENT.equals(request.getPayloadType())) {
            throw new ApplicationException(String.format("%s %s of message %s wasn't found", request.getPayloadType(), request.getAttachmentName(), request.getMessageGuid()));
        }
        // Agent and runtime location come from the arguments, not from a filter.
        return messageProcessingLogClient.getAttachment(requestContext(agentId, runtimeLocationId, organizationId), request.getMessageGuid(), request.getAttachmentName());
    }

    private RequestContext requestContext(String agentId, String runtimeLocationId, String organizationId) {
        return requestContextCreationService.createRequestContext(agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId), runtimeLocationId);
    }

    private MessageMonitorFilter getMessageMonitorFilter(String id, String organizationId) {
        MessageMonitorFilter messageMonitorFilter = messageMonitorFilterDao.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Message monitor filter %s wasn't found", id));
        }
        return messageMonitorFilter;
    }

    private static MessageMonitorFilter checkVisible(MessageMonitorFilter messageMonitorFilter, String key, User currentUser) {
        if (messageMonitorFilter == null || !isVisible(messageMonitorFilter, currentUser)) {
            throw new ApplicationException(String.format("Message monitor filter %s wasn't found", key));
        }
        return messageMonitorFilter;
    }

    private static boolean isVisible(MessageMonitorFilter messageMonitorFilter, User user) {
        // Checked against getUserRoles, not against the message monitor filter roles that
        // hasFullAccess also uses.
        return !messageMonitorFilter.isRestrictAccessByUserRole()
            || user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
            || user.getUserRoles().contains(UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName());
    }

    private static boolean hasFullAccess(MessageMonitorFilter messageMonitorFilter, User user) {
        // IRT_ADMIN always has full access; on a restricted filter the operator role is needed,
        // otherwise the user's message monitor filter roles must hold the filter's full-access
        // role, e.g. an unrestricted filter "Orders" gives full access to a user with the filter
        // role "Orders".
        return user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())
            || (messageMonitorFilter.isRestrictAccessByUserRole()
                ? user.getUserRoles().contains(UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName())
                : user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole()));
    }

    private static void fill(MessageMonitorFilter messageMonitorFilter, MessageMonitorFilterRequest request) {
        messageMonitorFilter.setName(request.getName());
        messageMonitorFilter.setRestrictAccessByUserRole(request.isRestrictAccessByUserRole());
        // Must follow setName: an unrestricted filter's full-access role is its name and a
        // restricted one has none, so renaming changes the role a user needs.
        messageMonitorFilter.setFullAccessRole(request.isRestrictAccessByUserRole() ? null : messageMonitorFilter.getName());
        // The settings object is changed in place and serialized only after every field is set;
        // name, restriction flag and full-access role are set on the filter, not in these
        // settings.
        MessageMonitorFilter.AdditionalData settings = messageMonitorFilter.getDeserializedAdditionalData();
        settings.setRuntimeLocationId(request.getRuntimeLocationId());
        settings.setStatuses(request.getStatuses());
        settings.setCustomStatus(request.getCustomStatus());
        settings.setPeriod(request.getPeriod());
        settings.setStrategy(request.getStrategy());
        settings.setSender(request.getSender());
        settings.setReceiver(request.getReceiver());
        settings.setArtifacts(request.getArtifacts());
        messageMonitorFilter.serializeAdditionalData();
    }

    /**
     * No other filter of the agent may have the name; the filter with id ownId (null on create)
     * may keep its own.
     */
    private void requireNameIsFree(Agent agent, String name, String ownId, String organizationId) {
        // Looked up by the agent's system id and the name within the organization.
        MessageMonitorFilter existing = messageMonitorFilterDao.getByAgentSystemIdAndName(agent.getSystemId(), name, organizationId);
        // StringUtils.equals is null-safe: with ownId null any existing filter conflicts, with an
        // id only a different filter does.
        if (existing != null && !StringUtils.equals(ownId, existing.getId())) {
            throw new ApplicationException(String.format("Message monitor filter %s already exists for agent %s", name, agent.getSystemId()));
        }
    }

    /**
     * Copies only what buildFilteringCondition reads; name, period and runtime location are left
     * out.
     */
    private static MessageMonitorFilterRequest toRequest(MessageMonitorFilter messageMonitorFilter) {
        MessageMonitorFilter.AdditionalData settings = messageMonitorFilter.getDeserializedAdditionalData();
        MessageMonitorFilterRequest request = new MessageMonitorFilterRequest();
        request.setStatuses(settings.getStatuses());
        request.setCustomStatus(settings.getCustomStatus());
        request.setStrategy(settings.getStrategy());
        request.setSender(settings.getSender());
        request.setReceiver(settings.getReceiver());
        request.setArtifacts(settings.getArtifacts());
        return request;
    }

    /**
     * The start of the period that ends now; null for no period.
     */
    public static Date periodStart(MessageMonitorFilterPeriod period, Date now) {
        // No period means getMessageProcessingLogs keeps every log.
        if (period == null) {
            return null;
        }
        // A switch expression over an enum with no default must name every constant, so adding a
        // period without a case fails to compile.
        return switch (period) {
            case PAST_MINUTE -> DateUtils.addMinutes(now, -1);
            case PAST_HOUR -> DateUtils.addHours(now, -1);
            case PAST_24_HOURS -> DateUtils.addDays(now, -1);
            case PAST_WEEK -> DateUtils.addWeeks(now, -1);
            // Counted back in calendar units, so PAST_MONTH spans a calendar month and its length
            // varies.
            case PAST_MONTH -> DateUtils.addMonths(now, -1);
        };
    }

    private static void addAnyOf(List<String> conditions, String field, List<String> values, boolean negate) {
        // An empty list adds nothing, so no empty "()" group reaches the condition.
        if (values.isEmpty()) {
            return;
        }
        // The parentheses make a following "and" or a leading "not" apply to the whole or-group.
        String anyOf = values.stream().map(value -> equalsCondition(field, value)).collect(Collectors.joining(" or ", "(", ")"));
        conditions.add(negate ? "not " + anyOf : anyOf);
    }

    private static String equalsCondition(String field, String value) {
        // Single quotes are doubled so a value can't end the OData string early: "it's" becomes
        // 'it''s'.
        return String.format("%s eq '%s'", field, value.replace("'", "''"));
    }
}
